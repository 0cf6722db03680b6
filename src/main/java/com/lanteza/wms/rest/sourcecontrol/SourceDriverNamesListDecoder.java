package com.lanteza.wms.rest.sourcecontrol;

/**
 * Text helper through which the REST code's string literals reach it. Every form hands back the
 * text it is given; the numbers only tell the call sites apart.
 */
public class SourceDriverNamesListDecoder
{
	// seed the call sites combine with their index; never 0
	public static int replace()
	{
		return 1;
	}

	// seed the call sites combine with their index; never 0
	public static int opaqueValue()
	{
		// Kept equal to replace() so both seeds give the same value.
		return 1;
	}

	public static String replace(String text, int index)
	{
		return text;
	}

	public static String decode(String text, int index)
	{
		// Same as replace(String, int): the same reference comes back, null included.
		return text;
	}
}
