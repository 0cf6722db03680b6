/*
 * Declares what an HDS presentation index answers for one session: it is set up with init, filled
 * by indexFile (which, unlike the DASH index, reports no result) and bracketed by open and close.
 * Between those calls it gives the stream names, the bitrates, the manifest text, the bootstrap
 * bytes of a rendition and single fragments.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.timedtext.model.TimedTextRequest;

import java.util.List;

/**
 * Index of one HDS presentation (a VOD file or SMIL, or a live stream) for an HTTP streamer
 * session: its renditions by bitrate, the F4M manifest, the bootstrap (abst) data of each
 * rendition and its fragments.
 */
public interface IHTTPStreamerSanJoseIndex
{
	/**
	 * Takes playAlias where the DASH index takes streamPath; the other arguments match.
	 */
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String playAlias, String streamExt, String streamName, long playStart, long playDuration, long playSeek, TimedTextRequest timedTextRequest, String vodTranscodeNGRP);

	public void indexFile(IHTTPStreamerSession httpStreamerSession);

	public void open();

	public void close();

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

	public List<String> getStreamNamesRaw();

	public List<String> getStreamNames();

	public List<Long> getBitrates();

	public String bitrateStrToStreamName(String bitrateStr);

	public String getPlaylistStr();

	/**
	 * Renditions are keyed by a bitrate string here, while getChunk picks one by a number plus a
	 * timecode.
	 */
	public byte[] getABSTData(String bitrateKey);

	public LiveStreamPacketizerSanJoseChunk getChunk(int bitrateNum, long bitrateTC);
}
