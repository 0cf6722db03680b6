package com.lanteza.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Time since creation (server, virtual host, application, client, stream uptimes).
 */
public class ElapsedTimer
{
	private final long startTime = System.currentTimeMillis();

	/**
	 * Elapsed milliseconds.
	 */
	public long getTime()
	{
		// Based on the wall clock, so a change to the system time shifts the result.
		return System.currentTimeMillis() - startTime;
	}

	public double getTimeSeconds()
	{
		return getTime() / 1000.0;
	}

	/**
	 * Elapsed time as "H:MM:SS", with "N days " in front when a day or more has passed.
	 */
	public String getTimeString()
	{
		long seconds = getTime() / 1000;
		long days = seconds / 86400;
		// Hours wrap at 24 because whole days are shown separately: 90061 seconds give "1 day
		// 1:01:01".
		long hours = (seconds / 3600) % 24;
		long minutes = (seconds / 60) % 60;
		long secs = seconds % 60;
		String time = String.format("%d:%02d:%02d", hours, minutes, secs);
		if (days > 0)
			return days + (days == 1 ? " day " : " days ") + time;
		return time;
	}

	/**
	 * The start time, e.g. "Tue, Mar 5 2024 14:03:22 +0100".
	 */
	public String getDateString()
	{
		// Formatted in the JVM's default time zone and locale.
		return new SimpleDateFormat("EEE, MMM d yyyy HH:mm:ss Z").format(new Date(startTime));
	}
}
