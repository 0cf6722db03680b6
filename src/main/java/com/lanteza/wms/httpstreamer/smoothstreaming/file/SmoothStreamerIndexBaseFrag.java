package com.lanteza.wms.httpstreamer.smoothstreaming.file;

/**
 * Start of one fragment of a Smooth Streaming VOD track: its timecode (100 nanosecond units),
 * its first sample, and its end timecode when the play range cuts it short (-1 otherwise).
 */
public abstract class SmoothStreamerIndexBaseFrag
{
	public long timecode = 0;
	public long sample = 0;
	/**
	 * Stays -1 unless the play range cuts this fragment short, so test for -1 before using it.
	 */
	public long endTimecode = -1;

	public SmoothStreamerIndexBaseFrag(long timecode, long sample)
	{
		this.timecode = timecode;
		this.sample = sample;
	}
}
