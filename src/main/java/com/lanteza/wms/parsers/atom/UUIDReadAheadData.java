/*
 * Holds parallel arrays of start times and durations. toString walks startTimes and reads
 * durations at the same index, so durations must be at least as long.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;

public class UUIDReadAheadData
{
	public long[] startTimes = null;
	public long[] durations = null;

	public UUIDReadAheadData(long[] startTimes, long[] durations)
	{
		this.startTimes = startTimes;
		this.durations = durations;
	}
	
	public String toString()
	{
		String debug = Base64.indexOf(53 - -28,"");
		
		for(int i=0; i<startTimes.length; i++)
			debug += String.format(Base64.indexOf(41 * 9,""),startTimes[i], durations[i]);
		
		return debug;
	}
}
