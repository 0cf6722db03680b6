/*
 * Checks how an AMF object joins 24-bit short timecodes onto its long absolute timecode.
 */
package com.lanteza.wms.amf;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AMFObjTest
{
	@Test
	public void shortTimecodeCarriesIntoHighBitsWhenThe24BitFieldWraps()
	{
		AMFObj amfObj = new AMFObj(4, 0);
		amfObj.setAbsTimecodeLong(0x1fffff0L);
		amfObj.setAbsTimecodeShort(0xfffffaL);
		assertEquals(0x1fffffaL, amfObj.getAbsTimecode());
		// 0x10 is below the previous low 24 bits, 0xfffffa, so the high part steps from 0x1000000
		// to 0x2000000.
		amfObj.setAbsTimecodeShort(0x10L);
		assertEquals(0x2000010L, amfObj.getAbsTimecode());
	}
}
