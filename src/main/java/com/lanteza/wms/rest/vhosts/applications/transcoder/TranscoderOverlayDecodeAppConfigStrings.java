package com.lanteza.wms.rest.vhosts.applications.transcoder;

/**
 * Text helper through which the REST code's string literals reach it. It hands back the text
 * it is given; the numbers only tell the call sites apart.
 */
public class TranscoderOverlayDecodeAppConfigStrings
{
	// seed the call sites combine with their index; never 0
	public static int valueOf()
	{
		return 1;
	}

	/**
	 * The index is never read; the text comes back unchanged, including null.
	 */
	public static String valueOf(int index, String text)
	{
		return text;
	}
}
