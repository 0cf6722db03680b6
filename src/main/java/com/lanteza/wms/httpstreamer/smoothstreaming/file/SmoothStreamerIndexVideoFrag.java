package com.lanteza.wms.httpstreamer.smoothstreaming.file;

/**
 * Start of one video fragment (a key frame) of a Smooth Streaming VOD file.
 */
public class SmoothStreamerIndexVideoFrag extends SmoothStreamerIndexBaseFrag
{
	/**
	 * The timecode must be that of a key frame, since each video fragment starts on one.
	 */
	public SmoothStreamerIndexVideoFrag(long timecode, long sample)
	{
		super(timecode, sample);
	}
}
