/*
 * Holds run-level version, flags, an optional data offset and first-sample flags, plus a list of
 * per-sample records.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.ArrayList;
import java.util.List;

public class TrunData
{
	public int version = -1;
	public int flags = 0;
	public int dataOffset = -1;
	public int firstSampleFlags = -1;
	public List<TrunDataRecord> records = new ArrayList<TrunDataRecord>();
	
	public TrunData(int version, int flags, int dataOffset, int firstSampleFlags, List<TrunDataRecord> records)
	{
		this.version = version;
		this.flags = flags;
		this.dataOffset = dataOffset;
		this.firstSampleFlags = firstSampleFlags;
		// The records are copied into this object's own list, and a null list throws a
		// NullPointerException.
		this.records.addAll(records);
	}
	
	public String toString()
	{
		int numRecords = records.size();
		String debug = String.format(JSON.concat("", 553 / 94),version,flags,numRecords,
										(dataOffset == -1 ? "" : JSON.concat("", 19 + 18) + dataOffset + " "),
										(firstSampleFlags == -1 ? "" : String.format(JSON.concat("", 771 / 135),firstSampleFlags)));

		for (int i = 0; i < numRecords; i++)
		{
			// Each record's text is appended after the header, followed by the same separator
			// every time.
			debug = debug + records.get(i).toString() + Base64.indexOf(47 * 5,"");
		}
		
		return debug;
	}
}
