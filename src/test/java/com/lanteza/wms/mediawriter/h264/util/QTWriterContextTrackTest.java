/*
 * Writes packets of a video track and a data track, interleaved, to a temporary file through
 * QTWriterContext. It then checks the chunk offset (stco), sample-to-chunk (stsc), time-to-sample
 * (stts) and sync sample (stss) tables each track builds. The packets land in the file in call
 * order, and the tables are read only after ctx.flush.
 */
package com.lanteza.wms.mediawriter.h264.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanteza.util.BufferUtils;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Test;

public class QTWriterContextTrackTest
{
	/**
	 * Splits a table block into values of fieldSize bytes each: 8 for stco offsets and 4 for the
	 * other tables.
	 */
	private static long[] rows(byte[] block, int fieldSize)
	{
		long[] values = new long[block.length / fieldSize];
		for (int i = 0; i < values.length; i++)
			values[i] = BufferUtils.byteArrayToLong(block, i * fieldSize, fieldSize);
		return values;
	}

	@Test
	public void interleavedTracksGetChunksAndSampleTables() throws Exception
	{
		File file = File.createTempFile("qtwriter", ".mp4");
		file.deleteOnExit();
		RandomAccessFile out = new RandomAccessFile(file, "rw");
		try
		{
			QTWriterContext ctx = new QTWriterContext();
			QTWriterContextTrack video = ctx.getVideoTrack();
			QTWriterContextTrack data = ctx.getDataTrack();

			video.addPacket(out, new byte[10], 0, 10, true, 0, 0);
			video.addPacket(out, new byte[20], 0, 20, false, 3000, 0);
			// The data packet lands at 10 + 20 = 30, in between video packets, so the next video
			// sample at 30 + 5 = 35 opens a second video chunk.
			data.addPacket(out, new byte[5], 0, 5, false, 0);
			video.addPacket(out, new byte[7], 0, 7, false, 6000);
			// Sets the end time of the last sample, giving it a duration of 9000 - 6000 = 3000.
			video.setLastSTTSAdded(9000);
			ctx.flush(out);

			// two video chunks: samples 1-2 at 0, sample 3 after the data sample at 35
			assertArrayEquals(new long[]{0, 35}, rows(video.getSTCO().getBlock(0), 8));
			// Each stsc row is first chunk, samples per chunk and sample description: chunk 1
			// holds 2 samples and chunk 2 holds 1.
			assertArrayEquals(new long[]{1, 2, 1, 2, 1, 1}, rows(video.getSTSC().getBlock(0), 4));
			assertArrayEquals(new long[]{30}, rows(data.getSTCO().getBlock(0), 8));
			// three samples of 3000, the last one ending at the timecode set
			assertArrayEquals(new long[]{3, 3000}, rows(video.getSTTS().getBlock(0), 4));
			// Only sample 1, the one added with the sync flag true, is a sync sample.
			assertArrayEquals(new long[]{1}, rows(video.getSTSS().getBlock(0), 4));
			assertEquals(9000, video.getDuration());
			// The 9000 in track units, converted to ctx.getTimescale(), gives 100.
			assertEquals(100, video.getDuration(ctx.getTimescale()));
			// After the two tracks that received packets, the next track id is 3.
			assertEquals(3, ctx.getNextTrackId());
		}
		finally
		{
			out.close();
		}
	}
}
