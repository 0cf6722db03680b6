/*
 * Holds a reference to a byte array plus an offset and len that mark the slice. Each setter
 * changes one part on its own and does not check that the slice still fits the array.
 */
package com.lanteza.util;

/**
 * A slice of a byte buffer (the bytes are not copied).
 */
public class PacketFragment implements IPacketFragment
{
	private byte[] buffer = null;
	private int offset = 0;
	private int len = 0;

	public PacketFragment(byte[] buffer)
	{
		// A null buffer gives a fragment of length 0 instead of failing on buffer.length.
		this(buffer, 0, buffer == null ? 0 : buffer.length);
	}

	public PacketFragment(byte[] buffer, int offset, int len)
	{
		this.buffer = buffer;
		this.offset = offset;
		this.len = len;
	}

	@Override
	public byte[] getBuffer()
	{
		return buffer;
	}

	@Override
	public void setBuffer(byte[] buffer)
	{
		this.buffer = buffer;
	}

	@Override
	public int getOffset()
	{
		return offset;
	}

	@Override
	public void setOffset(int offset)
	{
		this.offset = offset;
	}

	@Override
	public int getLen()
	{
		return len;
	}

	@Override
	public void setLen(int len)
	{
		this.len = len;
	}
}
