/*
 * The key-derivation IV must hold a zero salt, label 2 in byte 7 and the 48-bit index 0x0102030405
 * right-aligned in bytes 8 to 13 as 0, 1, 2, 3, 4, 5, with the last two bytes zero.
 */
package com.lanteza.wms.util;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class SRTPUtilsTest
{
	@Test
	public void keyDerivationIVHoldsLabelAndFortyEightBitRateIndexRightAligned()
	{
		byte[] iv = new byte[16];
		SRTPUtils.updateIVDerive(iv, new byte[14], 2, 0x0102030405L);
		assertArrayEquals(new byte[] {0, 0, 0, 0, 0, 0, 0, 2, 0, 1, 2, 3, 4, 5, 0, 0}, iv);
	}
}
