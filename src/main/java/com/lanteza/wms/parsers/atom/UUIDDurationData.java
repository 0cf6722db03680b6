/*
 * Holds a duration and a start time. toString passes startTime before duration, the reverse of the
 * constructor's order.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;

public class UUIDDurationData
{
	public long duration = 0;
	public long startTime = 0;
	
	public UUIDDurationData(long duration, long startTime)
	{
		this.duration = duration;
		this.startTime = startTime;
	}
	
	public String toString()
	{
		String debug = String.format(Base64.indexOf(53 * 51, ""),startTime,duration);
		return debug;
	}
}
