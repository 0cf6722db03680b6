/*
 * Checks two static helpers of TranscoderStreamUtils. A stream whose one destination video uses
 * the H265_XLNXMPSOC implementation counts as needing a U30 until setU30Fallbacks puts the default
 * implementation in its place. The second test shows which value calculateFrameSizeRound returns.
 */
package com.lanteza.wms.transcoder.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.lanteza.wms.transcoder.model.TranscoderStream;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationVideo;

public class TranscoderStreamUtilsTest
{
	@Test
	public void u30EncodeFallsBackToDefaultWhenNoCardIsAvailable()
	{
		TranscoderStream stream = new TranscoderStream();
		TranscoderStreamDestination destination = new TranscoderStreamDestination();
		destination.setName("720p");
		stream.putDestination("720p", destination);
		// The video is added after the destination is put into the stream, and the assertions read
		// this same object. So setU30Fallbacks, which is given only the stream, changes the
		// instance the stream holds.
		TranscoderStreamDestinationVideo video = destination.addVideo();
		video.setImplementation(TranscoderStream.ENCODING_VIDEO_IMPLEMENTATION_H265_XLNXMPSOC);

		assertTrue(TranscoderStreamUtils.isU30Needed(stream));
		TranscoderStreamUtils.setU30Fallbacks(stream);

		assertEquals(TranscoderStream.ENCODING_VIDEO_IMPLEMENTATION_DEFAULT, video.getImplementation());
		assertFalse(TranscoderStreamUtils.isU30Needed(stream));
	}

	@Test
	public void frameSizeRoundIsTheCodecRoundingOrTheLargerMinimum()
	{
		// With both later arguments zero, the result follows from the first argument alone: 9
		// gives 4 and 7 gives 2. A third argument of 16 is larger than that 2, so 16 is returned.
		assertEquals(4, TranscoderStreamUtils.calculateFrameSizeRound(9, 0, 0));
		assertEquals(2, TranscoderStreamUtils.calculateFrameSizeRound(7, 0, 0));
		assertEquals(16, TranscoderStreamUtils.calculateFrameSizeRound(7, 0, 16));
	}
}
