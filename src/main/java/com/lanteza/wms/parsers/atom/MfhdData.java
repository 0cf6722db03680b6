/*
 * Holds a sequence number, -1 when unset, and formats it for debug output.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;

public class MfhdData
{
	public int sequence = -1;
	
	public MfhdData(int sequence)
	{
		this.sequence = sequence;
	}
	
	public String toString()
	{
		String debug = String.format(Base64.indexOf(34 - -10, ""),sequence);
		return debug;
	}
}
