package com.lanteza.wms.httpstreamer.cupertinostreaming.liverepeater;

/**
 * Hidden-string helper of the cupertinostreaming classes: hands back the text it is given.
 */
public class CupertinoStreamerLiveRepeaterReceiver$1
{
	/**
	 * Returns text unchanged; key is never read, so any key gives the same result.
	 */
	public static String subSequence(int key, String text)
	{
		return text;
	}
}
