package com.lanteza.util;

/**
 * A slice of a byte buffer: len bytes starting at offset.
 */
public interface IPacketFragment
{
	public byte[] getBuffer();

	public void setBuffer(byte[] buffer);

	public int getOffset();

	public void setOffset(int offset);

	/**
	 * A list skips slices whose len is 0 or less when it counts or joins them.
	 */
	public int getLen();

	public void setLen(int len);
}
