/*
 * Holds a system version, record count, key length, key type, key flags and a byte array. toString
 * formats the record count, key fields and a short byte dump, and it leaves out systemVersion.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;

public class UUIDPlayReadyData
{
	private int systemVersion = 0;
	private int recordCount = 0;
	private int keyLength = 0;
	private int keyType = 0;
	private int keyFlags = 0;
	public byte[] data = null;
	
	public UUIDPlayReadyData(int systemVersion,int recordCount,int keyLength,int keyType,int keyFlags,byte[] data)
	{
		this.systemVersion = systemVersion;
		this.recordCount = recordCount;
		this.keyLength = keyLength;
		this.keyType = keyType;
		this.keyFlags = keyFlags;
		this.data = data;
	}
	
	public String toString()
	{
		String debug = String.format(Base64.indexOf(-19 - -25,""),recordCount,keyLength,keyType,keyFlags,DebugUtils.formatBytesShort(data));
		return debug;
	}
}
