/*
 * Counts REST calls per counter index under a single lock. getAndClearUsage copies and zeroes the
 * interval counts as one step, while the cumulative counts keep growing. Both arrays hold two
 * slots, so only indexes 0 and 1 are valid.
 */
package com.lanteza.wms.rest.restserver;

import java.util.Arrays;

public class RESTUsageTracker 
{
	private Object lock = new Object();
	public static final int RESTUAGE_MANAGER = 0;
	public static final int RESTUAGE_NONMANAGER = 1;
	public static final int RESTUAGE_TOTAL = 2;

	long[] usage = new long[2];
	long[] cumulativeUsage = new long[2];
	
	public long[] getAndClearUsage()
	{
		long[] counters = new long[2];
		
		synchronized(lock)
		{
			System.arraycopy(usage, 0, counters, 0, usage.length);
			Arrays.fill(usage, 0L);
		}

		return counters;
	}

	public void incrementUsage(int whichCounter)
	{
		synchronized(lock)
		{
			usage[whichCounter]++;
			cumulativeUsage[whichCounter]++;
		}
	}
}
