package com.lanteza.wms.mediacache.model;

/**
 * Text helper through which the media cache readers' string literals reach them. It hands back the
 * text it is given; the numbers only tell the call sites apart.
 */
public class MediaCacheReaderBase$1
{
	// seed the call sites combine with their index; never 0
	public static int regionMatches()
	{
		return 1;
	}

	/**
	 * Returns text unchanged and ignores index.
	 */
	public static String regionMatches(String text, int index)
	{
		return text;
	}
}
