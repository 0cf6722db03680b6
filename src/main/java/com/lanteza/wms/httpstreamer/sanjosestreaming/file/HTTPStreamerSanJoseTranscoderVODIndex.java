package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerTranscoderVODIndex;

/**
 * The VOD transcoder renditions of an HDS session as a whole: the largest video frame size among
 * them, written to the F4M manifest.
 */
public class HTTPStreamerSanJoseTranscoderVODIndex implements IHTTPStreamerTranscoderVODIndex
{
	/**
	 * Zero until a caller assigns them.
	 */
	public int maxWidth = 0;
	public int maxHeight = 0;
}
