/*
 * Describes one encrypted video frame: a single IV plus a list of subsamples, each a clear size
 * and an encrypted size, kept in two rows indexed by the order of addSubSample calls. The
 * constructor sets the inherited frame type to 9.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

public class CupertinoEncInfoFrameVideo
	extends CupertinoEncInfoFrameBase
{

	public static final int DEFAULT_MAXFRAMECOUNT = 20;
	
	public static final int INDEX_CLEAR = 0;
	public static final int INDEX_ENCRYPTED = 1;

	private int[][] subSampleSizes = new int[2][DEFAULT_MAXFRAMECOUNT];

	private long iv = 0L;
	private int subSampleCount = 0;
	
	public CupertinoEncInfoFrameVideo()
	{
		this.frameType = 9;
	}

	/**
	 * Grows both rows to count + 1 only once count reaches their length, so the 21st subsample
	 * makes them 21 long.
	 */
	private final void ensureCapacity(int count)
	{
		if (count >= subSampleSizes[0].length)
		{
			int[][] tmp2 = new int[2][count + 1];
			System.arraycopy(subSampleSizes[0], 0, tmp2[0], 0, subSampleSizes[0].length);
			System.arraycopy(subSampleSizes[1], 0, tmp2[1], 0, subSampleSizes[1].length);
			subSampleSizes = tmp2;
		}
	}

	public void setIV(long IV)
	{
		iv = IV;
	}
	
	public long getIV()
	{
		return iv;
	}

	public int getSubSampleCount()
	{
		return subSampleCount;
	}
	
	/**
	 * Appends one subsample; the call order sets each subsample's index.
	 */
	public void addSubSample(int sizeClear, int sizeEncrypted)
	{
		ensureCapacity(this.subSampleCount);
		
		this.subSampleSizes[INDEX_CLEAR][this.subSampleCount] = sizeClear;
		this.subSampleSizes[INDEX_ENCRYPTED][this.subSampleCount] = sizeEncrypted;
		this.subSampleCount++;
	}
	
	public int getSubSampleSizeClear(int index)
	{
		// An index at or past subSampleCount gives 0; a negative index still throws.
		if (index < this.subSampleCount)
			return this.subSampleSizes[INDEX_CLEAR][index];
		else
			return 0;
	}
	
	public int getSubSampleSizeEncrypted(int index)
	{
		if (index < this.subSampleCount)
			return this.subSampleSizes[INDEX_ENCRYPTED][index];
		else
			return 0;
	}

}
