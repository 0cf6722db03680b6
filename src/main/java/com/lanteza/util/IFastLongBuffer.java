package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;

/**
 * A sorted table of fixed-size big-endian entries read as longs (MP4 sync samples, chunk offsets).
 */
public interface IFastLongBuffer
{
	/**
	 * The entries must stay in ascending order, or binarySearch cannot find them.
	 */
	public long get(int pos);

	public int length();

	/**
	 * Index of the entry equal to key, or -(insertion point + 1).
	 */
	public int binarySearch(long key);

	public void setData(byte[] data);

	public void setEntrySize(int entrySize);

	public void setDataSize(int dataSize);

	public void generateIndex();

	public void setName(String name);

	public void setBufferSize(int bufferSize);

	public void setRandomAccessReader(IRandomAccessReader randomAccessReader);

	public void setRandomAccessReaderStartPos(long pos);

	public void setTotalSize(int totalSize);

	public void allocateBuffer();
}
