/*
 * Declares what a DASH presentation index answers for one session: it is set up with init, filled
 * from a file by indexFile and bracketed by open and close. In between it gives the stream names,
 * the bitrates, a manifest per connection type and chunk format, and single segments by chunk id.
 * The play window (start, duration, seek), the caption request and the VOD transcode setting
 * passed to init can be read and replaced later through the paired getters and setters.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.MPEGDashChunkId;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashProfileManifest;
import com.lanteza.wms.timedtext.model.TimedTextRequest;

import java.util.List;

/**
 * Index of one MPEG-DASH presentation (a VOD file or SMIL, or a live stream) for an HTTP
 * streamer session: its representations, the manifest (MPD) and the segments by chunk id.
 */
public interface IHTTPStreamerMPEGDashIndex
{
	/**
	 * Takes streamPath where the HDS index takes playAlias; the three play values match the
	 * getPlayStart, getPlayDuration and getPlaySeek pairs below.
	 */
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String streamPath, String streamExt, String streamName, long playStart, long playDuration, long playSeek, TimedTextRequest timedTextRequest, String vodTranscodeNGRP);

	public boolean indexFile(IHTTPStreamerSession httpStreamerSession, String baseFilePath);

	public void open();

	public void close();

	public WMSProperties getProperties();

	public IHTTPStreamerApplicationContext getApplicationContext();

	public IHTTPStreamerSession getHttpStreamerSession();

	public String getStreamName();

	public long getPlayStart();

	public void setPlayStart(long playStart);

	public long getPlayDuration();

	public void setPlayDuration(long playDuration);

	public long getPlaySeek();

	public void setPlaySeek(long playSeek);

	public TimedTextRequest getCaptionRequest();

	public void setCaptionRequest(TimedTextRequest timedTextRequest);

	public String getVODTranscodeNGRP();

	public void setVODTranscodeNGRP(String vodTranscodeNGRP);

	public boolean isReloadMediaList();

	public int getNumStreams();

	public List<String> getStreamNamesRaw();

	public List<String> getStreamNames();

	/**
	 * Bitrates are offered both as numbers and as strings, with separate audio and video string
	 * lists, matching the three string-to-stream-name lookups below.
	 */
	public List<Long> getBitratesLongs();

	public List<String> getBitratesStrings();

	public List<String> getBitratesAudio();

	public List<String> getBitratesVideo();

	public String bitrateStrToStreamName(String bitrateStr);

	public String bitrateAudioStrToStreamName(String bitrateStr);

	public String bitrateVideoStrToStreamName(String bitrateStr);

	/**
	 * Both selectors are plain ints, so the compiler does not catch a wrong value.
	 */
	public MPEGDashProfileManifest getManifest(int connectionType, int chunkFormat);

	public MPEGDashDashChunk getChunk(MPEGDashChunkId chunkId);
}
