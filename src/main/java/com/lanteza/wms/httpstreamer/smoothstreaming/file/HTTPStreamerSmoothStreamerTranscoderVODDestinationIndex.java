package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerTranscoderVODDestinationIndex;
import com.lanteza.wms.transcoder.vod.TranscoderVODDestination;

/**
 * One VOD transcoder rendition of a Smooth Streaming session: its transcoder destination, the
 * bitrate that keys it, which tracks it carries, whether its video is transcoded, and the frame
 * size and codec private data (hex) written to the client manifest.
 */
public class HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex implements IHTTPStreamerTranscoderVODDestinationIndex
{
	/**
	 * The flags and frame fields are public and set directly. The destination and the keying
	 * bitrate go through accessors. Width, height and bitrate stay 0, and codecPrivateData stays
	 * null, until set.
	 */
	public boolean isAudio = false;
	public boolean isVideo = false;
	public boolean isVideoTranscode = false;
	public int width = 0;
	public int height = 0;
	public String codecPrivateData = null;

	private TranscoderVODDestination transcoderVODDestination = null;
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
