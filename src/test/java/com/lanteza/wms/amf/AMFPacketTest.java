/*
 * Checks that a packet's payload fills from chunks of bytes, and that its two clone forms either
 * share the byte array or copy it.
 */
package com.lanteza.wms.amf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class AMFPacketTest
{
	@Test
	public void payloadFillsFromChunksAndClonesShareOrCopyIt()
	{
		AMFPacket packet = new AMFPacket(9, 1, 5);
		// A 5-byte packet given 2 bytes still lacks 3, which is the count returned.
		assertEquals(3, packet.addData(new byte[] { 0x17, 0x01, 9 }, 0, 2));
		// more than is missing: only the missing bytes are taken
		assertEquals(0, packet.addData(new byte[] { 0, 0, 0, 0, 7 }, 0, 5));
		assertEquals(0x17, packet.getFirstByte());
		assertEquals(1, packet.getSecondByte());

		// Truncating the clone changes only its own size, because the byte array is the same
		// object.
		AMFPacket shared = packet.clone();
		shared.truncatePacket(2);
		assertEquals(2, shared.getSize());
		assertEquals(5, packet.getSize());
		assertSame(packet.getData(), shared.getData());

		AMFPacket copy = packet.clone(true);
		copy.getData()[0] = 0x27;
		assertEquals(0x17, packet.getFirstByte());
	}
}
