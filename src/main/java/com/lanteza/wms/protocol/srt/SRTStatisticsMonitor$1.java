package com.lanteza.wms.protocol.srt;

/**
 * Text helper through which the SRT code's string literals reach it. It hands back the text it is
 * given; the numbers only tell the call sites apart.
 */
public class SRTStatisticsMonitor$1
{
	// seed the call sites combine with their index; never 0
	public static int valueOf()
	{
		return 1;
	}

	/**
	 * Returns the text unchanged; the index has no effect.
	 */
	public static String valueOf(String text, int index)
	{
		return text;
	}
}
