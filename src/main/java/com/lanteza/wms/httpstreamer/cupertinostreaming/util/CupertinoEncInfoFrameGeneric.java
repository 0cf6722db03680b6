/*
 * Keeps sub-sample sizes in two parallel rows of one int array: clear counts in row INDEX_CLEAR
 * and encrypted counts in row INDEX_ENCRYPTED. subSampleCount marks how many columns are in use.
 * addSubSample grows both rows together before it writes.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

/**
 * Encryption record of one sample-encrypted frame of any type: its IV and the list of its
 * sub-samples, each a clear byte count followed by an encrypted byte count.
 */
public class CupertinoEncInfoFrameGeneric extends CupertinoEncInfoFrameBase
{
	public static final int DEFAULT_MAXSUBSAMPLECOUNT = 20;

	public static final int INDEX_CLEAR = 0;
	public static final int INDEX_ENCRYPTED = 1;

	private int[][] subSampleSizes = new int[2][DEFAULT_MAXSUBSAMPLECOUNT];

	private long iv = 0L;
	private int subSampleCount = 0;

	/**
	 * Grows once count reaches the row length, so the column about to be written always exists.
	 * For example, adding the 21st sub-sample (count 20) replaces both rows with 40-slot copies.
	 */
	private final void ensureCapacity(int count)
	{
		if (count >= subSampleSizes[0].length)
		{
			int[][] tmp = new int[2][count * 2];
			System.arraycopy(subSampleSizes[INDEX_CLEAR], 0, tmp[INDEX_CLEAR], 0, subSampleSizes[INDEX_CLEAR].length);
			System.arraycopy(subSampleSizes[INDEX_ENCRYPTED], 0, tmp[INDEX_ENCRYPTED], 0, subSampleSizes[INDEX_ENCRYPTED].length);
			subSampleSizes = tmp;
		}
	}

	public void setIV(long iv)
	{
		this.iv = iv;
	}

	public long getIV()
	{
		return iv;
	}

	public void addSubSample(int sizeClear, int sizeEncrypted)
	{
		ensureCapacity(subSampleCount);

		subSampleSizes[INDEX_CLEAR][subSampleCount] = sizeClear;
		subSampleSizes[INDEX_ENCRYPTED][subSampleCount] = sizeEncrypted;
		subSampleCount++;
	}

	public int getSubSampleCount()
	{
		return subSampleCount;
	}

	/**
	 * An index at or past subSampleCount returns 0 rather than leftover array contents.
	 */
	public int getSubSampleSizeClear(int index)
	{
		if (index < subSampleCount)
			return subSampleSizes[INDEX_CLEAR][index];
		return 0;
	}

	public int getSubSampleSizeEncrypted(int index)
	{
		if (index < subSampleCount)
			return subSampleSizes[INDEX_ENCRYPTED][index];
		return 0;
	}
}
