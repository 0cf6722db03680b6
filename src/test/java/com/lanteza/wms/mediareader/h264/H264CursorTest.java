/*
 * Checks that H264Cursor walks a video track and an audio track together in presentation-time
 * order, and how it behaves when a track's sample index is set again. Each track is built in
 * memory as a trak, mdia, minf and stbl box chain.
 */
package com.lanteza.wms.mediareader.h264;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTFragmentTrakData;

import org.junit.Test;

public class H264CursorTest
{
	// a track of sampleCount samples of equal duration, one sample per chunk
	private static QTAtomtrak track(long timescale, int sampleCount, int duration)
	{
		// The sample tables are collected in QTFragmentTrakData and turned into an stbl box by
		// setSampleTables. Every sample is 100 bytes in its own chunk at offset i * 100, so the
		// chunk offsets are 0, 100, 200 and so on.
		QTFragmentTrakData samples = new QTFragmentTrakData(1);
		for (int i = 0; i < sampleCount; i++)
		{
			samples.addTimeToSample(duration);
			samples.addSampleSize(100);
			samples.addChunk(1, 1);
			samples.addChunkFileOffset(i * 100);
		}
		QTAtomstbl stbl = new QTAtomstbl("stbl", 0, 0, 8);
		samples.setSampleTables(stbl);

		QTAtomminf minf = new QTAtomminf("minf", 0, 0, 8);
		minf.setStblAtom(stbl);
		QTAtommdia mdia = new QTAtommdia("mdia", 0, 0, 8);
		// The timescale turns durations into time: 3000 / 90000 s is 33.3 ms per video sample, and
		// 1024 / 44100 s is about 23.2 ms per audio sample.
		mdia.setTimescale(timescale);
		mdia.setMinfAtom(minf);
		QTAtomtrak trak = new QTAtomtrak("trak", 0, 0, 8);
		trak.setMdiaAtom(mdia);
		return trak;
	}

	@Test
	public void samplesComeInTimeOrderAcrossTracks()
	{
		// video at 0, 33.3, 66.7 ms; audio at 0, 23.2, 46.4, 69.7 ms
		H264Cursor cursor = new H264Cursor(track(90000, 3, 3000), track(44100, 4, 1024), null);

		int[] types = new int[7];
		for (int i = 0; i < types.length; i++)
		{
			types[i] = cursor.getCurrentType();
			cursor.moveNextSample();
		}
		// 9 is the FLV video tag type and 8 the audio type. At the shared start time of 0 ms the
		// video sample comes first, and after that the tracks interleave by time.
		assertArrayEquals(new int[]{9, 8, 8, 9, 8, 9, 8}, types);
		assertTrue(cursor.isAtEnd());

		// a track past its end stays there when its position is set back
		cursor.setVideoSample(cursor.getVideoSample());
		assertTrue(cursor.isAtEnd());
		// Sample indexes count from 0, so audio sample 2 starts at 2 * 1024 / 44100 s = 46.4 ms,
		// which is read back as 46 whole milliseconds.
		cursor.setAudioSample(2);
		assertEquals(8, cursor.getCurrentType());
		assertEquals(46, cursor.getTimeMillis());
	}
}
