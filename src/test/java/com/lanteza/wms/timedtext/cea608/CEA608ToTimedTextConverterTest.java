/*
 * Feeds one TimedTextCEA608 packet of parity-coded CEA-608 command pairs to a
 * CEA608ToTimedTextConverter. It checks that a pop-on caption mixing plain, special and extended
 * characters comes out as a single pending entry once end of caption arrives, and that the entry
 * keeps the packet's start time.
 */
package com.lanteza.wms.timedtext.cea608;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.timedtext.model.TimedTextEntry;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class CEA608ToTimedTextConverterTest
{
	/**
	 * Builds a command from two 7-bit bytes as a caption stream carries them: each byte goes
	 * through calcParity, then the high byte is packed above the low byte in the short. The first
	 * constructor argument stays 0.
	 */
	private static CEA608Command command(int hb, int lb)
	{
		int high = ClosedCaptionCEA608Utils.calcParity((byte)hb) & 0xFF;
		int low = ClosedCaptionCEA608Utils.calcParity((byte)lb) & 0xFF;
		return new CEA608Command((short)0, (short)((high << 8) | low));
	}

	@Test
	public void popOnCaptionIsEmittedOnEndOfCaption()
	{
		List<CEA608Command> commands = new ArrayList<CEA608Command>();
		commands.add(command(0x14, 0x20));	// RCL
		commands.add(command(0x14, 0x70));	// PAC row 15, indent 0
		commands.add(command('H', 'I'));
		commands.add(command(0x11, 0x37));	// special character: music note
		commands.add(command('E', 0x00));
		commands.add(command(0x12, 0x21));	// extended character: E acute, replaces the E
		commands.add(command(0x14, 0x2F));	// EOC

		CEA608ToTimedTextConverter converter = new CEA608ToTimedTextConverter();
		converter.processNext(new TimedTextCEA608(1000L, 1000L, commands.toArray(new CEA608Command[0])));

		ArrayList<TimedTextEntry> captions = converter.getPendingCaptions();
		assertEquals(1, captions.size());
		assertEquals("HI\u266A\u00C9", captions.get(0).getText());
		assertEquals(1000L, captions.get(0).getStartTime());
	}
}
