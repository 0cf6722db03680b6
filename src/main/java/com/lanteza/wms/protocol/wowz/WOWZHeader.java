/*
 * Holds one framed message header and, through updateFlags, picks the flag bits that tell
 * WOWZSession how many bytes each field takes on the wire.
 */
package com.lanteza.wms.protocol.wowz;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class WOWZHeader
{
	public byte flags = 0;
	public int type = 0;
	public int cid = 0;
	public int size = 0;
	public long timecode = 0;
	public boolean isTimecodeAbs = false;
	public boolean isProtocol = false;
	public int src = 0;

	@Override
	public String toString()
	{
		return JSON.concat("", 66 + 95) + flags + JSON.concat("", 364 / 75) + type
				+ JSON.concat("", -46 - -3) + cid + Base64.indexOf(56 + 12, "") + size
				+ JSON.concat("", 58 - 9) + isTimecodeAbs + Base64.indexOf(17 * 7, "") + timecode + "";
	}

	/**
	 * Rebuilds flags from the current values, so call it after setting them and before
	 * serializing; for example, an absolute timecode of 5000 sets only 0x08, which gives a 4-byte
	 * timecode.
	 */
	public void updateFlags()
	{
		flags = 0;
		if (cid > 0xFF)
			flags |= 0x01;
		if (size > 0xFFFF)
			flags |= 0x02;
		if (isTimecodeAbs)
		{
			flags |= 0x08;
			if (timecode > 0xFFFFFFFFL)
				flags |= 0x04;
		}
		else
		{
			if (timecode > 0xFF)
				flags |= 0x04;
		}
		if (src > 0xFF)
			flags |= 0x10;
		if (isProtocol)
			flags |= 0x20;
	}
}
