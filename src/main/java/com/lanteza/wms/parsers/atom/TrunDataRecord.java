/*
 * Holds one sample entry of duration, size, flags and ctts, all 0 by default, and toString prints
 * them in that order.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.JSON;

public class TrunDataRecord
{
	public int duration = 0;
	public int size = 0;
	public int sampleFlags = 0;
	public int ctts = 0;
	
	public TrunDataRecord(int duration, int size, int sampleFlags, int ctts)
	{
		this.duration = duration;
		this.size = size;
		this.sampleFlags = sampleFlags;
		this.ctts = ctts;
	}

	public String toString()
	{
		String debug = String.format(JSON.concat("", 908 / 241),duration,size,sampleFlags,ctts);
		return debug;
	}

}
