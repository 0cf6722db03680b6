/*
 * Feeds hand-built RTP headers to RTPReceiverReportHandler and decodes the report block it writes.
 * The block gives the source SSRC, fraction lost since the last report, cumulative loss, extended
 * highest sequence and the last SR value. No block is written before a packet arrives, and a new
 * SSRC starts the counts over.
 */
package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RTPReceiverReportHandlerTest
{
	/**
	 * A 12-byte RTP header: version 2, the 16-bit sequence big-endian at bytes 2-3, the SSRC at
	 * bytes 8-11, all else zero.
	 */
	private static void receive(RTPReceiverReportHandler handler, long ssrc, int seq)
	{
		byte[] packet = new byte[12];
		packet[0] = (byte)0x80;
		packet[2] = (byte)(seq >> 8);
		packet[3] = (byte)seq;
		for (int i = 0; i < 4; i++)
			packet[8 + i] = (byte)(ssrc >> (24 - 8 * i));
		handler.handleRTPPacket(null, null, packet, 0, packet.length);
	}

	/**
	 * Reads len bytes as an unsigned big-endian number.
	 */
	private static long read(byte[] buf, int offset, int len)
	{
		long value = 0;
		for (int i = 0; i < len; i++)
			value = (value << 8) | (buf[offset + i] & 0xff);
		return value;
	}

	@Test
	public void reportBlockCountsLossSinceLastReport()
	{
		RTPReceiverReportHandler handler = new RTPReceiverReportHandler();
		// With no packet received there is nothing to report.
		assertFalse(handler.fillInRTCP(new byte[32], 8, -1));

		// 65534, 65535, 1, 2 cross the wrap and skip 0, so one packet is lost.
		receive(handler, 0x01020304L, 65534);
		receive(handler, 0x01020304L, 65535);
		receive(handler, 0x01020304L, 1);
		receive(handler, 0x01020304L, 2);

		byte[] report = new byte[32];
		assertTrue(handler.fillInRTCP(report, 8, 0x12345678L));
		assertEquals(0x01020304L, read(report, 8, 4));
		// 5 expected, 4 received: fraction 1/5 of 256
		assertEquals(51, read(report, 12, 1));
		assertEquals(1, read(report, 13, 3));
		// One wrap puts cycle count 1 in the upper 16 bits: 65536 + 2.
		assertEquals(65536 + 2, read(report, 16, 4));
		// The value handed to fillInRTCP lands at block offset 16, here 8 + 16 = 24.
		assertEquals(0x12345678L, read(report, 24, 4));

		// nothing lost since: fraction 0, cumulative stays
		receive(handler, 0x01020304L, 3);
		// Passing -1 keeps the earlier value, as the check at offset 24 below confirms.
		assertTrue(handler.fillInRTCP(report, 8, -1));
		assertEquals(0, read(report, 12, 1));
		assertEquals(1, read(report, 13, 3));
		assertEquals(0x12345678L, read(report, 24, 4));
	}

	@Test
	public void newSourceStartsOver()
	{
		RTPReceiverReportHandler handler = new RTPReceiverReportHandler();
		receive(handler, 1, 100);
		receive(handler, 1, 105);
		receive(handler, 2, 7);
		byte[] report = new byte[24];
		assertTrue(handler.fillInRTCP(report, 0, -1));
		// Source 2 replaces source 1, so its block shows no loss and highest sequence 7 with no
		// cycles.
		assertEquals(2, read(report, 0, 4));
		assertEquals(0, read(report, 5, 3));
		assertEquals(7, read(report, 8, 4));
	}
}
