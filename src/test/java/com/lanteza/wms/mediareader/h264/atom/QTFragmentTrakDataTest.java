/*
 * Feeds QTFragmentTrakData two fragment runs the way moof boxes would, then checks the stbl tables
 * that setSampleTables builds from them. Equal durations merge into one time-to-sample row. Chunk
 * offsets come from where the mdat box is found or from an explicit offset, and all-zero
 * composition offsets produce no ctts table.
 */
package com.lanteza.wms.mediareader.h264.atom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class QTFragmentTrakDataTest
{
	private static void addRun(QTFragmentTrakData trakData, int[] sizes, int duration)
	{
		// Each run is one chunk holding all of its samples, and every sample has the same duration
		// and a composition offset of zero.
		trakData.incCurrentSample(sizes.length);
		for (int size : sizes)
		{
			trakData.addTimeToSample(duration);
			trakData.addSampleSize(size);
			trakData.addCTTS(0);
		}
		trakData.addChunk(sizes.length, 0);
	}

	@Test
	public void fragmentRunsBecomeSampleTables()
	{
		QTMediaContainer container = new QTMediaContainer("", 0, 1000, 0);
		QTFragmentTrakData trakData = container.getFragmentTrakData(1);

		// first fragment: a run without data offset, placed when the media data box is found
		QTAtommoof moof = new QTAtommoof(new QTAtom("moof", 0, 200, 8));
		QTFragmentMfhdData mfhd = moof.getFragmentTrakData(1);
		mfhd.startSampleOffset = trakData.getCurrentSample();
		addRun(trakData, new int[]{10, 20, 30}, 1000);
		trakData.addSyncSample(mfhd.startSampleOffset);
		// These mfhd fields tell setMdatFileOffset that the run carries no data offset of its own,
		// so its chunk offset is taken from the mdat position that is passed in, 100 here.
		mfhd.trunSampleOffset += 3;
		mfhd.doFileoffset = true;
		moof.setMdatFileOffset(100, container);

		// second fragment: explicit data offset
		addRun(trakData, new int[]{5}, 1000);
		trakData.addChunkFileOffset(500);

		QTAtomstbl stbl = new QTAtomstbl("stbl", 0, 0, 8);
		trakData.setSampleTables(stbl);

		// Four samples of 1000 collapse into a single time-to-sample row of count 4 and duration
		// 1000.
		assertEquals(1, stbl.getTimeToSample().length());
		assertEquals(4, stbl.getTimeToSample().get(0, 0));
		assertEquals(1000, stbl.getTimeToSample().get(0, 1));
		assertEquals(4, stbl.getSampleSizes().length());
		assertEquals(30, stbl.getSampleSizes().get(2));
		assertEquals(1, stbl.getSyncSamples().get(0));
		// chunks of 3 and 1 samples, sample description 1
		assertEquals(2, stbl.getSampleToChunk().length());
		// The second sample-to-chunk row starts at chunk 2 with one sample per chunk.
		assertEquals(2, stbl.getSampleToChunk().get(1, 0));
		assertEquals(1, stbl.getSampleToChunk().get(1, 1));
		assertEquals(100, stbl.getChunkOffsets().get(0));
		assertEquals(500, stbl.getChunkOffsets().get(1));
		// Because every composition offset added was 0, no ctts table is kept at all.
		assertNull(stbl.getCttsValues());
	}
}
