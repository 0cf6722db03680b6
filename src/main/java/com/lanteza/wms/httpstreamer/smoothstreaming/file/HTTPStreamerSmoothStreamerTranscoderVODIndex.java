package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerTranscoderVODIndex;

/**
 * The VOD transcoder renditions of a Smooth Streaming session as a whole: the largest video frame
 * size among them and the audio bitrate, written to the client manifest.
 */
public class HTTPStreamerSmoothStreamerTranscoderVODIndex implements IHTTPStreamerTranscoderVODIndex
{
	/**
	 * Largest frame width and height across the renditions; all fields start at 0.
	 */
	public int maxWidth = 0;
	public int maxHeight = 0;
	public int audioBitrate = 0;
}
