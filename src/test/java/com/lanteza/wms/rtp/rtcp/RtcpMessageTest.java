/*
 * Checks RtcpMessage on hand-built 12-byte packets. isRtcpMessage tells RTCP from RTP by version
 * and packet type. deserializeRequest takes the media SSRC from the second word when it holds a
 * report block or feedback target, and from the first otherwise.
 */
package com.lanteza.wms.rtp.rtcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RtcpMessageTest
{
	/**
	 * Length field 2 means three 32-bit words, the 12 bytes built; the first byte carries version
	 * and count, then two SSRC words sit at offsets 4 and 8.
	 */
	private static byte[] packet(int first, int packetType, long ssrc1, long ssrc2)
	{
		byte[] data = new byte[12];
		data[0] = (byte)first;
		data[1] = (byte)packetType;
		data[3] = 2;
		for (int i = 0; i < 4; i++)
		{
			data[4 + i] = (byte)(ssrc1 >> (24 - 8 * i));
			data[8 + i] = (byte)(ssrc2 >> (24 - 8 * i));
		}
		return data;
	}

	@Test
	public void packetTypeTellsRtcpFromRtp()
	{
		assertTrue(RtcpMessage.isRtcpMessage(packet(0x80, 200, 1, 2), 0, 12));
		assertTrue(RtcpMessage.isRtcpMessage(packet(0x81, 206, 1, 2), 0, 12));
		// RTP payload type 96 with and without the marker bit
		assertFalse(RtcpMessage.isRtcpMessage(packet(0x80, 96, 1, 2), 0, 12));
		// 224 falls outside the types accepted as RTCP.
		assertFalse(RtcpMessage.isRtcpMessage(packet(0x80, 0xE0, 1, 2), 0, 12));
		// First byte 0x40 is version 1, so type 200 alone is not enough.
		assertFalse(RtcpMessage.isRtcpMessage(packet(0x40, 200, 1, 2), 0, 12));
	}

	@Test
	public void mediaSsrcDependsOnPacketType()
	{
		// Sender report: the sender's SSRC, read unsigned so 0xF0000001 stays positive as a long.
		assertEquals(0xF0000001L, RtcpMessage.deserializeRequest(packet(0x80, 200, 0xF0000001L, 7), 0).getMediaSsrc());
		// receiver report: the first report block's source, or the sender if there is none
		assertEquals(7, RtcpMessage.deserializeRequest(packet(0x81, 201, 0xF0000001L, 7), 0).getMediaSsrc());
		// Count 0 means no report block, so the sender SSRC is used.
		assertEquals(0xF0000001L, RtcpMessage.deserializeRequest(packet(0x80, 201, 0xF0000001L, 7), 0).getMediaSsrc());
		// feedback: the media source
		assertEquals(7, RtcpMessage.deserializeRequest(packet(0x81, 206, 0xF0000001L, 7), 0).getMediaSsrc());
		// Version 0 gives no message at all.
		assertNull(RtcpMessage.deserializeRequest(packet(0x00, 200, 1, 2), 0));
	}
}
