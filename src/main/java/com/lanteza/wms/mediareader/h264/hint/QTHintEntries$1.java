package com.lanteza.wms.mediareader.h264.hint;

/**
 * Text helper through which the MP4 reader code's string literals reach it. It hands back the
 * text it is given; the numbers only tell the call sites apart.
 */
public class QTHintEntries$1
{
	// seed the call sites combine with their index; never 0
	public static int subSequence()
	{
		return 1;
	}

	public static String subSequence(int index, String text)
	{
		// Returns the text unchanged, so index has no effect on the result.
		return text;
	}
}
