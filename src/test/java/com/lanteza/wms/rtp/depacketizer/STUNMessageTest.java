/*
 * Round-trips a STUN binding request through serialize and parseSTUNMessage. The five-byte
 * username is padded to a four-byte boundary, so the two attributes after it are found only if the
 * parser skips that padding.
 */
package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class STUNMessageTest
{
	@Test
	public void attributesAfterAPaddedOneAreParsed()
	{
		STUNMessage msg = new STUNMessage(STUNMessage.STUN_BINDING_REQUEST);
		msg.addAttributeUsername("abcde");
		msg.addAttributePriority(7);
		msg.addAttribute(STUNMessage.STUN_ATTR_USE_CANDIDATE);
		byte[] bytes = msg.serialize();

		STUNMessage parsed = STUNMessage.parseSTUNMessage(bytes, 0, bytes.length);
		assertEquals(3, parsed.getAttributes().size());
		assertArrayEquals(bytes, parsed.serialize());
	}
}
