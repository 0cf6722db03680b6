package com.lanteza.util;

/**
 * Long table read in chunks from a random access reader (setRandomAccessReader, allocateBuffer, generateIndex).
 */
public class FastLongBuffer extends FastTypeBuffer implements IFastLongBuffer
{
	@Override
	public long get(int pos)
	{
		return getLong(pos);
	}

	/**
	 * Call generateIndex first so binarySearch can find and load the chunk holding the key.
	 */
	@Override
	public int binarySearch(long key)
	{
		return binarySearchLong(key);
	}

	/**
	 * Builds the index of chunk boundaries binarySearch uses to load the right chunk.
	 */
	public void generateIndex()
	{
		generateLongIndex();
	}
}
