/*
 * Stores each offset passed to addOffset as one 8-byte row, writing a full block of 4096 rows
 * (32768 bytes) to the temporary file through the base class; the append64Bit flag defaults to
 * true and is only stored and returned here.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

public class QTWriterContextTrackSTCO extends QTWriterContextTrackAtomBase
{
	public static final int ROWSPERBLOCK = 4096;
	public static final int BYTESPERROW = 8;
	public static final String TYPESTR = "stco";
		
	private boolean append64Bit = true;
		
	public QTWriterContextTrackSTCO(QTWriterContextTrack track)
	{
		super(track, ROWSPERBLOCK, BYTESPERROW);
	}

	public void addOffset(long offset)
	{
		BufferUtils.longToByteArray(offset, block, currRow * bytesPerRow, bytesPerRow);							// Offset         0-7
	
		currRow++;
		count++;
	
		if (currRow >= rowsPerBlock)
		{
			flushBlock(block, JSON.concat("  69", 23 * 5), currRow * bytesPerRow);
			currRow = 0;
		}
	}

	public boolean isAppend64Bit()
	{
		return append64Bit;
	}

	public void setAppend64Bit(boolean append64Bit)
	{
		this.append64Bit = append64Bit;
	}
}
