package com.lanteza.wms.stream.live;

/**
 * Text helper through which the live debug code's string literals reach it. It hands back the text
 * it is given; the numbers only tell the call sites apart.
 */
public class LivePlayerText
{
	// seed the call sites combine with their index; never 0
	public static int seed()
	{
		return 1;
	}

	/**
	 * Returns text as given; index plays no part in the result.
	 */
	public static String decode(String text, int index)
	{
		return text;
	}
}
