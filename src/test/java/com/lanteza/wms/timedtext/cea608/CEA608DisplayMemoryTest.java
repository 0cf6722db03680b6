/*
 * After the display is cleared, the minimum and maximum columns reflect only the character drawn
 * next, not the one drawn at column 20 before the clear.
 */
package com.lanteza.wms.timedtext.cea608;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CEA608DisplayMemoryTest
{
	@Test
	public void clearedDisplayReportsOnlyTheColumnsOfTheNextCaption()
	{
		CEA608DisplayMemory memory = new CEA608DisplayMemory((short)0, null);
		memory.moveCursor(0, 20);
		memory.drawCharacter('A');

		memory.clearDisplay();
		memory.moveCursor(1, 2);
		memory.drawCharacter('B');

		// The expected column is one more than the column passed to moveCursor.
		assertEquals(3, memory.getMinColumn());
		assertEquals(3, memory.getMaxColumn());
	}
}
