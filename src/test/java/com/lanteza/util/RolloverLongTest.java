package com.lanteza.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RolloverLongTest
{
	@Test
	public void wrapsForwardAndBackAt32Bits()
	{
		RolloverLong timestamp = new RolloverLong(32);
		timestamp.set(0xFFFFFFF0L);
		timestamp.set(0x10L);
		assertEquals(0x100000010L, timestamp.get());
		// a late value from before the wrap
		timestamp.set(0xFFFFFFF8L);
		assertEquals(0xFFFFFFF8L, timestamp.get());
		timestamp.set(0x20L);
		assertEquals(0x100000020L, timestamp.get());
	}

	@Test
	public void highBitsAreKeptAboveTheWidth()
	{
		RolloverLong pts = new RolloverLong(33);
		pts.setHighBits(0x600000000L);
		pts.set(0x1000L);
		assertEquals(0x600001000L, pts.get());
	}
}
