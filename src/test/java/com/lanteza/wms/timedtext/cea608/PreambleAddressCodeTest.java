/*
 * Checks PreambleAddressCode.getPreambleAddressCode, which turns a CEA608Command into row, column,
 * color, channel and style fields, or null for the other codes tried. The last test walks the
 * column-0 tables that ClosedCaptionCEA608Utils encodes with, across two channels, eight colors
 * and fifteen rows, so encoder and decoder must agree.
 */
package com.lanteza.wms.timedtext.cea608;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PreambleAddressCodeTest
{
	/**
	 * Wraps the 16-bit command in a CEA608Command whose first field is 0. The tests pass codes
	 * both with parity bits set (0x9140) and without (0x1452).
	 */
	private static PreambleAddressCode decode(int command)
	{
		return PreambleAddressCode.getPreambleAddressCode(new CEA608Command((short)0, (short)command));
	}

	@Test
	public void decodesRowColumnAndAttributes()
	{
		// 0x91 0x40 is 0x11 0x40 with parity: row 1, white
		PreambleAddressCode pac = decode(0x9140);
		assertEquals(1, pac.row);
		assertEquals(0, pac.column);
		assertEquals(0xFFFFFFFF, pac.color);

		pac = decode(0x1452);
		assertEquals(14, pac.row);
		assertEquals(4, pac.column);
		assertFalse(pac.underline);

		pac = decode(0x1C6F);
		assertEquals(1, pac.channel);
		assertEquals(15, pac.row);
		assertTrue(pac.italics);
		assertTrue(pac.underline);

		assertEquals(0xFF00FF00, decode(0x1042).color);
		assertEquals(11, decode(0x1042).row);
	}

	@Test
	public void otherCodesAreNotPreambles()
	{
		assertNull(decode(0x1060));
		assertNull(decode(0x142F));
		assertNull(decode(0x1120));
		assertNull(decode(0x4142));
	}

	@Test
	public void column0TablesOfTheEncoderDecodeToTheirRow()
	{
		for (int channel = 0; channel < 2; channel++)
		{
			for (int color = 0; color < 8; color++)
			{
				for (int row = 0; row < 15; row++)
				{
					// The high byte comes from the channel-and-row table and the low byte from the
					// color-and-row table, so OR-ing them gives a full command. Row indices 0 to
					// 14 must decode as rows 1 to 15, and color index 7 is the only one read as
					// italics.
					int command = (ClosedCaptionCEA608Utils.COL0_HIBYTE[channel][row] | ClosedCaptionCEA608Utils.COL0_LOWBYTE[color][row]) & 0xFFFF;
					PreambleAddressCode pac = decode(command);
					assertNotNull(Integer.toHexString(command), pac);
					assertEquals(row + 1, pac.row);
					assertEquals(0, pac.column);
					assertEquals(channel, pac.channel);
					assertEquals(color == 7, pac.italics);
				}
			}
		}
	}
}
