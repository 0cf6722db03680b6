package com.lanteza.util;

/**
 * A sorted table of fixed-size big-endian entries read as longs (MP4 sync samples, chunk offsets).
 */
public interface IFastLongBuffer
{
	public long get(int pos);

	public int length();

	/**
	 * Index of the entry equal to key, or -(insertion point + 1).
	 */
	public int binarySearch(long key);
}
