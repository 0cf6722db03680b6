package com.lanteza.wms.logging;

/**
 * Keeps a repeating error from flooding the log: the owner asks doLog() before each message and
 * logs only when it answers true. The first message passes, then every further one is held back
 * until the window since the last message that passed has run out.
 */
public class WMSLoggingThrottle
{
	public static final long DEFAULT_WINDOW = 10000;

	private long window = DEFAULT_WINDOW;
	private long lastLogTime = -1;

	public WMSLoggingThrottle()
	{
	}

	public boolean doLog()
	{
		return doLog(System.currentTimeMillis());
	}

	/**
	 * For example, with the 10000 ms window, messages at 0, 4000 and 10000 ms: the first and third
	 * pass, since the gap must be under the window to be held back.
	 */
	synchronized boolean doLog(long now)
	{
		// a clock set back opens the window again rather than muting the log until it catches up
		if (lastLogTime >= 0 && now >= lastLogTime && now - lastLogTime < window)
			return false;

		lastLogTime = now;
		return true;
	}
}
