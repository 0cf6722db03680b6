/*
 * Holds a splice time in PTS units; the int constructor takes a value already read and marks it
 * specified and valid, while the ByteBuffer constructor reads a flag byte and four more bytes only
 * if the flag's top bit is set.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import java.nio.ByteBuffer;

public class SpliceTime
{
	boolean timeSpecified = false;
	boolean valid = false;
	long ptsTime = 0;
	
	public SpliceTime(int pts)
	{
		timeSpecified = true;
		valid = true;
		ptsTime = pts;
	}
	
	public SpliceTime(ByteBuffer bb)
	{
		byte b0 = bb.get();
		timeSpecified = (b0 & 0x80) == 0x80;
		if (timeSpecified)
		{
			// Bit 32 comes from the lowest bit of b0 and the four bytes supply the low 32 bits
			// unsigned; for example b0 0x81 followed by 0x00000010 gives 0x100000010.
			ptsTime = ((long)(b0 & 0x01)) << 32;
			ptsTime |=  bb.getInt() & 0xffffffffL;
		}
	}
}
