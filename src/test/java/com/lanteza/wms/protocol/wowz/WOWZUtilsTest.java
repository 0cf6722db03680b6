/*
 * Checks how WOWZUtils reads a version from a packet of one byte plus 1536 whose bytes after the
 * offset start with "WOWZ".
 */
package com.lanteza.wms.protocol.wowz;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WOWZUtilsTest
{
	@Test
	public void stampedPacketGivesItsVersion()
	{
		byte[] data = new byte[1 + 1536];
		data[0] = 3;
		data[1] = 'W';
		data[2] = 'O';
		data[3] = 'W';
		data[4] = 'Z';
		// The version value 2 is placed at byte 8, which is the offset 1 plus 7.
		data[8] = 2;
		assertEquals(2, WOWZUtils.getWOWZClientVersion(data, 1));
		assertEquals(2, WOWZUtils.getWOWZServerVersion(data, 1));
	}

	@Test
	public void plainOrShortPacketIsNotStamped()
	{
		byte[] data = new byte[1 + 1536];
		data[5] = 1;
		assertEquals(0, WOWZUtils.getWOWZClientVersion(data, 1));
		// Without the stamp, or with the stamp in a packet only 6 bytes long, both calls return 0.
		assertEquals(0, WOWZUtils.getWOWZServerVersion(new byte[] {'W', 'O', 'W', 'Z', 0, 0}, 0));
	}
}
