/*
 * Declares the contract for a live receiver bound to one IMediaStream through init. It has
 * matching start and add calls for video, data and audio payloads, and queries over a list of
 * AMFPacket objects and their first and last timecodes. It also covers trimming, codec config
 * packets keyed by timecode, packetizer lookup by a string argument, and publish statistics such
 * as bitrates, frame rates, frame counts and key frame intervals.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.amf.IAMFPacketExtraData;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;
import java.util.Map;

public interface ILiveReceiver
{
	public void init(IMediaStream stream);
	public void resetTimecodes();
	public int getVideoMissing(int videoPackets);
	public int getDataMissing(int dataPackets);
	public int getAudioMissing(int audioPackets);

	public void startVideoPacket();
	/**
	 * Each add call passes a slice of data that starts at offset and runs for size bytes, plus a
	 * separate approxSize and a long timecode. The data and audio adders below repeat this same
	 * five-argument shape.
	 */
	public void addVideoData(byte[] data, int offset, int size, int approxSize, long nanoTimecode);

	public void startDataPacket();
	public void addDataData(byte[] data, int offset, int size, int approxSize, long nanoTimecode);

	public void startAudioPacket();
	public void addAudioData(byte[] data, int offset, int size, int approxSize, long nanoTimecode);

	public int getPacketCount();
	public long getLastPacketTC();
	public long getFirstPacketTC();
	public AMFPacket getLastPacket();
	public List<AMFPacket> getPlayPackets();
	public AMFPacket getLastKeyFrame();
	public void trim(List<AMFPacket> stopPlayingList);
	public void trim();

	public int getMaximumLiveLatency();
	public void setMaximumLiveLatency(int max);
	public int getSrc();
	public void setSrc(int src);
	public void close();
	public long getMaxTimecode();
	public long getTimecodeOffset();
	public void updateLoggingValues();
	public long getLastReceivedAudioTC();
	public long getLastReceivedVideoTC();
	public long getLastReceivedDataTC();
	public long getLastSentAudioTC();
	public long getLastSentVideoTC();
	public long getLastSentDataTC();
	public long getLastFlushAudioTC();
	public long getLastFlushVideoTC();
	public long getLastFlushDataTC();
	public long getLastFlushTimecode();
	public long getLastFlushRTTimecode();
	public long getLastFlushTime();
	
	/**
	 * Codec config packets are added and looked up with a timecode argument, with one add and one
	 * get method for audio and a matching pair for video.
	 */
	public void addAudioCodecConfigPacket(long timecode, AMFPacket packet);
	public AMFPacket getAudioCodecConfigPacket(long timecode);
	public AMFPacket getVideoCodecConfigPacket(long timecode);
	public void addVideoCodecConfigPacket(long timecode, AMFPacket packet);
	/**
	 * The packets parameter is a raw List, so the compiler does not check its element type.
	 */
	public void onStreamStart(List packets, long firstAbsTime);
	public void flush();
	public ILiveStreamPacketizer getLiveStreamPacketizer(String packertizerVodedit);
	public int getVideoCodecId();
	public int getAudioCodecId();
	public void setVideoCodecId(int videoCodecId);
	public void setAudioCodecId(int audioCodecId);
	public boolean isPublishStreamReady(boolean hasVideo, boolean hasAudio);
	public void setMaximumPacketsPerSecond(int maxSize);
	public void shutdown();
	public void addAudioExtraData(Map<String, IAMFPacketExtraData> extraData);
	public void addVideoExtraData(Map<String, IAMFPacketExtraData> extraData);
	public void addDataExtraData(Map<String, IAMFPacketExtraData> extraData);
	public int getPublishBitrateVideo();
	public int getPublishBitrateAudio();
	/**
	 * These duration-taking bitrate and frame rate overloads sit beside no-argument forms of the
	 * same statistics.
	 */
	public int getPublishBitrateVideo(int duration);
	public int getPublishBitrateAudio(int duration);
	public double getPublishFramerateVideo();
	public int[] getPublishKeyFrameIntervalsVideo();
	public double getPublishFramerateVideo(int duration);	
	public long getPublishFrameCountVideo();
	public long getPublishFrameCountAudio();
	public long getPublishFrameCountData();
	
}
