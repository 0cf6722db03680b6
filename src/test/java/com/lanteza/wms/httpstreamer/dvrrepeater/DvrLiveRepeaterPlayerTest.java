/*
 * Checks the bytes packetOutput writes when a timecode does not fit in 24 bits.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanteza.wms.amf.AMFObj;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class DvrLiveRepeaterPlayerTest
{
	@Test
	public void timecodePast24BitsIsSentAsExtendedTimecode()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] header = {1, 2};
		byte[] data = {3, 4, 5};

		int written = new DvrLiveRepeaterPlayer().packetOutput(out, header, 0, header.length, data, 0, data.length, 0x1234567L, 9, new AMFObj(5), new byte[16], 128);

		// 0x1234567 is above 0xffffff, so the 24-bit timecode field holds ff ff ff. The full value
		// follows as 01 23 45 67, after the body length 5 (2 header plus 3 data bytes) and the
		// type 9.
		byte[] expected = {5, (byte) 0xff, (byte) 0xff, (byte) 0xff, 0, 0, 5, 9, 1, 0, 0, 0, 0x01, 0x23, 0x45, 0x67, 1, 2, 3, 4, 5};
		assertArrayEquals(expected, out.toByteArray());
		assertEquals(expected.length, written);
	}
}
