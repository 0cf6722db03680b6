/*
 * Declares the contract for a stream object. It covers play, record and publish state, per-track
 * (audio, video, data) sizes, timecodes and byte input, and status messages sent to a client. It
 * also covers callbacks and listeners, property and file access, and links to packetizers,
 * transcoders, DVR recorders, an HTTP streamer session and an RTP stream. Only signatures and int
 * constants appear here, so call order, threading and the meaning of each return value are set by
 * the implementing class.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.amf.IAMFPacketExtraData;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.transcoder.encoder.TranscoderEncoderStreamInfo;

import java.io.File;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

public interface IMediaStream
{
	/**
	 * Four access kinds numbered contiguously from 0, so they can serve directly as indices into a
	 * four-slot array.
	 */
	public static final int READACCESS = 0;
	public static final int WRITEACCESS = 1;
	public static final int AUDIOSAMPLEACCESS = 2;
	public static final int VIDEOSAMPLEACCESS = 3;

	/**
	 * Selector values for the bitrateSource argument of getPublishBitrateVideo(int) and
	 * getPublishBitrateAudio(int): one picks a measured rate, the other a rate taken from
	 * metadata.
	 */
	public static final int PUBLISH_BITRATE_SOURCE_MEASURE = 1;
	public static final int PUBLISH_BITRATE_SOURCE_METADATA = 2;
	
	/**
	 * Selector values for getPublishFramerateVideo(int); they reuse the numbers 1 and 2 of the
	 * bitrate selectors, so the int type alone does not tell the two kinds apart.
	 */
	public static final int PUBLISH_FRAMERATE_SOURCE_MEASURE = 1;
	public static final int PUBLISH_FRAMERATE_SOURCE_METADATA = 2;

	/**
	 * Receives the same MediaStreamMap and WMSProperties types that getStreams and getProperties
	 * later hand out.
	 */
	public abstract void init(MediaStreamMap streams, int srt, WMSProperties props);

	/**
	 * Buffer time is carried as an int here, while the send methods below take it as a long.
	 */
	public abstract int getBufferTime();

	public abstract void setBufferTime(int targetTime);

	public abstract boolean isPlaying();

	public abstract void setIsPlaying(boolean playing);

	public abstract int getAudioSize();

	public abstract int getVideoSize();

	public abstract int getDataSize();

	public abstract void setAudioSize(int size);

	public abstract void setVideoSize(int size);

	public abstract void setDataSize(int size);

	public abstract void addAudioExtraData(Map<String, IAMFPacketExtraData> extraDataMap);

	public abstract void addVideoExtraData(Map<String, IAMFPacketExtraData> extraDataMap);

	public abstract void addDataExtraData(Map<String, IAMFPacketExtraData> extraDataMap);

	public abstract int getSrc();

	public abstract void setSrc(int srcVersion);

	public abstract String getName();

	public abstract void setName(String streamName);

	/**
	 * The three setName overloads go from a bare name, to name plus query, to the full seven-value
	 * form.
	 */
	public abstract void setName(String name, String query);

	/**
	 * The seven-value parameter list matches switchName and stopName exactly, so one set of play
	 * arguments can be passed to any of the three.
	 */
	public abstract void setName(String name, String streamExtension, String queryStr, String cupertinoStreamName, double len, double start, int playType);

	public abstract void switchName(String name, String streamExtension, String queryStr, String cupertinoStreamName, double len, double start, int playType);

	public abstract void stopName(String name, String streamExtension, String queryStr, String cupertinoStreamName, double len, double start, int playType);

	public abstract void shutdown();

	public abstract long getAudioTC();

	/**
	 * Each track timecode has a setter with a pause flag and a shorter one without it; the
	 * data-track pair is split around the data-type accessors.
	 */
	public abstract void setAudioTC(long newAudioTC, boolean pause);

	public abstract void setAudioTC(long newAudioTC);

	public abstract long getVideoTC();

	public abstract void setVideoTC(long newVideoTC, boolean pause);

	public abstract void setVideoTC(long newVideoTC);

	public abstract long getDataTC();

	public abstract void setDataTC(long newDataTC, boolean pause);

	public abstract int getDataType();

	public abstract void setDataType(int dataType);

	public abstract void setDataTC(long newDataTC);

	public abstract boolean isRecord();

	public abstract void setRecord(boolean record);

	public abstract boolean isPlay();

	public abstract void setPlay(boolean play);

	public abstract boolean idle();

	public abstract int getClientId();

	public abstract IClient getClient();

	public abstract INetConnection getNetConnection();

	public abstract void setNetConnection(INetConnection netConnection);

	public abstract void setClient(IClient client);

	public abstract MediaStreamMap getStreams();

	/**
	 * Declared with no arguments or result, so any per-packet state it acts on lives inside the
	 * implementation.
	 */
	public abstract void packetComplete();

	/**
	 * The status senders below all return an int. Many come in pairs: one form writes to a
	 * caller-supplied OutputStream and the other has no stream parameter.
	 */
	public abstract int sendStreamNotFound(String name);

	public abstract int sendStreamNotFound(OutputStream out, String name);

	/**
	 * Live start, VOD switch, live switch and live seek exist only in the OutputStream form.
	 */
	public abstract int sendLivePlayStart(OutputStream out, String name, long len, long start);

	public abstract int sendVODPlaySwitch(OutputStream out, String name, long bufferTime);

	public abstract int sendLivePlaySwitch(OutputStream out, String name, long bufferTime);

	public abstract int sendLivePlaySeek(OutputStream out, String name, long millis);

	public abstract int sendPlayReset(String name);

	public abstract int sendPlayReset(OutputStream out, String name);

	public abstract int sendPlayStop(long contextId, String name);

	public abstract int sendPlayStop(OutputStream out, long contextId, String name);

	/**
	 * This seek overload and the matching sendPlayStart and sendUnpauseNotify overloads add a
	 * List<Integer> of new tracks on top of the shorter forms.
	 */
	public abstract int sendPlaySeek(OutputStream out, long playId, long millis, String name, List<Integer> newTracks);

	public abstract int sendPlaySeek(long playId, long millis, String name);

	public abstract int sendPlaySeek(OutputStream out, long playId, long millis, String name);

	public abstract int sendPlayStart(String name, long millis);

	public abstract int sendPlaySwitch(String name, long bufferTime);

	public abstract int sendPlaySwitch(OutputStream out, String name, boolean complete, long bufferTime);

	/**
	 * This is the widest play-start form; it adds an isConn flag to the five-argument overload.
	 */
	public abstract int sendPlayStart(OutputStream out, String name, boolean complete, boolean isConn, long bufferTime, List<Integer> newTracks);

	public abstract int sendPlayStart(OutputStream out, String name, boolean complete, long bufferTime, List<Integer> newTracks);

	public abstract int sendPlayStart(OutputStream out, String name, boolean complete, long bufferTime);

	/**
	 * Play status carries a context id, an int code and two doubles, a timestamp and a length.
	 */
	public abstract int sendPlayStatus(long contextId, int np, double ts, double len);

	public abstract int sendPlayStatus(OutputStream out, long contextId, int np, double ts, double len);

	public abstract int sendPauseNotify(long playId, String name);

	public abstract int sendPauseNotify(OutputStream out, long playId, String name);

	public abstract int sendUnpauseNotify(OutputStream out, long playId, String name, List<Integer> newTracks);

	public abstract int sendUnpauseNotify(long playId, String name);

	public abstract int sendUnpauseNotify(OutputStream out, long playId, String name);

	public abstract boolean isAppend();

	public abstract void setAppend(boolean append);

	public abstract void setPlayer(IMediaStreamPlay player);

	public abstract IMediaStreamPlay getPlayer();

	public abstract int getAudioMissing();

	public abstract int getVideoMissing();

	public abstract int getDataMissing();

	/**
	 * Raw track input is a byte buffer, a length and an int dtime, with one method each for video,
	 * audio and data.
	 */
	public abstract void addVideoData(byte[] videoBuffer, int len, int dtime);

	public abstract void addAudioData(byte[] audioBuffer, int len, int dtime);

	public abstract void addDataData(byte[] dataBuffer, int len, int dtime);

	public abstract WMSProperties getProperties();

	public abstract List<AMFPacket> getPlayPackets();

	public abstract long getMaxTimecode();

	public abstract AMFPacket getLastKeyFrame();

	public abstract AMFPacket getLastPacket();

	public abstract String getStreamType();

	public abstract void setStreamType(String streamType);

	/**
	 * The eight send methods combine two choices: direct or not, and AMF3 or not. Each combination
	 * has a varargs form and a name-only form.
	 */
	public abstract void sendDirectAMF3(String functionName, Object... params);

	public abstract void sendDirect(String functionName, Object... params);

	public abstract void sendDirectAMF3(String functionName);

	public abstract void sendDirect(String functionName);

	public abstract void sendAMF3(String functionName, Object... params);

	public abstract void send(String functionName, Object... params);

	public abstract void sendAMF3(String functionName);

	public abstract void send(String functionName);

	/**
	 * Close the streams
	 */
	public abstract void close();

	/**
	 * The setter's parameter is named clientConnected, which links the open flag to a connection
	 * state.
	 */
	public abstract boolean isOpen();

	public abstract void setOpen(boolean clientConnected);

	public abstract FastPlaySettings getFastPlaySettings();

	public abstract void setFastPlaySettings(FastPlaySettings burst);

	public abstract void clearFastPlaySettings();

	public abstract boolean isReceiveAudio();

	public abstract void setReceiveAudio(boolean isReceiveAudio);

	public abstract boolean isReceiveVideo();

	public abstract void setReceiveVideo(boolean isReceiveVideo);

	public abstract int getReceiveVideoFPS();

	public abstract void setReceiveVideoFPS(int receiveVideoFPS);

	public abstract IOPerformanceCounter getMediaIOPerformance();

	/**
	 * Each increment method returns a long, and the two-argument forms take the video and audio
	 * byte counts separately.
	 */
	public abstract long incrementMediaOutBytes(long videoBytes, long audioBytes);

	public abstract long incrementMediaLossBytes(long videoBytes, long audioBytes);

	public abstract long incrementMediaInBytes(long totalBytes);

	public abstract void publish();

	public abstract void trim();

	/**
	 * Callbacks are registered and unregistered by function name, while onStatus and onPlayStatus
	 * handlers are registered by callback object only.
	 */
	public abstract void handleCallback(RequestFunction function);

	public abstract void unregisterCallback(String functionName);

	public abstract void registerCallback(String functionName, IMediaStreamCallback callback);

	public abstract void unregisterOnStatus(IMediaStreamCallback callback);

	public abstract void registerOnStatus(IMediaStreamCallback callback);

	public abstract void unregisterOnPlayStatus(IMediaStreamCallback callback);

	public abstract void registerOnPlayStatus(IMediaStreamCallback callback);

	/**
	 * The overloads accept three listener interfaces so that each kind can be added and removed
	 * through the same method name.
	 */
	public abstract void addClientListener(IMediaStreamActionNotify listener);

	public abstract void addClientListener(IMediaStreamActionNotify2 listener);

	public abstract void addClientListener(IMediaStreamActionNotify3 listener);

	public abstract void removeClientListener(IMediaStreamActionNotify listener);

	public abstract void removeClientListener(IMediaStreamActionNotify2 listener);

	public abstract void removeClientListener(IMediaStreamActionNotify3 listener);

	/**
	 * The notifyAction methods take the event details as arguments: name, buffer time, offset,
	 * play id, pause location, seek time, publish flags, metadata packet or codec info.
	 */
	public abstract void notifyActionPlay(String streamName, double bufferTime, double offset, int playId);

	public abstract void notifyActionPauseRaw(boolean isPause, long location);

	public abstract void notifyActionPause(boolean isPause, long location);

	public abstract void notifyActionSeek(double time);

	public abstract void notifyActionPublish(String streamName, boolean isConnect, boolean isReconnect);

	public abstract void notifyActionUnPublish(String streamName, boolean isConnect, boolean isReconnect);

	public abstract void notifyActionOnMetaData(AMFPacket dataPacket);

	public abstract void notifyActionOnCodecInfoVideo(MediaCodecInfoVideo codecInfo);

	public abstract void notifyActionOnCodecInfoAudio(MediaCodecInfoAudio codecInfo);

	public abstract void notifyActionStop();

	public abstract boolean isClustered();

	public abstract void setClustered(boolean clustered);

	/**
	 * Name of the stream for reading/writing to the cache
	 */
	public abstract String getCacheName();

	public abstract void startPublishing();

	public abstract void stopPublishing();

	/**
	 * Returns streamfile object for writing based on name and extension
	 */
	public abstract File getStreamFileForWrite();

	/**
	 * This overload takes the DVR file name, extension and base path explicitly, unlike the
	 * no-argument form above it.
	 */
	public abstract File getStreamFileForWrite(String dvrFileName, String fileExt, String basePath);

	/**
	 * Returns streamfile object for reading based on name and extension
	 */
	public abstract File getStreamFileForRead();

	public abstract File getStreamFileForRead(String dvrFileName, String fileExt, String basePath);

	public abstract int sendControlBytes(int eventId, OutputStream out);

	/**
	 * The boolean picks between the start and the stop variant of the returned bytes.
	 */
	public abstract byte[] getBurstStartStop(boolean forStop);

	public abstract AMFObj getRespAMFAudioObj();

	public abstract AMFObj getRespAMFVideoObj();

	public abstract AMFObj getRespAMFDataObj();

	public abstract String getQueryStr();

	public abstract void setQueryStr(String queryStr);

	public abstract void updateLoggingDuration();

	public abstract void updateLoggingValues();

	public abstract void clearLoggingValues();

	public abstract double length();

	public abstract long size();

	public abstract String getExt();

	public abstract void setExt(String fileExt);

	public abstract void clear();

	public abstract boolean isSendPlayStopLogEvent();

	public abstract void setSendPlayStopLogEvent(boolean sendOnPlay);

	public abstract boolean isSendRecordStopLogEvent();

	public abstract void setSendRecordStopLogEvent(boolean sendOnRecord);

	public abstract boolean isSendPublishStopLogEvent();

	public abstract void setSendPublishStopLogEvent(boolean sendOnPublish);

	public abstract boolean[] getAccess(IClient client, String type);

	public abstract IMediaStreamMetaDataProvider getMetaDataProvider();

	public abstract void setMetaDataProvider(IMediaStreamMetaDataProvider provider);

	public abstract int getHeaderSize();

	public abstract void setHeaderSize(int headerSize);

	/**
	 * Codec configuration packets are stored and fetched per playId, separately for audio and
	 * video.
	 */
	public abstract AMFPacket getAudioCodecConfigPacket(long playId);

	public abstract void addAudioCodecConfigPacket(long playId, AMFPacket packet);

	public abstract AMFPacket getVideoCodecConfigPacket(long playId);

	public abstract void addVideoCodecConfigPacket(long playId, AMFPacket packet);

	public abstract RTPStream getRTPStream();

	public abstract void setRTPStream(RTPStream stream);

	public abstract void flush();

	/**
	 * One start method per track kind, matching the three add*Data methods.
	 */
	public abstract void startAudioPacket();

	public abstract void startVideoPacket();

	public abstract void startDataPacket();

	/**
	 * Packetizer, transcoder and DVR recorder selections are plain strings, and instances are
	 * looked up by name through the get methods.
	 */
	public abstract String getLiveStreamPacketizerList();

	public abstract void setLiveStreamPacketizerList(String packetizerList);

	public abstract String getLiveStreamTranscoderList();

	public abstract void setLiveStreamTranscoderList(String transcoderList);

	public abstract ILiveStreamPacketizer getLiveStreamPacketizer(String name);

	public abstract String getDvrRecorderList();

	public abstract void setDvrRecorderList(String recorderList);

	public abstract ILiveStreamDvrRecorder getDvrRecorder(String recorderName);

	public abstract String getUniqueStreamIdStr();

	public abstract IHTTPStreamerSession getHTTPStreamerSession();

	public abstract void setHTTPStreamerSession(IHTTPStreamerSession httpStreamerSession);

	public abstract TranscoderEncoderStreamInfo getTranscoderEncoderStreamInfo();

	public abstract ElapsedTimer getElapsedTime();

	public abstract String getLiveStreamPacketizer();

	public abstract void setLiveStreamPacketizer(String packetizerName);

	public abstract String getLiveStreamRepeater();

	public abstract void setLiveStreamRepeater(String repeaterName);

	public abstract void initLiveStreamRepeating(String uniqueStreamIdStr, String liveStreamRepeater);

	public abstract int getPublishVideoCodecId();

	public abstract void setPublishVideoCodecId(int videoCodecId);

	public abstract int getPublishAudioCodecId();

	public abstract void setPublishAudioCodecId(int audioCodecId);

	public abstract boolean isPublishStreamReady(boolean isVideo, boolean isAudio);

	public abstract String getContextStr();

	public abstract boolean isMediaCasterPlay();

	public abstract void setMediaCasterPlay(boolean mediaCasterPlay);

	public abstract boolean isMergeOnMetadata();

	public abstract void setMergeOnMetadata(boolean mergeOnMetadata);

	public abstract String getDvrRecorder();

	public abstract String getDvrRepeater();

	public abstract void setDvrRecorder(String dvrRecorder);

	/**
	 * DVR recorders and live transcoders have map-like put, get and remove by a string key. The
	 * remove methods return the removed instance.
	 */
	public abstract ILiveStreamDvrRecorder removeDvrRecorder(String uniqueId);

	public abstract void putDvrRecorder(String uniqueId, ILiveStreamDvrRecorder dvrRecorder);

	public abstract Map<String, ILiveStreamTranscoder> getLiveStreamTranscoders();

	public abstract ILiveStreamTranscoder getLiveStreamTranscoder(String name);

	public abstract ILiveStreamTranscoder removeLiveStreamTranscoder(String name);

	public abstract void putLiveStreamTranscoder(String name, ILiveStreamTranscoder liveStreamTranscoder);

	public abstract boolean isTranscodeResult();

	public abstract void setTranscodeResult(boolean transcodeResult);

	public abstract void addVideoH264SEIListener(IMediaStreamH264SEINotify listener);

	public abstract void removeVideoH264SEIListener(IMediaStreamH264SEINotify listener);

	public abstract boolean isVideoH264SEIListenerEmpty();

	public abstract void notifyVideoH264Packet(AMFPacket videoPacket, H264SEIMessages seiMessages);

	/**
	 * Method names are spelled "Calback" as declared; implementations and callers must use that
	 * spelling.
	 */
	public abstract void addCalbackListener(IMediaStreamCallback listener);

	public abstract void removeCalbackListener(IMediaStreamCallback listener);

	public abstract void addLivePacketListener(IMediaStreamLivePacketNotify listener);

	public abstract void removeLivePacketListener(IMediaStreamLivePacketNotify listener);

	public abstract void notifyLivePacket(AMFPacket livePacket);

	public abstract boolean isPublisherStream();

	public abstract void setPublisherStream(boolean isPublisherStream);

	public abstract long getPublishFrameCountVideo();

	public abstract long getPublishFrameCountAudio();

	public abstract long getPublishFrameCountData();

	public abstract int getPublishBitrateVideo();

	public abstract double getPublishFramerateVideo();

	public abstract int[] getPublishKeyFrameIntervalsVideo();

	public abstract int getPublishBitrateAudio();

	/**
	 * These overloads take one of the PUBLISH_*_SOURCE_* selectors, while the no-argument forms
	 * above leave the source to the implementation.
	 */
	public abstract int getPublishBitrateVideo(int bitrateSource);

	public abstract double getPublishFramerateVideo(int framerateSource);

	public abstract int getPublishBitrateAudio(int bitrateSource);
}
