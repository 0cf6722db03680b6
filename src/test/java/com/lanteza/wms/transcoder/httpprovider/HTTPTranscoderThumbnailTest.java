/*
 * Hands a 2x2 frame to a grab result for a given format name and reads the bytes it produces.
 * "png" must yield an image, while a name with no image writer must yield null.
 */
package com.lanteza.wms.transcoder.httpprovider;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.lanteza.wms.transcoder.model.TranscoderNativeVideoFrame;

import org.junit.Test;

public class HTTPTranscoderThumbnailTest
{
	private byte[] grab(String format)
	{
		// GrabResult is an inner class, so it is created through a thumbnail instance.
		HTTPTranscoderThumbnail.GrabResult result = new HTTPTranscoderThumbnail().new GrabResult();
		result.formatStr = format;
		TranscoderNativeVideoFrame frame = new TranscoderNativeVideoFrame();
		frame.width = 2;
		frame.height = 2;
		// 16 bytes cover 2 × 2 pixels at 4 bytes each.
		frame.bytes = new byte[16];
		result.onGrabFrame(frame);
		return result.getBytes();
	}

	@Test
	public void aFormatWithNoImageWriterGivesNoThumbnail()
	{
		assertNotNull(grab("png"));
		assertNull(grab("none"));
	}
}
