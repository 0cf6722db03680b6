package com.lanteza.wms.mediacache.model;

/**
 * Text helper through which the media cache readers' string literals reach them. It hands back the
 * text it is given; the number only tells the call sites apart.
 */
public class MediaCachePendingRequestTracker$1
{
	/**
	 * The index is never read. A null text comes back as null.
	 */
	public static String subSequence(int index, String text)
	{
		return text;
	}
}
