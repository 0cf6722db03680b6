package com.lanteza.util;

/**
 * Bit reader over part of a byte array. getInt/getLong read most significant bit first;
 * getIntLE reads least significant bit first (Vorbis packing: bits are taken from each byte's
 * low end and the first bit read is the value's lowest bit). The peek methods read without
 * moving on. Reading past the end throws IndexOutOfBoundsException.
 */
public class BitReaderFast implements IBitReader
{
	private final byte[] buffer;
	private final int offset;
	private final int lenBits;
	private int pos = 0;

	public BitReaderFast(byte[] buffer, int offset, int len)
	{
		this.buffer = buffer;
		this.offset = offset;
		this.lenBits = len * 8;
	}

	@Override
	public int remaining()
	{
		return lenBits - pos;
	}

	@Override
	public void skip(int numBits)
	{
		checkAvailable(numBits);
		pos += numBits;
	}

	@Override
	public int getInt(int numBits)
	{
		// The check runs in peek, so a read that throws leaves the position where it was.
		int value = peekInt(numBits);
		pos += numBits;
		return value;
	}

	@Override
	public int peekInt(int numBits)
	{
		return (int)peekLong(numBits);
	}

	@Override
	public int getIntLE(int numBits)
	{
		int value = peekIntLE(numBits);
		pos += numBits;
		return value;
	}

	@Override
	public int peekIntLE(int numBits)
	{
		checkAvailable(numBits);
		long value = 0;
		int p = pos;
		int done = 0;
		while (done < numBits)
		{
			int bitInByte = p & 7;
			int take = Math.min(8 - bitInByte, numBits - done);
			// Takes bits from the low end of the current byte upward, and each chunk lands above
			// the bits already read. Byte 0xB4 read as 3 then 5 bits gives 4 then 22.
			int bits = ((buffer[offset + (p >> 3)] & 0xff) >> bitInByte) & ((1 << take) - 1);
			value |= ((long)bits) << done;
			done += take;
			p += take;
		}
		// Above 31 bits, the int cast drops the high bits.
		return (int)value;
	}

	@Override
	public long getLong(int numBits)
	{
		long value = peekLong(numBits);
		pos += numBits;
		return value;
	}

	@Override
	public long peekLong(int numBits)
	{
		checkAvailable(numBits);
		long value = 0;
		int p = pos;
		int done = 0;
		while (done < numBits)
		{
			int bitInByte = p & 7;
			int take = Math.min(8 - bitInByte, numBits - done);
			// Takes bits from the high end downward and shifts earlier chunks left, so a field
			// spanning bytes comes out whole. Byte 0xB4 read as 3 then 5 bits gives 5 then 20.
			int bits = ((buffer[offset + (p >> 3)] & 0xff) >> (8 - bitInByte - take)) & ((1 << take) - 1);
			value = (value << take) | bits;
			done += take;
			p += take;
		}
		return value;
	}

	private void checkAvailable(int numBits)
	{
		if (numBits > lenBits - pos)
			throw new IndexOutOfBoundsException("BitReaderFast: read past end (" + lenBits + " bits)");
	}
}
