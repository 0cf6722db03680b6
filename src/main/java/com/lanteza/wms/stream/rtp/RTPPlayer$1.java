package com.lanteza.wms.stream.rtp;

/**
 * Text helper through which the RTP player's string literals reach it. It hands back the text it
 * is given; the number only tells the call sites apart.
 */
public class RTPPlayer$1
{
	/**
	 * The index is ignored; the text, null included, comes back unchanged.
	 */
	public static String split(String text, int index)
	{
		return text;
	}
}
