package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CupertinoEncInfoFrameGenericTest
{
	@Test
	public void subSamplesPastInitialCapacityKeepTheirSizes()
	{
		CupertinoEncInfoFrameGeneric frame = new CupertinoEncInfoFrameGeneric();
		int count = CupertinoEncInfoFrameGeneric.DEFAULT_MAXSUBSAMPLECOUNT * 3 + 1;
		for (int i = 0; i < count; i++)
			frame.addSubSample(i + 5, i * 16);

		assertEquals(count, frame.getSubSampleCount());
		for (int i = 0; i < count; i++)
		{
			assertEquals(i + 5, frame.getSubSampleSizeClear(i));
			assertEquals(i * 16, frame.getSubSampleSizeEncrypted(i));
		}
		// no sub-sample there: nothing clear, nothing encrypted
		assertEquals(0, frame.getSubSampleSizeClear(count));
		assertEquals(0, frame.getSubSampleSizeEncrypted(count));
	}
}
