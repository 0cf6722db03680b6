/*
 * Declares what a live packetizer exposes to HTTP streaming code: playlist text for the whole
 * stream and for the video and audio tracks, chunk lookup by id, bitrate peaks, codec and
 * resolution strings, init segments and a caption provider. Several queries take a segment
 * duration, so their answers depend on the duration the caller passes. getLock hands out a shared
 * Object, but this interface does not say which calls need it held. Subtitle and WebVTT support
 * are optional through defaults.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.httpstreamer.model.IMediaSegment;
import com.lanteza.wms.httpstreamer.model.SegmentFormat;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.timedtext.live.model.ILiveTimedTextProvider;

public interface ILiveStreamPacketizerCupertino extends ILiveStreamPacketizer
{
	/**
	 * Only the implicit no-argument constructor exists, so instances carry no message or cause.
	 */
	public class ParseException extends RuntimeException
	{
	}

	public int getFirstChunkId(int segmentDuration);
	
	public int getLastChunkId(int segmentDuration);

	public String getPlaylistStr();

	public String getPlaylistVideoStr();

	public String getPlaylistAudioStr();


	public IMediaSegment getChunkById(int segmentDuration, long id);

	public int getMaxChunkCount();

	public int getPlaylistChunkCount();

	public long getCalculatedBitratePeak();

	public long getCalculatedAudioBitratePeak();

	public String getResolutionStr();

	public String getCodecsStr(int segmentDuration);

	public String getCodecsVideoStr(int segmentDuration);

	public String getCodecsAudioStr(int segmentDuration);

	public IMediaSegment getVideoInit(SegmentFormat mf);
	
	public IMediaSegment getAudioInit(SegmentFormat mf);

	public ILiveTimedTextProvider getCaptionProvider();

	public String getLiveStreamPacketizerName();


	public int getChunkCount(int segmentDuration);

	public String getRandomSessionStr();

	public boolean isCustomChunkId();

	public Object getLock();

	public boolean isEmptyPlaylist();
	
	public boolean isEmptyVideoPlaylist();
	
	public boolean isEmptyAudioPlaylist();

	/**
	 * Returns null by default, so implementations without subtitles need not override it and
	 * callers must handle null.
	 */
	default public String getSubtitlelistStr(String reqstream,String renditionName, String defaultOption) 
	{
		return null;
	}
	
	default public String getSubtitleChunk(String streamName,String variantId,boolean useLMTHeaders)
	{
		return null;
	}

	/**
	 * Defaults to false, so only overriding implementations report WebVTT captions.
	 */
	default public boolean isCaptionTargetWebVTT() {
		return false;
	}
}
