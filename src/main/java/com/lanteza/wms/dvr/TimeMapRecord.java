/*
 * Holds one anchor point that links DVR time, packet time and UTC time, plus an optional name, and
 * reads and writes it in a fixed binary layout.
 */
package com.lanteza.wms.dvr;

public class TimeMapRecord
{
	public long dvrTime = 0;
	public long packetTimecode = 0;
	/**
	 * Private with no setter, so only deserialize sets it, yet serialize writes it and equals
	 * compares it.
	 */
	private long extraTimecode = 0;
	public long utcTimecode = 0;						// absolute (wallclock) timecode
	public String name = null;

	public TimeMapRecord()
	{
	}

	public TimeMapRecord(long dvrTime, long packetTimecode, long utcTimecode)
	{
		this.dvrTime = dvrTime;
		this.packetTimecode = packetTimecode;
		this.utcTimecode = utcTimecode;
	}

	public TimeMapRecord(long dvrTime, long packetTimecode, long utcTimecode, String name)
	{
		this(dvrTime, packetTimecode, utcTimecode);
		this.name = name;
	}

	/**
	 * Compares the four timecodes only, not the name.
	 */
	public boolean equals(Object obj)
	{
		TimeMapRecord tmr = (TimeMapRecord) obj;
		return (dvrTime == tmr.dvrTime && packetTimecode == tmr.packetTimecode && extraTimecode == tmr.extraTimecode && utcTimecode == tmr.utcTimecode);
	}

	public int hashCode()
	{
		int hash = super.hashCode();
		hash = 31 * hash + (int) dvrTime;
		hash = 31 * hash + (int) packetTimecode;
		hash = 31 * hash + (int) extraTimecode;
		hash = 31 * hash + (int) utcTimecode;
		hash = 31 * hash + (name == null ? 0 : name.hashCode());
		return hash;
	}

	public long getDvrTime()
	{
		return dvrTime;
	}

	public long getPacketTimecode()
	{
		return packetTimecode;
	}

	public long getUtcTimecode()
	{
		return utcTimecode;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * The 37 bytes are 1 version byte, four 8-byte timecodes and a 4-byte name length; the name
	 * follows them.
	 */
	public int getSerializeSize()
	{
		int len = 37;
		len += (name != null ? name.length() : 0);
		return len;
	}

	/**
	 * Writes version byte 1, the four timecodes, the name length and the name bytes from ofs
	 * onward, and returns the offset just past the record; the buffer needs getSerializeSize()
	 * bytes free from ofs.
	 */
	public int serialize(byte[] buffer, int ofs)
	{
		buffer[ofs++] = (byte) 0x01;

		com.lanteza.util.BufferUtils.longToByteArray(dvrTime, buffer, ofs, 8);
		ofs += 8;

		com.lanteza.util.BufferUtils.longToByteArray(packetTimecode, buffer, ofs, 8);
		ofs += 8;

		com.lanteza.util.BufferUtils.longToByteArray(extraTimecode, buffer, ofs, 8);
		ofs += 8;

		com.lanteza.util.BufferUtils.longToByteArray(utcTimecode, buffer, ofs, 8);
		ofs += 8;

		int strlen = (name != null ? name.length() : 0);
		
		com.lanteza.util.BufferUtils.intToByteArray(strlen, buffer, ofs, 4);
		ofs += 4;

		if (name != null)
		{
			System.arraycopy(name.getBytes(), 0, buffer, ofs, strlen);
			ofs += strlen;
		}

		return ofs;
	}

	/**
	 * Reads the layout that serialize writes and returns the offset just past it; when the stored
	 * length is zero, name keeps its previous value.
	 */
	public int deserialize(byte[] buffer, int ofs, int len)
	{
		int ver = buffer[ofs++];

		dvrTime = com.lanteza.util.BufferUtils.byteArrayToLong(buffer, ofs, 8);
		ofs += 8;

		packetTimecode = com.lanteza.util.BufferUtils.byteArrayToLong(buffer, ofs, 8);
		ofs += 8;

		extraTimecode = com.lanteza.util.BufferUtils.byteArrayToLong(buffer, ofs, 8);
		ofs += 8;

		utcTimecode = com.lanteza.util.BufferUtils.byteArrayToLong(buffer, ofs, 8);
		ofs += 8;

		int strlen = com.lanteza.util.BufferUtils.byteArrayToInt(buffer, ofs, 4);
		ofs += 4;

		if (strlen > 0)
		{
			byte b[] = new byte[strlen];
			System.arraycopy(buffer, ofs, b, 0, strlen);
			name = new String(b);
			ofs += strlen;
		}

		return ofs;
	}

	public String toString()
	{
		return String.format(com.lanteza.util.JSON.concat("", 15 * 29), dvrTime, utcTimecode, packetTimecode);
	}
}
