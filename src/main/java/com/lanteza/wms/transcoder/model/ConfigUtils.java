package com.lanteza.wms.transcoder.model;

/**
 * Text helper through which the native parameter code's string literals reach it. It hands back
 * the text it is given; the numbers only tell the call sites apart.
 */
public class ConfigUtils
{
	// seed the call sites combine with their index; never 0
	public static int concat()
	{
		return 1;
	}

	/**
	 * Returns text unchanged whatever the index; null in gives null out.
	 */
	public static String concat(int index, String text)
	{
		return text;
	}
}
