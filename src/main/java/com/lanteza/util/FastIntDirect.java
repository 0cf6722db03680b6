package com.lanteza.util;

/**
 * Int table held in memory (setData).
 */
public class FastIntDirect extends FastTypeBuffer implements IFastIntBuffer
{
	/**
	 * Same getInt call as FastIntBuffer; only the data source differs.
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
