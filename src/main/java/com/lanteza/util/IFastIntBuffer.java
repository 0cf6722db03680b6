package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;

/**
 * A table of fixed-size entries of big-endian int fields (MP4 sample tables).
 */
public interface IFastIntBuffer
{
	/**
	 * The first field of an entry.
	 */
	public int get(int pos);

	/**
	 * Field fieldOffset of an entry.
	 */
	public int get(int pos, int fieldOffset);

	public int length();

	public int itemsPerChunk();

	/**
	 * Returned as a long because a sum over many int fields can exceed the int range.
	 */
	public long getIntSum();

	/**
	 * [0] the sum of all entries' first fields, [1] the highest sum over window consecutive entries.
	 */
	public long[] getIntSumAndPeak(int window);

	public void setData(byte[] data);

	public void setEntrySize(int entrySize);

	public void setDataSize(int dataSize);

	public void setName(String name);

	public void setBufferSize(int bufferSize);

	public void setRandomAccessReader(IRandomAccessReader randomAccessReader);

	public void setRandomAccessReaderStartPos(long pos);

	public void setTotalSize(int totalSize);

	public void allocateBuffer();
}
