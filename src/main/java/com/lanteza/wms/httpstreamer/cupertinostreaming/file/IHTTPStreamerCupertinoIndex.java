/*
 * Declares what an HLS session needs from a VOD index. That covers the lifecycle calls, the
 * ordinary and key-frame-only item lists, chunk filling, and the stream facts used to write
 * playlists: bitrates, codecs, resolution, duration, play window, captions and encryption. The
 * setters let indexing code record those facts on the index.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingRendition;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerAdapterCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.timedtext.cea608.ITimedTextProviderCEA608;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;

import java.util.List;

/**
 * Index of an HLS VOD stream of one session: a media file (HTTPStreamerCupertinoIndexFile) or a
 * multi-bitrate playlist (HTTPStreamerCupertinoIndexPlaylist). It is made by
 * HTTPStreamerSessionCupertino.getIndex (init, open, indexFile), lists the chunks of the stream
 * (index items), writes the chunk list and fills (and encrypts) the chunks the players ask for.
 */
public interface IHTTPStreamerCupertinoIndex
{
	/**
	 * HTTPStreamerCupertinoIndexFile passes the fourth value to its media reader as the chunk's
	 * bitrate.
	 */
	public void fillChunk(IHTTPStreamerCupertinoIndexItem httpStreamerCupertinoIndexItem, LiveStreamPacketizerCupertinoChunk packetizeChunk, CupertinoStreamingRendition rendition, long startTimecode, boolean useAbsoluteTimecode);

	/**
	 * HTTPStreamerCupertinoIndexFile sets up its stream object here, and open relies on that
	 * stream, so init must come first.
	 */
	public void init(IHTTPStreamerApplicationContext httpStreamerApplicationContext, IHTTPStreamerSession httpStreamerSession, String httpClientID, String streamExt, String streamName, long playStartTime, long playDuration, long playSeek, TimedTextRequest timedTextRequest, String vodTranscodeNGRP);

	public String getStreamNameByBitrate(long requestedBitrate);

	public String getStreamNameByBitrate(long requestedBitrate, String streamName, String queryStr);

	/**
	 * In HTTPStreamerCupertinoIndexFile, a second call does nothing, and open calls this before it
	 * starts.
	 */
	public void close();

	public void open();

	/**
	 * HTTPStreamerCupertinoIndexFile does nothing here when open found no reader. Otherwise it
	 * indexes the file, then hands the key to the items listed at that point.
	 */
	public void indexFile(IHTTPStreamerSession httpStreamerSession);

	public IHTTPStreamerApplicationContext getApplicationContext();

	public List<String> getStreamNamesRaw();

	public List<String> getStreamNames();

	public List<Long> getStreamBitrates();

	public LiveStreamPacketizerCupertinoChunk getChunk(String chunkName, CupertinoStreamingRendition rendition, long startTimecode, boolean useAbsoluteTimecode);

	public String getPlaylistStr(CupertinoStreamingRendition rendition);

	public int addIndexItem(IHTTPStreamerCupertinoIndexItem indexItem);

	public int addIndexKeyFrameItem(IHTTPStreamerCupertinoIndexItem indexItem);

	public int getIndexCount();

	public int getIndexKeyFrameCount();

	public IHTTPStreamerCupertinoIndexItem getIndexItem(int index);

	public IHTTPStreamerCupertinoIndexItem getIndexKeyFrameItem(int index);

	public String getTitleStr();

	public void setTitleStr(String titleStr);

	/**
	 * In HTTPStreamerCupertinoIndexFile, encInfo is set only when a valid key is found, and
	 * encKeyFrameInfo only when key-frame items also exist.
	 */
	public boolean isDoEncryption();

	public boolean isDoKeyFrameEncryption();

	public CupertinoEncInfo getEncInfo();

	public CupertinoEncInfo getEncKeyFrameInfo();

	public String getEncURL();

	public String getEncKeyFrameURL();

	public IHTTPStreamerSession getHttpStreamerSession();

	public String getStreamName();

	public int getStreamMode();

	public void setStreamMode(int streamMode);

	/**
	 * After indexing, HTTPStreamerCupertinoIndexFile passes the audio bitrate and the average
	 * video bitrate to the transcoder session, each only when it is above zero.
	 */
	public int getAudioBitrate();

	public int getID3Bitrate(CupertinoStreamingRendition rendition);

	public void setAudioBitrate(int audioBitrate);

	public int getVideoBitrateAverage();

	public void setVideoBitrateAverage(int videoBitrateAverage);

	public int getVideoBitratePeak();

	public void setVideoBitratePeak(int videoBitratePeak);

	public int getAudioCodec();

	public void setAudioCodec(int audioCodec);

	/**
	 * HTTPStreamerCupertinoIndexFile uses the header and footer frames as prefix and suffix of
	 * every chunk it fills. Audio-only renditions use the Audio pair.
	 */
	public ID3Frames getID3FramesHeader();

	public ID3Frames getID3FramesFooter();

	public ID3Frames getID3FramesHeaderAudio();

	public ID3Frames getID3FramesFooterAudio();

	public MediaCodecInfoVideo getCodecInfoVideo();

	public MediaCodecInfoAudio getCodecInfoAudio();

	public String getCodecsStr(int codecStringFormatId);

	public String getCodecsAudioStr(int codecStringFormatId);

	public String getCodecsVideoStr(int codecStringFormatId);

	public String getResolutionStr();

	public double getDuration();

	public void setDuration(double duration);

	public WMSProperties getProperties();

	public long getPlayStart();

	public void setPlayStart(long start);

	public long getPlayDuration();

	public void setPlayDuration(long duration);

	public TimedTextRequest getCaptionRequest();

	public void setCaptionRequest(TimedTextRequest timedTextRequest);

	public void setWebVTTCaptionProvider(ITimedTextProviderWebVTT provider);

	public ITimedTextProviderWebVTT getWebVTTCaptionProvider();

	public void setCEA608CaptionProvider(ITimedTextProviderCEA608 provider);

	public ITimedTextProviderCEA608 getCEA608CaptionProvider();

	public String getVODTranscodeNGRP();

	public void setVODTranscodeNGRP(String vodTranscodeNGRP);

	public String getSubtitlelistStr(String sessionId, HTTPStreamerAdapterCupertinoStreamer.RequestInfo requestInfo);

	public String getSubtitleChunk(String subtitleChunk, String session, boolean useAbsoluteTimecode);

	public boolean isReloadMediaList();

	public boolean isUseWebVTTForVODCaptions();

	public void setUseWebVTTForVODCaptions(boolean useWebVTTForVODCaptions);

	public boolean isCreateKeyFrameOnlyPlaylist();

	public int getKeyFrameOnlyBitrate();

	public void setKeyFrameOnlyBitrate(int bitrate);

	public long getPlaySeek();

	public void setPlaySeek(long playSeek);
}
