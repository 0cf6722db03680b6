/*
 * Checks that RtpMessage.deserializeRequest parses a version-2 RTP header starting at an offset,
 * reads the SSRC big-endian from header bytes 8 to 11, and returns null when the input is too
 * short or is not version 2.
 */
package com.lanteza.wms.rtp.rtp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class RtpMessageTest
{
	@Test
	public void readsSsrcOfVersion2HeaderAtOffset()
	{
		byte[] data = new byte[20];
		data[4] = (byte)0x80;
		data[5] = 96;
		data[12] = (byte)0xDE;
		data[13] = (byte)0xAD;
		data[14] = (byte)0xBE;
		data[15] = (byte)0xEF;
		assertEquals(0xDEADBEEFL, RtpMessage.deserializeRequest(data, 4, 16).getSsrc());
		// Eleven bytes is one short of the 12-byte fixed RTP header; at offset 0 the first byte is
		// zero, so the version bits read 0, not 2.
		assertNull(RtpMessage.deserializeRequest(data, 4, 11));
		assertNull(RtpMessage.deserializeRequest(data, 0, 20));
	}
}
