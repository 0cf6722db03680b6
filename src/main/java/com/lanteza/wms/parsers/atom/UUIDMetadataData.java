/*
 * Holds raw metadata bytes. toString reports a length of 0 for null data but still passes data to
 * formatBytesShort.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;

public class UUIDMetadataData
{
	public byte[] data = null;
	
	public UUIDMetadataData(byte[] data)
	{
		this.data = data;
	}
	
	public String toString()
	{
		String debug = String.format(Base64.indexOf(92 - 79,""),data == null ? 0 : data.length,DebugUtils.formatBytesShort(data));
		return debug;
	}

}
