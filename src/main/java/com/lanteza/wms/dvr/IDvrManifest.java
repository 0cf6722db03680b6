/*
 * Manifest of a DVR stream that groups entries into channels by the entry type codes listed below.
 * Many query methods mirror IDvrChannelManifest with a leading int type that selects the channel.
 * Others add or import entries, serialize or deserialize the whole manifest, find and remove
 * ranges to purge, and look up the codec and onMetadata entries in force at a DVR time.
 */
package com.lanteza.wms.dvr;

import java.util.List;

/**
 * The manifest of a DVR stream: one channel of entries per entry type (audio 8, video 9 and data 18 chunks,
 * onMetadata 0, codec 999 and time map 998 entries).
 */
public interface IDvrManifest
{
	public void initialize();

	public void refreshManifest();

	public void addToManifest(List<DvrManifestEntry> entries);

	public void importManifest(IDvrManifest manifest, boolean persistEntries);

	/**
	 * DvrPurgeControllerBase passes the start of the DVR window, which is the current DVR time
	 * minus the window seconds times 1000. It purges a non-empty result through the stream manager
	 * or the store; an empty group means there is nothing to purge.
	 */
	public DvrManifestEntryRangeGroup getEntriesToPurge(long dvrTime);

	public List<DvrManifestEntry> purgeEntries(DvrManifestEntryRangeGroup rangeGroup);

	public byte[] serialize(boolean withoutEntries);

	public void deserialize(byte[] data);

	public DvrChannelManifest getManifestChannel(int type);

	/**
	 * DvrTimeScaleUtils uses this map to turn packet-time or UTC-time playlist requests into DVR
	 * time. If the map is null, it returns the request unchanged.
	 */
	public IDvrTimeMap getTimeMap();

	public boolean hasAudio();

	public boolean hasVideo();

	public boolean hasData();

	public boolean hasOnMetadata();

	public int getNextChunkIndex();

	public int getNextCodecIndex();

	public int getNextMetadataIndex();

	public int getNextTimeMapIndex();

	public long getDvrTime(int type);

	public long getRecordedDuration(int type);

	/**
	 * The purge controller passes 9 when hasVideo is true and 8 otherwise. It schedules its next
	 * purge for this entry's stop timecode plus the window, and a null result clears that schedule
	 * to 0.
	 */
	public DvrManifestEntry getFirstEntry(int type);

	public DvrManifestEntry getLastRecordedEntry(int type);

	public DvrManifestEntry getRecordedEntryByIndex(int type, int index);

	public DvrManifestEntry getRecordedEntryByTimeKey(int type, long timeKey);

	public List<DvrManifestEntry> getRecordedEntries(int type);

	public List<DvrManifestEntry> getRecordedEntries(int type, long startTime);

	public List<DvrManifestEntry> getRecordedEntries(int type, long startTime, long endTime);

	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long startTime, int count);

	public List<DvrManifestEntry> getLiveEntries(int type, long startTime);

	public List<DvrManifestEntry> getLiveEntriesWithLimit(int type, long startTime, int count);

	public int getNumberLiveEntries(int type, long startTime);

	public int getNumberRecordedEntries(int type, long startTime, long endTime);

	public long getClosestStartTime(int type, long time);

	public long expandStartTime(int type, long time);

	public long expandEndTime(int type, long time);

	public DvrManifestCodecEntry getCodecEntryForTime(long dvrTime);

	public DvrManifestOnMetadataEntry getMetadataEntryForTime(long dvrTime);
}
