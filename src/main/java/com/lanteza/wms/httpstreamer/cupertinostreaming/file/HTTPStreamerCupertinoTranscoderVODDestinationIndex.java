package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerTranscoderVODDestinationIndex;
import com.lanteza.wms.transcoder.vod.TranscoderVODDestination;

/**
 * One VOD transcoder rendition of an HLS session as the master playlist lists it: its bitrate,
 * CODECS and RESOLUTION strings, which tracks it has, and which rendition parameter its chunk list
 * URL gets (audio only, video only or key frames only).
 */
public class HTTPStreamerCupertinoTranscoderVODDestinationIndex implements IHTTPStreamerTranscoderVODDestinationIndex
{
	/**
	 * isAudio and isVideo say which tracks the rendition carries; both start false, so a rendition
	 * counts as having neither until they are set.
	 */
	public boolean isAudio = false;
	public boolean isVideo = false;
	public String codecStr = "";
	public String resolutionStr = "";
	/**
	 * These three flags pick the rendition parameter its chunk list URL gets; all start false, so
	 * by default none is added.
	 */
	public boolean addAudioOnlyParam = false;
	public boolean addVideoOnlyParam = false;
	public boolean addKeyFrameOnlyParam = false;

	private int bitrate = 0;
	private TranscoderVODDestination transcoderVODDestination = null;

	public void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}

	public TranscoderVODDestination getTranscoderVODDestination()
	{
		return transcoderVODDestination;
	}

	public void setTranscoderVODDestination(TranscoderVODDestination transcoderVODDestination)
	{
		this.transcoderVODDestination = transcoderVODDestination;
	}
}
