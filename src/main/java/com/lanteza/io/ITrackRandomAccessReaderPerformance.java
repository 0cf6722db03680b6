package com.lanteza.io;

import com.lanteza.util.IOPerformanceCounter;

/**
 * A reader that counts the bytes it reads into the stream's and the client's counters.
 */
public interface ITrackRandomAccessReaderPerformance
{
	/**
	 * Two counters let the same bytes be counted for both the stream and the client.
	 */
	public void setStreamIOTracker(IOPerformanceCounter ioPerformanceCounter);

	public void setClientIOTracker(IOPerformanceCounter ioPerformanceCounter);
}
