package com.lanteza.wms.media.opus;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OpusUtilsTest
{
	/**
	 * Each int is cut to its low 8 bits, so 0xF8 fits a byte.
	 */
	private static int samples(int... packet)
	{
		byte[] data = new byte[packet.length];
		for (int i = 0; i < packet.length; i++)
			data[i] = (byte)packet[i];
		OpusFrame frame = new OpusFrame();
		OpusUtils.decodeFrame(frame, data, 0, data.length);
		return frame.getSamplesPerFrame();
	}

	@Test
	public void samplesFollowTocConfigAndFrameCount()
	{
		// Counts are at 48 kHz: 20 ms is 960 samples and 60 ms is 2880.
		assertEquals(960, samples(0xF8));			// CELT FB 20 ms, one frame
		assertEquals(2880, samples(0x18));			// SILK NB 60 ms, one frame
		assertEquals(1920, samples(0x79));			// hybrid FB 20 ms, two equal frames
		// 2.5 ms is 120 samples, and the second byte holds the frame count, 5.
		assertEquals(120 * 5, samples(0x83, 0x05));	// CELT NB 2.5 ms, code 3 with 5 frames
	}
}
