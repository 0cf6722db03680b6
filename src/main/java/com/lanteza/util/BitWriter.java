package com.lanteza.util;

/**
 * Writes bit fields most significant bit first into a byte array (the bits written are set or
 * cleared, others are left as they are).
 */
public class BitWriter
{
	private final byte[] buffer;
	private int pos = 0;

	public BitWriter(byte[] buffer)
	{
		this.buffer = buffer;
	}

	/**
	 * Writes the lowest numBits bits of value.
	 */
	public void putInt(int numBits, int value)
	{
		// There is no bounds check. Writing past the array end throws
		// ArrayIndexOutOfBoundsException part way through, and the bits before that point stay
		// written.
		for (int i = numBits - 1; i >= 0; i--)
		{
			int index = pos >> 3;
			int mask = 0x80 >> (pos & 7);
			if (((value >>> i) & 1) != 0)
				buffer[index] |= mask;
			else
				buffer[index] &= ~mask;
			pos++;
		}
	}
}
