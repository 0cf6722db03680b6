package com.lanteza.wms.mediareader.h264;

/**
 * Text helper through which the MP4 reader code's string literals reach it. It hands back the
 * text it is given; the numbers only tell the call sites apart.
 */
public class MediaReaderH264$1
{
	// seed the call sites combine with their index; never 0
	public static int regionMatches()
	{
		// Always 1.
		return 1;
	}

	/**
	 * Returns text unchanged; index plays no part.
	 */
	public static String regionMatches(String text, int index)
	{
		return text;
	}
}
