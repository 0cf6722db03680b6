package com.lanteza.wms.dvr;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DvrTimeMapperTest
{
	@Test
	public void firstPacketTimeStartsAtNextDvrTime()
	{
		// The first packet time asked for becomes the base and maps onto the DVR time given here.
		DvrTimeMapper mapper = new DvrTimeMapper(5000);
		assertEquals(5000, mapper.getDvrTime(90000));
		// Later packets keep their distance from the first one: 5000 + (92000 - 90000) = 7000.
		assertEquals(7000, mapper.getDvrTime(92000));
		assertEquals(90000, mapper.getPacketTime());
	}

	@Test
	public void mappingAndResetMoveTheTimeBase()
	{
		DvrTimeMapper mapper = new DvrTimeMapper(0);
		mapper.setMapping(10000, 500);
		// Packet time 900 is 400 past the mapped 500, so 10000 + 400 = 10400.
		assertEquals(10400, mapper.getDvrTime(900));
		// a packet time before the mapping by more than its DVR time gives a negative DVR time
		assertEquals(-500, mapper.getDvrTime(-10000));

		// after a reset the next packet time asked for continues at the given DVR time
		mapper.resetNextDvrTime(20000);
		assertEquals(-1, mapper.getPacketTime());
		assertEquals(20000, mapper.getDvrTime(3));
		// Offset from the first packet after the reset: 20000 + (13 - 3) = 20010.
		assertEquals(20010, mapper.getDvrTime(13));
	}
}
