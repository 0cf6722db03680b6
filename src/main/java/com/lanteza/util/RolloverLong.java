package com.lanteza.util;

/**
 * Extends a counter that wraps at a fixed bit width (RTP timestamps: 32 bits, MPEG-TS PTS/DTS:
 * 33 bits) to a continuous long. A new value that jumps by more than half the range is taken as
 * a wrap forwards (or backwards, for a late value from before a wrap).
 */
public class RolloverLong
{
	private final long mask;
	private final long range;
	private final long halfRange;
	private long high = 0;
	private long low = 0;
	private boolean valueSet = false;

	public RolloverLong(int bits)
	{
		// For 32 bits this gives range 2^32, mask 0xFFFFFFFF and halfRange 2^31.
		this.range = 1L << bits;
		this.mask = range - 1;
		this.halfRange = range >> 1;
	}

	/**
	 * Takes the next wrapped value (only its low bits count).
	 */
	public void set(long value)
	{
		value &= mask;
		if (valueSet)
		{
			// With 32 bits, going from low 0xFFFFFF00 to 0x10 gives a diff of about -2^32, so high
			// gains 2^32 and get() continues past the wrap.
			long diff = value - low;
			if (diff < -halfRange)
				high += range;
			else if (diff > halfRange)
				high -= range;
		}
		// The first value sets only low; high stays as setAbs or setHighBits left it, or 0.
		low = value;
		valueSet = true;
	}

	/**
	 * Sets the full, unwrapped value.
	 */
	public void setAbs(long value)
	{
		high = value & ~mask;
		low = value & mask;
		valueSet = true;
	}

	/**
	 * Sets the bits above the counter width (the low bits of the argument are ignored).
	 */
	public void setHighBits(long highBits)
	{
		high = highBits & ~mask;
	}

	public long get()
	{
		return high + low;
	}
}
