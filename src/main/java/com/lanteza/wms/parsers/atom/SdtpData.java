/*
 * Holds a version and raw bytes. toString reads data.length, so data must not be null, and it
 * strips newlines from the byte dump.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;

public class SdtpData
{
	public int version = -1;
	public byte[] data = null;
	
	public SdtpData(int version, byte[] data)
	{
		this.version = version;
		this.data = data;
	}
	
	public String toString()
	{
		String debug = String.format(JSON.concat("", -40 - -46),version,data.length,DebugUtils.formatBytesShort(data).replaceAll("\n", ""));
		return debug;
	}
}
