package com.lanteza.util;

/**
 * Reads bit fields most significant bit first (MPEG, H.264/H.265 syntax), including Exp-Golomb
 * codes. Reading past the end throws IndexOutOfBoundsException.
 */
public class BitReader
{
	private final byte[] buffer;
	private final int offset;
	private final int lenBits;
	private int pos = 0;

	public BitReader(byte[] buffer)
	{
		this(buffer, 0, buffer.length);
	}

	/**
	 * The first len bytes of the buffer.
	 */
	public BitReader(byte[] buffer, int len)
	{
		this(buffer, 0, len);
	}

	public BitReader(byte[] buffer, int offset, int len)
	{
		this.buffer = buffer;
		this.offset = offset;
		// The length is kept in bits. The offset is added on every byte access, so bit positions
		// count from the offset.
		this.lenBits = len * 8;
	}

	/**
	 * Bits left to read.
	 */
	public int remaining()
	{
		return lenBits - pos;
	}

	/**
	 * Bits read so far.
	 */
	public int count()
	{
		return pos;
	}

	public int getBit()
	{
		if (pos >= lenBits)
			throw new IndexOutOfBoundsException("BitReader: read past end (" + lenBits + " bits)");
		// Bit 0 of the stream is the top bit of the first byte.
		int bit = (buffer[offset + (pos >> 3)] >> (7 - (pos & 7))) & 1;
		pos++;
		return bit;
	}

	public void skip()
	{
		skip(1);
	}

	public void skip(int numBits)
	{
		if (numBits > remaining())
			throw new IndexOutOfBoundsException("BitReader: skip past end (" + lenBits + " bits)");
		pos += numBits;
	}

	/**
	 * The next numBits bits (up to 32) as an unsigned value.
	 */
	public int getInt(int numBits)
	{
		// Above 31 bits, the int cast keeps only the low 32 bits.
		return (int)getLong(numBits);
	}

	/**
	 * The next numBits bits as a two's complement value of that width.
	 */
	public int getIntSigned(int numBits)
	{
		if (numBits <= 0)
			return 0;
		long value = getLong(numBits);
		// Sign extension: the field's top bit is moved to bit 63 and shifted back arithmetically.
		// The 4 bits 1110 give -2.
		return (int)((value << (64 - numBits)) >> (64 - numBits));
	}

	/**
	 * The next numBits bits (up to 64).
	 */
	public long getLong(int numBits)
	{
		if (numBits > remaining())
			throw new IndexOutOfBoundsException("BitReader: read past end (" + lenBits + " bits)");
		long value = 0;
		for (int i = 0; i < numBits; i++)
			value = (value << 1) | getBit();
		return value;
	}

	/**
	 * Unsigned Exp-Golomb code ue(v).
	 */
	public int readExpGolomb()
	{
		int leadingZeros = 0;
		while (getBit() == 0)
		{
			leadingZeros++;
			// The count of leading zeros is the width of the suffix that follows, so more than 31
			// zeros is rejected before it is read.
			if (leadingZeros > 31)
				throw new IllegalStateException("BitReader: invalid Exp-Golomb code");
		}
		if (leadingZeros == 0)
			return 0;
		// Value = 2^zeros - 1 + suffix. Bits 00101 have 2 zeros and suffix 01, giving 4 - 1 + 1 =
		// 4.
		return (int)((1L << leadingZeros) - 1 + getLong(leadingZeros));
	}

	/**
	 * Signed Exp-Golomb code se(v): 1, -1, 2, -2, ... for codes 1, 2, 3, 4, ...
	 */
	public int readExpGolombSigned()
	{
		// Taken as unsigned before halving. Code 3 gives (3 + 1) / 2 = 2; code 4 is even and gives
		// -2.
		long code = readExpGolomb() & 0xffffffffL;
		long value = (code + 1) / 2;
		return (int)((code & 1) != 0 ? value : -value);
	}
}
