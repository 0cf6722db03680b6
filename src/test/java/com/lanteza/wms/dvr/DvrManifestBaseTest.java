/*
 * Exercises the DVR manifest base through the internal manifest. Chunk, codec and time-map entries
 * are sorted into their channels and move the next index counters. Purging follows a cut-off time,
 * and manifests are serialized with or without their entries. A counting subclass shows that
 * refreshes are held while disabled and that imported entries are not persisted. All chunks come
 * from one helper that lays out back-to-back chunks of a fixed duration on type 9.
 */
package com.lanteza.wms.dvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.dvr.io.manifest.DvrInternalManifest;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class DvrManifestBaseTest
{
	/**
	 * Counts persistManifest calls as refreshes and adds up the entries handed to persistEntries,
	 * so tests can see when the base class persists.
	 */
	private static class CountingManifest extends DvrManifestBase
	{
		int refreshes = 0;
		int persistedEntries = 0;

		@Override
		protected void persistManifest()
		{
			refreshes++;
		}

		@Override
		protected void persistEntries(List<DvrManifestEntry> entries)
		{
			persistedEntries += entries.size();
		}
	}

	/**
	 * Chunk i spans i*d to (i+1)*d on type 9; with d of 2000 the third chunk runs from 4000 to
	 * 6000.
	 */
	private static List<DvrManifestEntry> videoChunks(int count, long durationMS)
	{
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		for (int i = 0; i < count; i++)
			entries.add(new DvrManifestChunkEntry(9, i, i * durationMS, (i + 1) * durationMS, 1000 + i * durationMS, 5000000 + i * durationMS, null));
		return entries;
	}

	@Test
	public void entriesGoToTheirChannelsAndMoveTheNextIndexes()
	{
		DvrInternalManifest manifest = new DvrInternalManifest();
		List<DvrManifestEntry> entries = videoChunks(3, 2000);
		DvrManifestCodecEntry codec = new DvrManifestCodecEntry(0, 0, 1000, 5000000, null, null);
		entries.add(codec);
		entries.add(new DvrManifestTimeMapEntry(0, 0, 0, 1000, 5000000, new TimeMapRecord(0, 1000, 5000000)));
		manifest.addToManifest(entries);

		assertTrue(manifest.hasVideo());
		assertFalse(manifest.hasAudio());
		// Each next index is one past the highest index added per kind, so three chunks give 3,
		// and one codec and one time-map entry give 1 each, with no metadata giving 0.
		assertEquals(3, manifest.getNextChunkIndex());
		assertEquals(1, manifest.getNextCodecIndex());
		assertEquals(1, manifest.getNextTimeMapIndex());
		assertEquals(0, manifest.getNextMetadataIndex());
		// The DVR time of type 9 is the end of its last chunk, 3 * 2000.
		assertEquals(6000, manifest.getDvrTime(9));
		assertEquals(3, manifest.getRecordedEntries(9).size());
		// The only codec entry starts at 0, so it is the one in force at 4500.
		assertSame(codec, manifest.getCodecEntryForTime(4500));
		assertEquals(1, manifest.getTimeMap().getRecordedEntries().size());
	}

	@Test
	public void purgeKeepsBufferedChunksAndTheCodecEntryInForce()
	{
		DvrInternalManifest manifest = new DvrInternalManifest();
		List<DvrManifestEntry> entries = videoChunks(20, 2000);
		DvrManifestCodecEntry codec0 = new DvrManifestCodecEntry(0, 0, 1000, 5000000, null, null);
		DvrManifestCodecEntry codec1 = new DvrManifestCodecEntry(1, 30000, 31000, 5030000, null, null);
		entries.add(codec0);
		entries.add(codec1);
		manifest.addToManifest(entries);

		// at 20s only codec entry 0 ended before, and it is still in force
		DvrManifestEntryRangeGroup early = manifest.getEntriesToPurge(20000);
		// Type 999 has no entries, so nothing of it is in range; for type 9 the range ends at
		// index 8.
		assertFalse(early.isInRange(999, 0));
		assertTrue(early.isInRange(9, 8));
		assertFalse(early.isInRange(9, 9));

		List<DvrManifestEntry> purged = manifest.purgeEntries(manifest.getEntriesToPurge(40000));
		// chunks 0..18 ended before 40s: 10 of them go, the rest stay buffered; codec entry 0 goes
		assertEquals(11, purged.size());
		assertNull(manifest.getRecordedEntryByIndex(9, 9));
		assertNotNull(manifest.getRecordedEntryByIndex(9, 10));
		assertEquals(19, manifest.getFirstEntry(9).getIndex());
		assertSame(codec1, manifest.getCodecEntryForTime(35000));
		// Codec entry 0 was purged, and codec entry 1 starts later, so no codec entry covers
		// 20000.
		assertNull(manifest.getCodecEntryForTime(20000));
	}

	@Test
	public void serializeWithAndWithoutEntries()
	{
		DvrInternalManifest manifest = new DvrInternalManifest();
		manifest.addToManifest(videoChunks(4, 1000));

		DvrInternalManifest copy = new DvrInternalManifest();
		// serialize(false) carries the entries, so the copy gets all four chunks back with their
		// timecodes.
		copy.deserialize(manifest.serialize(false));
		assertEquals(4, copy.getRecordedEntries(9).size());
		assertEquals(3000, copy.getRecordedEntryByIndex(9, 3).getStartTimecode());
		assertEquals(4, copy.getNextChunkIndex());

		DvrInternalManifest header = new DvrInternalManifest();
		// serialize(true) writes the header only: the entries are empty but the next chunk index
		// survives.
		header.deserialize(manifest.serialize(true));
		assertTrue(header.getRecordedEntries(9).isEmpty());
		assertEquals(4, header.getNextChunkIndex());
	}

	@Test
	public void refreshWaitsWhileDisabledAndImportDoesNotPersist()
	{
		CountingManifest manifest = new CountingManifest();
		// While refresh is disabled, refreshManifest calls only mark a refresh as pending.
		// Re-enabling runs one persist for both calls, and re-enabling again with nothing pending
		// does not persist.
		manifest.disableManifestRefresh(true);
		manifest.refreshManifest();
		manifest.refreshManifest();
		assertEquals(0, manifest.refreshes);
		manifest.disableManifestRefresh(false);
		assertEquals(1, manifest.refreshes);
		manifest.disableManifestRefresh(false);
		assertEquals(1, manifest.refreshes);

		DvrInternalManifest loaded = new DvrInternalManifest();
		loaded.addToManifest(videoChunks(5, 1000));
		// Importing with false takes the loaded manifest's entries and next index without passing
		// them to persistEntries.
		manifest.importManifest(loaded, false);
		assertEquals(0, manifest.persistedEntries);
		assertEquals(5, manifest.getNextChunkIndex());

		// Entries added after the import are persisted, one here.
		manifest.addToManifest(videoChunks(1, 1000));
		assertEquals(1, manifest.persistedEntries);
	}
}
