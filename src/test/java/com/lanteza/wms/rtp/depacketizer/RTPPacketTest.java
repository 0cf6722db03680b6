/*
 * Checks that toArray on a packet with one fragment copies only that fragment's length, 4 bytes
 * here, and not its whole 6-byte buffer.
 */
package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.assertArrayEquals;

import com.lanteza.util.PacketFragment;

import org.junit.Test;

public class RTPPacketTest
{
	@Test
	public void toArrayOfOneFragmentKeepsItsLength()
	{
		RTPPacket packet = new RTPPacket();
		packet.addFragment(new PacketFragment(new byte[] {1, 2, 3, 4, 9, 9}, 0, 4));
		assertArrayEquals(new byte[] {1, 2, 3, 4}, packet.toArray());
	}
}
