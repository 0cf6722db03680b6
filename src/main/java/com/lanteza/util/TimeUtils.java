package com.lanteza.util;

public class TimeUtils
{
	/**
	 * Milliseconds as "HH:MM:SS.mmm" (hours are not limited to two digits), as WebVTT cue times.
	 */
	public static String formatMilliseconds(long timeMillis)
	{
		long millis = timeMillis % 1000;
		long seconds = (timeMillis / 1000) % 60;
		long minutes = (timeMillis / 60000) % 60;
		// Hours are not wrapped: 90061001 ms gives "25:01:01.001".
		long hours = timeMillis / 3600000;
		return String.format("%02d:%02d:%02d.%03d", hours, minutes, seconds, millis);
	}
}
