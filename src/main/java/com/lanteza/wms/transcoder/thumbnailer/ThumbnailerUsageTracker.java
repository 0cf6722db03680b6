/*
 * Counts encoder acquisitions and marks which device ids were used as bits of a mask;
 * getAndClearAcquireCount reads and resets both under one lock.
 */
package com.lanteza.wms.transcoder.thumbnailer;

public class ThumbnailerUsageTracker
{
	private Object lock = new Object();
	
	private long acquireCount = 0;
	private long acquireMask = 0;

	public ThumbnailerUsageTracker()
	{
	}

	public void incAcquireCount(int deviceId)
	{
		synchronized(lock)
		{
			acquireCount++;
			// The shift uses only the low six bits of deviceId: ids 0, 3 and 3 give count 3 and
			// mask 9, and id 64 sets bit 0 like id 0.
			acquireMask |= (1L << deviceId);		
		}
	}

	public long[] getAndClearAcquireCount()
	{
		long rc[] = new long[2];
		synchronized(lock)
		{
			rc[0] = acquireCount;
			rc[1] = acquireMask;
			acquireCount = 0;
			acquireMask = 0;
		}
		return rc;
	}
}
