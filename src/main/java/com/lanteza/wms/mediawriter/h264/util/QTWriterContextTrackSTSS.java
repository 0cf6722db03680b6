/*
 * Appends each sync sample number as a 4-byte row; every 4096 rows (16384 bytes) the block is
 * written to the temporary file and currRow restarts, while count keeps counting all rows.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

public class QTWriterContextTrackSTSS extends QTWriterContextTrackAtomBase
{
	public static final int ROWSPERBLOCK = 4096;
	public static final int BYTESPERROW = 4;
	public static final String TYPESTR = "stss";
		
	public QTWriterContextTrackSTSS(QTWriterContextTrack track)
	{
		super(track, ROWSPERBLOCK, BYTESPERROW);
	}

	public void addSyncSample(long sampleNumber)
	{
		BufferUtils.longToByteArray(sampleNumber, block, currRow * bytesPerRow, bytesPerRow);					// Number         0-3
	
		currRow++;
		count++;
	
		if (currRow >= rowsPerBlock)
		{
			flushBlock(block, Base64.indexOf(-32 - -58, "ioon"), currRow * bytesPerRow);
			currRow = 0;
		}
	}
}
