package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerTranscoderVODDestinationIndex;
import com.lanteza.wms.transcoder.vod.TranscoderVODDestination;

/**
 * One VOD transcoder rendition of an HDS session: its transcoder destination, the bitrate that
 * keys it, which tracks it carries (and whether they are transcoded) and the video settings
 * written to its metadata.
 */
public class HTTPStreamerSanJoseTranscoderVODDestinationIndex implements IHTTPStreamerTranscoderVODDestinationIndex
{
	/**
	 * Which tracks this rendition carries, and which of those are transcoded.
	 */
	public boolean isAudio = false;
	public boolean isVideo = false;
	public boolean isAudioTranscode = false;
	public boolean isVideoTranscode = false;
	/**
	 * Video settings for the rendition's metadata; they stay zero until a caller assigns them.
	 */
	public int width = 0;
	public int height = 0;
	public double frameRate = 0.0;
	public int profile = 0;
	public int level = 0;

	private TranscoderVODDestination transcoderVODDestination = null;
	/**
	 * Bitrate that keys this rendition; an int, unlike the long bitrates of the live index.
	 */
	private int bitrate = 0;

	public TranscoderVODDestination getTranscoderVODDestination()
	{
		return transcoderVODDestination;
	}

	public void setTranscoderVODDestination(TranscoderVODDestination transcoderVODDestination)
	{
		this.transcoderVODDestination = transcoderVODDestination;
	}

	public int getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}
}
