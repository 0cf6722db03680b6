package com.lanteza.wms.dvr.mbr;

import static org.junit.Assert.assertSame;

import com.lanteza.wms.dvr.IDvrConstants;

import java.util.Iterator;

import org.junit.Test;

public class DvrChunkSpansTest
{
	@Test
	public void spansAndGapsAreOrderedInTheTimeScale()
	{
		DvrChunkSpans spans = new DvrChunkSpans("store");
		// packet times go 0 then 100000; UTC times go 1000000 then 1010000
		DvrChunkSpan first = new DvrChunkSpan(0, 9, 10000, 0, 0, 1000000);
		DvrChunkSpan second = new DvrChunkSpan(10, 19, 10000, 10000, 100000, 1010000);
		// Added out of order, so the listing has to sort by time rather than by insertion.
		spans.addSpan(second);
		spans.addSpan(first);
		DvrSpanGap packetGap = new DvrSpanGap(IDvrConstants.DvrTimeScale.PACKET_TIME, 10000, 100000);
		spans.addGap(packetGap);

		Iterator<Object> items = spans.getSpansAndGaps(IDvrConstants.DvrTimeScale.PACKET_TIME).iterator();
		assertSame(first, items.next());
		assertSame(packetGap, items.next());
		assertSame(second, items.next());

		// in UTC time the gap start (10000) lies before both spans
		items = spans.getSpansAndGaps(IDvrConstants.DvrTimeScale.UTC_TIME).iterator();
		// The gap's bounds are compared as they are, not converted to UTC, so 10000 sorts before
		// 1000000.
		assertSame(packetGap, items.next());
		assertSame(first, items.next());
		assertSame(second, items.next());
	}
}
