/*
 * Checks that getSize adds the IV length and, when subsamples exist, a 16-bit count plus six bytes
 * for each subsample.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MPEGDashSampleAuxiliaryDataTest
{
	@Test
	public void sizeIsIvPlusSubsampleTable()
	{
		MPEGDashSampleAuxiliaryData audio = new MPEGDashSampleAuxiliaryData();
		audio.iv = new byte[8];
		assertEquals(8, audio.getSize());

		MPEGDashSampleAuxiliaryData video = new MPEGDashSampleAuxiliaryData();
		video.iv = new byte[16];
		// MPEGDashSubSample is an inner class, so each one is made through its owning instance.
		video.subSamples.add(video.new MPEGDashSubSample());
		video.subSamples.add(video.new MPEGDashSubSample());
		// IV, 16 bit count, then 2 + 4 bytes per subsample
		assertEquals(16 + 2 + 12, video.getSize());
	}
}
