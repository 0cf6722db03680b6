package com.lanteza.wms.timedtext.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.SortedMap;

import org.junit.Test;

public class SampleTimeBiMapTest
{
	@Test
	public void looksUpBothWaysAndKeepsTimesInOrder()
	{
		SampleTimeBiMap<Long, Long> map = new SampleTimeBiMap<Long, Long>();
		assertNull(map.lastTime());

		map.put(0L, 1000L);
		map.put(1L, 3000L);
		map.put(2L, 2000L);

		assertEquals(Long.valueOf(3000L), map.getTime(1L));
		assertEquals(Long.valueOf(3000L), map.lastTime());

		SortedMap<Long, Long> head = map.headMapByTime(2000L);
		assertEquals(2, head.size());
		assertEquals(Long.valueOf(2L), head.get(head.lastKey()));

		// a sample given a new time is no longer found at its old one
		map.put(1L, 500L);
		assertEquals(Long.valueOf(2000L), map.lastTime());
		assertEquals(Long.valueOf(1L), map.headMapByTime(999L).get(500L));
	}
}
