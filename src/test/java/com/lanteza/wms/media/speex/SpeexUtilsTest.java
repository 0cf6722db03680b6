/*
 * Checks that Speex frame validation consumes exactly the bits of each frame, and that a packet
 * cut short is rejected. Frames are written as strings of '0' and '1' and packed into bytes, with
 * the first character going into the high bit.
 */
package com.lanteza.wms.media.speex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import com.lanteza.util.BitReaderFast;

public class SpeexUtilsTest
{
	private static final String NB_MODE3 = "0" + "0011" + "0".repeat(160 - 5);	// 8 kbps narrowband frame
	private static final String WB_MODE1 = "1" + "001" + "0".repeat(36 - 4);	// lowest wideband layer

	private static byte[] bytes(String bits)
	{
		// The length rounds up to whole bytes: 160 bits give 20 bytes and 196 give 25, with unused
		// low bits left at 0.
		byte[] data = new byte[(bits.length() + 7) / 8];
		for (int i = 0; i < bits.length(); i++)
			if (bits.charAt(i) == '1')
				data[i / 8] |= 0x80 >> (i % 8);
		return data;
	}

	private static int bitsLeftAfterFrame(String bits)
	{
		byte[] data = bytes(bits);
		BitReaderFast reader = new BitReaderFast(data, 0, data.length);
		assertEquals(SpeexUtils.VALIDFRAMERESULT_GOODFRAME, SpeexUtils.validateFrame(reader));
		// The return value is what is left after one frame: either padding to the byte boundary or
		// the next frame.
		return reader.remaining();
	}

	@Test
	public void frameSkipsItsSubmodeSizes()
	{
		assertEquals(0, bitsLeftAfterFrame(NB_MODE3));
		// The two frames take 160 + 36 = 196 bits, stored in 25 bytes (200 bits), which leaves 4
		// padding bits.
		assertEquals(4, bitsLeftAfterFrame(NB_MODE3 + WB_MODE1));
		assertEquals(6, bitsLeftAfterFrame("0" + "1110" + "0010" + "0011" + "0" + "0000"));	// in-band mode request, then a silent frame
	}

	@Test
	public void packetCutShortIsRejected()
	{
		byte[] packet = bytes(NB_MODE3 + WB_MODE1 + NB_MODE3 + WB_MODE1);
		assertTrue(SpeexUtils.validatePacket(packet, 0, packet.length));
		// 40 bytes is 320 bits, fewer than the 392 bits of the two frame pairs, so validation must
		// fail.
		assertFalse(SpeexUtils.validatePacket(Arrays.copyOf(packet, 40), 0, 40));
	}
}
