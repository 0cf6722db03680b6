/*
 * Feeds RTP sequence numbers to RTPSequence and checks the extended value it keeps. That value is
 * the 16-bit number plus 65536 times a cycle count. The count starts at 1 and rises when the
 * number wraps. Late packets from before a wrap, or from before the first packet, keep the earlier
 * cycle.
 */
package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RTPSequenceTest
{
	/**
	 * Sets only the big-endian sequence at bytes 2-3 of a version 2 header.
	 */
	private static long next(RTPSequence sequence, int seq)
	{
		byte[] packet = new byte[12];
		packet[0] = (byte)0x80;
		packet[2] = (byte)(seq >> 8);
		packet[3] = (byte)seq;
		sequence.handleRTPPacket(null, packet, 0, packet.length);
		return sequence.longValue();
	}

	@Test
	public void countsOnAcrossTheWrap()
	{
		RTPSequence sequence = new RTPSequence();
		assertEquals(65536 + 65534, next(sequence, 65534));
		assertEquals(65536 + 65535, next(sequence, 65535));
		assertEquals(2 * 65536, next(sequence, 0));
		assertEquals(2 * 65536 + 1, next(sequence, 1));
	}

	@Test
	public void latePacketsKeepTheirCycle()
	{
		RTPSequence sequence = new RTPSequence();
		next(sequence, 65535);
		next(sequence, 2);
		// reordered packet from before the wrap
		assertEquals(65536 + 65533, next(sequence, 65533));
		// and one from before the first packet
		RTPSequence first = new RTPSequence();
		next(first, 5);
		assertEquals(65536 + 3, next(first, 3));
		assertEquals(65536 + 6, next(first, 6));
	}
}
