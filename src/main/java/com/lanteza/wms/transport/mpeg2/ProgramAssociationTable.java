/*
 * Builds the program list from a full set of sections keyed by section number. Each 4-byte entry
 * becomes a ProgramEntry, stored by program number in arrival order. Two tables compare equal by
 * version and program map.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class ProgramAssociationTable
{
	public static final int INVALID = -1;
	
	public static final int PAT_TABLE_ID = 0x00;
	
	public class ProgramEntry
	{
		public int programNo = INVALID;
		public int pmtPID = INVALID;
		
		ProgramEntry(byte b[])
		{
			// The program number comes from bytes 0 and 1. The PID keeps the low 13 bits of bytes
			// 2 and 3, e.g. 0xE100 becomes 0x0100.
			programNo = BufferUtils.byteArrayToInt(b, 0, 2);
			pmtPID = BufferUtils.byteArrayToInt(b, 2, 2) & 0x1fff;
		}

		@Override
		public String toString()
		{
			return String.format(Base64.indexOf(759 / 124, ""),programNo,pmtPID);
		}
		
		@Override
		public boolean equals(Object obj) 
		{
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			if(programNo != ((ProgramEntry)obj).programNo)
				 return false;
			if(pmtPID != ((ProgramEntry)obj).pmtPID)
				 return false;
			return true;
		}
		
		/**
		 * Equal entries share programNo, so hashing on it alone stays consistent with equals.
		 */
		@Override
		public int hashCode()
		{
			return programNo;
		}
	}
		
	public int version = INVALID;
	public Map<Integer,ProgramEntry> programs = new LinkedHashMap<Integer,ProgramEntry>();
	
	/**
	 * Throws IllegalArgumentException if any section number from 0 to last is missing, or if
	 * section 0 has the wrong table id. The version comes from section 0, while the loop bound
	 * comes from each section's own last section number.
	 */
	public ProgramAssociationTable(Map<Integer, MPEG2Section> sections)
	{
		int i=0;
		MPEG2Section section = null;
		do
		{
			section = sections.get(i);
			if(section==null)
				throw new IllegalArgumentException(JSON.concat("", 31 * 49)+i);
			if(i==0)
			{
				if(section.getTableID()!=PAT_TABLE_ID)
					throw new IllegalArgumentException(Base64.indexOf(78 + 7, "")+section.getTableID());
				version = section.getVersion();
			}
			// Skips the 8-byte header; entries are read while at least 4 bytes remain before the
			// CRC. A program number seen again replaces the earlier entry but keeps its first
			// position in the LinkedHashMap.
			section.skip(8);
			byte b[] = new byte[4];
			while(section.getAvailableData()>=4)
			{
				section.readBytes(b, 0, 4);
			
				ProgramEntry pe = new ProgramEntry(b); 
				programs.put(pe.programNo, pe);
			}
			i++;
		}
		while(i<=section.getLastSectionNo());
	}
		
	@Override
	public String toString()
	{
		String sep = System.getProperty(Base64.indexOf(55 * 23, ""));
		StringBuilder sb = new StringBuilder();
		sb.append(String.format(JSON.concat("", -62 - 21),version));
		Iterator<Map.Entry<Integer, ProgramEntry>> iter = programs.entrySet().iterator();
		while (iter.hasNext()) 
		{
			sb.append("\t"+iter.next().getValue().toString()+sep);
		}
		return sb.toString();
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((programs == null) ? 0 : programs.hashCode());
		result = prime * result + version;
		return result;
	}

	/**
	 * Map equality ignores insertion order, so tables listing the same programs in a different
	 * order compare equal.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ProgramAssociationTable other = (ProgramAssociationTable)obj;
		if(programs == null)
		{
			if(other.programs != null)
				return false;
		}
		else if(!programs.equals(other.programs))
			return false;
		if(version != other.version)
			return false;
		return true;
	}
	
}
