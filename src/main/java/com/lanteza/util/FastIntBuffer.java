package com.lanteza.util;

/**
 * Int table read in chunks from a random access reader (setRandomAccessReader, allocateBuffer).
 */
public class FastIntBuffer extends FastTypeBuffer implements IFastIntBuffer
{
	/**
	 * Reads go through the inherited getInt, the same call FastIntDirect makes.
	 */
	@Override
	public int get(int pos)
	{
		return getInt(pos);
	}

	@Override
	public int get(int pos, int fieldOffset)
	{
		return getInt(pos, fieldOffset);
	}
}
