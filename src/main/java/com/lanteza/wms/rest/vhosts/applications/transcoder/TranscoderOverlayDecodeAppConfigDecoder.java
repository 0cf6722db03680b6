package com.lanteza.wms.rest.vhosts.applications.transcoder;

/**
 * Text helper through which the REST code's string literals reach it. Every form hands back the
 * text it is given; the numbers only tell the call sites apart.
 */
public class TranscoderOverlayDecodeAppConfigDecoder
{
	// seed the call sites combine with their index; never 0
	public static int valueOf()
	{
		return 1;
	}

	// seed the call sites combine with their index; never 0
	public static int opaqueValue()
	{
		return 1;
	}

	/**
	 * The index is never read; the same text comes back, null included.
	 */
	public static String valueOf(int index, String text)
	{
		return text;
	}

	/**
	 * Same as valueOf: the index is ignored and text is returned as given.
	 */
	public static String decode(int index, String text)
	{
		return text;
	}
}
