/*
 * Checks that DvrChunkSpans orders spans and gaps by the chosen time scale whatever the insertion
 * order. Also checks how DvrMbrSimplePlaylistAlignment maps store indexes to playlist indexes
 * before and after DvrMbrSimpleAlignmentResolver aligns its stores. The stores are TestStubs
 * stubs, each with a manifest whose first, last and indexed entries are fixed.
 */
package com.lanteza.wms.dvr.mbr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.lanteza.wms.TestStubs;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.Arrays;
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
		// second is added before first, so the order checked below comes from getSpansAndGaps and
		// not from insertion.
		spans.addSpan(second);
		spans.addSpan(first);
		// In packet time the gap runs from 10000 to 100000, between first's start at 0 and
		// second's start at 100000.
		DvrSpanGap packetGap = new DvrSpanGap(IDvrConstants.DvrTimeScale.PACKET_TIME, 10000, 100000);
		spans.addGap(packetGap);

		Iterator<Object> items = spans.getSpansAndGaps(IDvrConstants.DvrTimeScale.PACKET_TIME).iterator();
		// Packet time order: first (0), then the gap (10000), then second (100000).
		assertSame(first, items.next());
		assertSame(packetGap, items.next());
		assertSame(second, items.next());

		// in UTC time the gap start (10000) lies before both spans
		items = spans.getSpansAndGaps(IDvrConstants.DvrTimeScale.UTC_TIME).iterator();
		assertSame(packetGap, items.next());
		assertSame(first, items.next());
		assertSame(second, items.next());
	}

	// a store of audio chunks 10 to 19, whose every lookup gives chunk 10
	private static IDvrStreamStore store(String name)
	{
		DvrManifestEntry chunk = new DvrManifestChunkEntry(8, 10, 1000, 2000, 0, 0, null);
		// getFirstEntry and getRecordedEntryByIndex return the index-10 entry, and
		// getLastRecordedEntry returns the index-19 entry.
		IDvrManifest manifest = TestStubs.stub(null, IDvrManifest.class, "getFirstEntry", chunk, "getLastRecordedEntry", new DvrManifestChunkEntry(8, 19, 1900, 2000, 0, 0, null), "getRecordedEntryByIndex", chunk);
		return TestStubs.stub(null, IDvrStreamStore.class, "getStreamName", name, "getContextStr", name, "getManifest", manifest, "getDvrManager", TestStubs.stub(null, IDvrStreamManager.class));
	}

	@Test
	public void playlistIndexOfAStoreNotAlignedYetIsNone()
	{
		IDvrStreamStore store = store("a");
		DvrMbrSimplePlaylistAlignment alignment = new DvrMbrSimplePlaylistAlignment(Arrays.asList(100L), Arrays.asList(store));

		// createAlignment has not run, so the store has no playlist index and the lookup gives -1.
		assertEquals(-1L, alignment.getPlaylistIndexByStoreIndex(store, 12));
	}

	@Test
	public void bitRateWithNoStoreIsLeftOutOfTheAlignment()
	{
		IDvrStreamStore store = store("b");
		// The subclass makes getStore return null for bit rate 100, so the resolver leaves that
		// bit rate out and aligns only store b at 200.
		DvrMbrSimplePlaylistAlignment alignment = new DvrMbrSimplePlaylistAlignment(Arrays.asList(100L, 200L), Arrays.asList(store("a"), store))
		{
			public synchronized IDvrStreamStore getStore(Long bitRate)
			{
				return bitRate == 100L ? null : super.getStore(bitRate);
			}
		};
		new DvrMbrSimpleAlignmentResolver(alignment).createAlignment();

		assertNull(alignment.getAlignmentByBitrate(100L));
		assertSame(store, alignment.getAlignmentByBitrate(200L).getStore());
		// Store index 12 maps to playlist index 12 for the aligned store.
		assertEquals(12L, alignment.getPlaylistIndexByStoreIndex(store, 12));
	}
}
