/*
 * Read-only view of one channel's manifest entries, looked up by index, by time key or by time
 * ranges. Queries come in two families, recorded entries and live entries, each with list,
 * count-limited and counting forms, plus total durations. IDvrTimeMap extends this interface, so
 * the time map channel answers the same queries. getType returns the entry type IDvrManifest uses
 * to pick the channel.
 */
package com.lanteza.wms.dvr;

import java.util.List;
import java.util.Map;

/**
 * The manifest entries of one channel (entry type) of a DVR stream, keyed by index and by start time.
 */
public interface IDvrChannelManifest
{
	public int getType();

	public boolean isEmpty();

	public int getFirstIndex();

	public int getLastRecordedIndex();

	public Map<Integer, DvrManifestEntry> getIndexMap();

	public DvrManifestEntry getFirstEntry();

	public DvrManifestEntry getLastLiveEntry();

	public DvrManifestEntry getLastRecordedEntry();

	public DvrManifestEntry getRecordedEntryByIndex(int index);

	public DvrManifestEntry getRecordedEntryByTimeKey(long timeKey);

	public DvrManifestEntry getRecordedEntryStartingBeforeTime(long time, boolean inclusive);

	public List<DvrManifestEntry> getRecordedEntries();

	public List<DvrManifestEntry> getRecordedEntries(long startTime);

	public List<DvrManifestEntry> getRecordedEntries(long startTime, long endTime);

	public List<DvrManifestEntry> getRecordedEntriesInRange(int startIndex, int endIndex);

	/**
	 * The count argument caps the number of entries returned from startTime onward, as in the
	 * live-entry form below.
	 */
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(long startTime, int count);

	public List<DvrManifestEntry> getLiveEntries();

	public List<DvrManifestEntry> getLiveEntries(long startTime);

	public List<DvrManifestEntry> getLiveEntriesWithLimit(long startTime, int count);

	public List<DvrManifestEntry> getLiveTailEntries(int firstIndex);

	public int getNumberLiveEntries(long startTime);

	public int getNumberLiveEntries(long startTime, long endTime);

	public int getNumberRecordedEntries(long startTime);

	public int getNumberRecordedEntries(long startTime, long endTime);

	public long getRecordedDuration();

	public long getLiveDuration();

	public long getClosestStartTime(long time);

	public DvrManifestEntryRange getLiveRangeEndingBeforeTime(long time);

	/**
	 * Same lookup as the overload above, with a flag that selects whether the last entry of the
	 * range is left out.
	 */
	public DvrManifestEntryRange getLiveRangeEndingBeforeTime(long time, boolean excludeLastInRange);

	public long expandStartTime(long time);

	public long expandEndTime(long time);
}
