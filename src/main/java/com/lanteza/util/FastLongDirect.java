/*
 * Maps the long-table interface onto methods inherited from FastTypeBuffer; get, binarySearch and
 * generateIndex each pass straight through.
 */
package com.lanteza.util;

/**
 * Long table held in memory (setData).
 */
public class FastLongDirect extends FastTypeBuffer implements IFastLongBuffer
{
	@Override
	public long get(int pos)
	{
		return getLong(pos);
	}

	@Override
	public int binarySearch(long key)
	{
		return binarySearchLong(key);
	}

	public void generateIndex()
	{
		generateLongIndex();
	}
}
