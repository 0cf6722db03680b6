/*
 * Collects per-frame audio encryption data: for each added frame, an IV plus the clear and
 * encrypted byte counts, kept in parallel arrays indexed by the order of addFrame calls. The
 * constructor sets the inherited frame type to 8.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

public class CupertinoEncInfoFrameAudio
	extends CupertinoEncInfoFrameBase
{
	public static final int DEFAULT_MAXFRAMECOUNT = 20;
	
	public static final int INDEX_CLEAR = 0;
	public static final int INDEX_ENCRYPTED = 1;
	
	private int frameCount = 0;
	private long frameIVs[] = new long[DEFAULT_MAXFRAMECOUNT];
	/**
	 * Row INDEX_CLEAR holds clear sizes and row INDEX_ENCRYPTED holds encrypted sizes, both
	 * indexed like frameIVs.
	 */
	private int[][] frameSizes = new int[2][DEFAULT_MAXFRAMECOUNT];
	
	public CupertinoEncInfoFrameAudio()
	{
		frameType = 8;
	}

	/**
	 * Grows only when count has reached the length, and then to count + 1: adding the 21st frame
	 * (count 20) makes every array 21 long, and each later add grows them by one more.
	 */
	private final void ensureCapacity(int count)
	{
		if (count >= frameIVs.length)
		{
			long tmp[] = new long[count + 1];
			int[][] tmp2 = new int[2][count + 1];
			System.arraycopy(frameIVs, 0, tmp, 0, frameIVs.length);
			System.arraycopy(frameSizes[0], 0, tmp2[0], 0, frameSizes[0].length);
			System.arraycopy(frameSizes[1], 0, tmp2[1], 0, frameSizes[1].length);
			frameIVs = tmp;
			frameSizes = tmp2;
		}
	}

	public void addFrame(long iv, int sizeClear, int sizeEncrypted)
	{
		// Must run before the writes below, which store at index frameCount.
		ensureCapacity(this.frameCount);
		
		this.frameIVs[this.frameCount] = iv;
		this.frameSizes[INDEX_CLEAR][this.frameCount] = sizeClear;
		this.frameSizes[INDEX_ENCRYPTED][this.frameCount] = sizeEncrypted;
		frameCount++;
	}

	public int getFrameCount()
	{
		return this.frameCount;
	}

	public long getIV(int index)
	{
		// Indexes at or past frameCount give 0 rather than an exception; a negative index still
		// throws.
		if (index < this.frameCount)
			return this.frameIVs[index];
		else
			return 0L;
	}

	public int getSizeClear(int index)
	{
		if (index < this.frameCount)
			return this.frameSizes[INDEX_CLEAR][index];
		else
			return 0;
	}
	
	public int getSizeEncrypted(int index)
	{
		if (index < this.frameCount)
			return this.frameSizes[INDEX_ENCRYPTED][index];
		else
			return 0;
	}
}
