package com.lanteza.wms.httpstreamer.smoothstreaming.file;

/**
 * Start of one audio fragment of a Smooth Streaming VOD file.
 */
public class SmoothStreamerIndexAudioFrag extends SmoothStreamerIndexBaseFrag
{
	/**
	 * Same fields as every fragment start; this subclass only marks the track as audio.
	 */
	public SmoothStreamerIndexAudioFrag(long timecode, long sample)
	{
		super(timecode, sample);
	}
}
