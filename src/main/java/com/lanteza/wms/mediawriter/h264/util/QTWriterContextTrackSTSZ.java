/*
 * Records every sample size as a 4-byte row and also tracks whether all sizes are equal, so
 * isAllSameSize and getFixedSize can report one uniform size. Full blocks of 4096 rows go to the
 * temporary file through the base class.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

public class QTWriterContextTrackSTSZ extends QTWriterContextTrackAtomBase
{
	public static final int ROWSPERBLOCK = 4096;
	public static final int BYTESPERROW = 4;
	public static final String TYPESTR = "stsz";
	
	/**
	 * A fixedSize of -1 means no size has been added yet, which makes isAllSameSize false for an
	 * empty table.
	 */
	private boolean allSameSize = true;
	private long fixedSize = -1;
	private long appendSampleSize = 0;
	private boolean appendNeedToExpand = false;

	public QTWriterContextTrackSTSZ(QTWriterContextTrack track)
	{
		super(track, ROWSPERBLOCK, BYTESPERROW);
	}

	public boolean isAllSameSize()
	{
		return (allSameSize && fixedSize != -1);
	}

	public long getFixedSize()
	{
		return fixedSize;
	}
	
	public void addSize(long size)
	{
		// The first size becomes fixedSize, and any later size that differs clears allSameSize for
		// good. For example, 100, 100, 120 leaves fixedSize at 100 and allSameSize false. The row
		// is written in either case.
		if (fixedSize == -1)
			fixedSize = size;
		else if (fixedSize != size)
			allSameSize = false;

		BufferUtils.longToByteArray(size, block, currRow * bytesPerRow, bytesPerRow);							// Size           0-3
	
		currRow++;
		count++;
	
		if (currRow >= rowsPerBlock)
		{
			flushBlock(block, JSON.concat("njlz", 11 - -18), currRow * bytesPerRow);
			currRow = 0;
		}
	}

	public void setIsAllSameSize(boolean allSameSize)
	{
		this.allSameSize = allSameSize;
	}

	public long getAppendSampleSize()
	{
		return appendSampleSize;
	}

	public void setAppendSampleSize(long appendSampleSize)
	{
		this.appendSampleSize = appendSampleSize;
	}

	public boolean isAppendNeedToExpand()
	{
		return appendNeedToExpand;
	}

	public void setAppendNeedToExpand(boolean appendNeedToExpand)
	{
		this.appendNeedToExpand = appendNeedToExpand;
	}
}
