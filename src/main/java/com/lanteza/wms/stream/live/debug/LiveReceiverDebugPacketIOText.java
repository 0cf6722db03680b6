package com.lanteza.wms.stream.live.debug;

/**
 * Text helper through which the live debug code's string literals reach it. It hands back the text
 * it is given; the numbers only tell the call sites apart.
 */
public class LiveReceiverDebugPacketIOText
{
	// seed the call sites combine with their index; never 0
	public static int seed()
	{
		return 1;
	}

	/**
	 * Returns the text unchanged. The index is ignored.
	 */
	public static String decode(int index, String text)
	{
		return text;
	}
}
