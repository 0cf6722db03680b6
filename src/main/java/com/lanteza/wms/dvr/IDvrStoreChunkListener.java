package com.lanteza.wms.dvr;

import java.util.List;

/**
 * Notified when chunks are added to or purged from a DVR stream store.
 */
public interface IDvrStoreChunkListener
{
	public void preChunkAdded(IDvrStreamStore streamStore);

	public void postChunkAdded(IDvrStreamStore streamStore);

	/**
	 * The pre and post purge calls receive the same range; post also gets the entries actually
	 * removed.
	 */
	public void preChunksPurged(IDvrStreamStore streamStore, DvrManifestEntryRangeGroup range);

	public void postChunksPurged(IDvrStreamStore streamStore, DvrManifestEntryRangeGroup range, List<DvrManifestEntry> purgedEntries);
}
