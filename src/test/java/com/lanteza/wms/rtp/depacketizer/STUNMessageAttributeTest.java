/*
 * Checks the layout STUNMessageAttribute writes: type, then length, then value. getLength counts
 * the 4-byte header plus the value padded to a multiple of four. The length field holds the
 * unpadded size.
 */
package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class STUNMessageAttributeTest
{
	@Test
	public void valueIsPaddedButLengthFieldIsNot()
	{
		STUNMessageAttribute attribute = new STUNMessageAttribute(0x0006, new byte[] {'a', 'b', 'c', 'd', 'e'});
		assertEquals(12, attribute.getLength());

		byte[] buffer = new byte[16];
		Arrays.fill(buffer, (byte)0x55);
		// Written from offset 2, serialize returns 2 + 12 = 14; the 0x55 bytes on either side stay
		// untouched.
		assertEquals(14, attribute.serialize(buffer, 2));
		assertArrayEquals(new byte[] {0x55, 0x55, 0x00, 0x06, 0x00, 0x05, 'a', 'b', 'c', 'd', 'e', 0, 0, 0, 0x55, 0x55}, buffer);
	}

	@Test
	public void attributeWithoutValueIsHeaderOnly()
	{
		STUNMessageAttribute attribute = new STUNMessageAttribute(0x0025);
		assertEquals(4, attribute.getLength());
		byte[] buffer = new byte[4];
		assertEquals(4, attribute.serialize(buffer, 0));
		assertArrayEquals(new byte[] {0x00, 0x25, 0x00, 0x00}, buffer);
	}
}
