package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.util.BufferUtils;

import java.util.Arrays;

/**
 * Growing byte buffer that HDS bootstrap (abst) boxes are written into: bytes are appended at the
 * file pointer, and writeAtomSize goes back to a box start to fill in the box's 32 bit size.
 */
public class SanJoseRandomAccessBuffer
{
	private byte[] buffer = null;
	private int pos = 0;

	public SanJoseRandomAccessBuffer(int capacity)
	{
		// A capacity of zero or less falls back to 64 bytes, so the doubling in ensureCapacity
		// never starts from 0.
		buffer = new byte[capacity > 0 ? capacity : 64];
	}

	private void ensureCapacity(int needed)
	{
		// Grows to double the current size, or to exactly what is needed if that is more. Example:
		// 64 bytes with pos 60 and a 100 byte write grow to 160.
		if (pos + needed > buffer.length)
			buffer = Arrays.copyOf(buffer, Math.max(buffer.length * 2, pos + needed));
	}

	public void write(int value)
	{
		ensureCapacity(1);
		buffer[pos++] = (byte)value;
	}

	public void write(byte[] data)
	{
		write(data, 0, data.length);
	}

	public void write(byte[] data, int offset, int len)
	{
		ensureCapacity(len);
		System.arraycopy(data, offset, buffer, pos, len);
		pos += len;
	}

	public long getFilePointer()
	{
		return pos;
	}

	// the box starting at atomStart ends at the file pointer: write its size into its first 4 bytes
	public void writeAtomSize(long atomStart)
	{
		// The size counts its own 4 bytes. Example: a box started at 10 with the pointer now at 42
		// gets size 32. atomStart must be at least 4 bytes behind the pointer.
		BufferUtils.longToByteArray(pos - atomStart, buffer, (int)atomStart, 4);
	}

	public byte[] toArray()
	{
		return Arrays.copyOf(buffer, pos);
	}

	// nothing to release: the written bytes stay readable through toArray
	public void close()
	{
	}
}
