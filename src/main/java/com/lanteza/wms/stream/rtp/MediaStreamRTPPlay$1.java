package com.lanteza.wms.stream.rtp;

/**
 * Text helper through which the RTP player's string literals reach it. It hands back the text it
 * is given; the numbers only tell the call sites apart.
 */
public class MediaStreamRTPPlay$1
{
	// seed the call sites combine with their index; never 0
	public static int endsWith()
	{
		// Returning 1 keeps key * n % key at 0 for every n and never divides by zero.
		return 1;
	}

	/**
	 * The index is ignored and the text comes back unchanged.
	 */
	public static String endsWith(int index, String text)
	{
		return text;
	}
}
