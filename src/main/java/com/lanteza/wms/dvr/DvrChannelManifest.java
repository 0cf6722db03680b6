/*
 * Holds the segment entries of one DVR channel in two sorted maps, one keyed by segment index and
 * one keyed by start timecode, which putEntry and removeEntry keep in step. Recorded queries read
 * every stored entry. Live queries start at manifestStart or firstValidIndex, which purge moves
 * forward as old entries are dropped, and they hide the newest shortenCount entries when
 * supportsPlaylistShorter is set. serialize and deserialize write and read the settings followed
 * by length-prefixed entry blocks. Most methods lock on the instance, and on an exception they log
 * it and return an empty or default result.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.TreeMapUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Every read and write of the two maps runs under the instance monitor. The private helpers take
 * the same lock again, which is allowed because Java monitors are reentrant, so the public
 * synchronized methods can call them.
 */
public class DvrChannelManifest implements IDvrChannelManifest {
	private static final Class<DvrChannelManifest> loggerClass = DvrChannelManifest.class;

	protected static final boolean debugManifest = false;

	/**
	 * In purge, the number of index positions kept below firstValidIndex. These entries stay
	 * stored but are left out of live output.
	 */
	private int bufferCount = 10;	
	/**
	 * The number of newest entries hidden from live output, applied only when
	 * supportsPlaylistShorter is true.
	 */
	private int shortenCount = 2;
	
	/**
	 * The stop timecode of the entry most recently passed to putEntry, or the value given to
	 * setDvrTime. It is not serialized. deserialize rebuilds it through addToManifest.
	 */
	protected long dvrTime = 0;
	protected int type;
	protected boolean supportsPlaylistShorter = false;

	// Within the manifest entry buffer live stream begins at manifestStart
	// the "live" entries in the buffer begin at firstValidIndex,
	// ([manifestStart .. firstValidIndex]) the first bufferCount entries will not be included in live output 
	private long manifestStart = 0;
	/**
	 * The lowest index that live output uses. purge sets it, and getFirstIndex takes the larger of
	 * it and the smallest stored index.
	 */
	private int firstValidIndex = 0;
	
	protected String contextStr = "";	
	
	/**
	 * Keyed by start timecode. A second entry with the same start timecode replaces the first
	 * here, but both stay in indexMap.
	 */
	private final TreeMap<Long, DvrManifestEntry> timeMap = new TreeMap<Long, DvrManifestEntry>();
	protected final TreeMap<Integer, DvrManifestEntry> indexMap = new TreeMap<Integer, DvrManifestEntry>();

	public DvrChannelManifest(int type, boolean supportsPlaylistShorter, int bufferCount, int shortenCount){
		this.type = type;
		this.bufferCount = bufferCount;
		this.shortenCount = shortenCount;
		this.supportsPlaylistShorter = supportsPlaylistShorter;
	}
	
	public void setContextStr(String contextStr) {
		this.contextStr = contextStr;
	}
	
	/**
	 * Adds the entry under its index and its start timecode. An existing entry with the same key
	 * is overwritten in that map.
	 */
	public void addToManifest(DvrManifestEntry entry){
		long timeKey = entry.getStartTimecode();

		putEntry(entry.getIndex(), timeKey, entry);
	}
	
	/**
	 * Both puts and the dvrTime update run under one lock, so readers never see an entry in one
	 * map but not the other.
	 */
	private final void putEntry(Integer index, Long timeKey, DvrManifestEntry entry) {
		synchronized (this) {
			indexMap.put(index, entry);
			timeMap.put(timeKey, entry);
			dvrTime = entry.getStopTimecode();
		}
	}
	
	/**
	 * Moves the live start past locateIndex and removes entries older than the buffer window.
	 * Example: indexes 0..20, bufferCount 10, locateIndex 15. firstValidIndex becomes 16,
	 * manifestStart becomes entry 16's dvrStart, lastIndex is min(6, 15) = 6, so indexes 0..6 are
	 * removed and 7..15 remain as the buffer. If no index is above locateIndex, nothing changes
	 * and the list comes back empty.
	 */
	public synchronized List<DvrManifestEntry> purge(int locateIndex) {
		List<DvrManifestEntry> list = new ArrayList<DvrManifestEntry>();
		DvrManifestEntryRange range = new DvrManifestEntryRange(type);
		try {
			// On an empty manifest firstKey throws NoSuchElementException. The catch logs it and
			// an empty list is returned.
			int firstIndex = indexMap.firstKey();
			Integer firstValidIndexEntry = TreeMapUtils.ceilingKey(indexMap, locateIndex+1);
			if (firstValidIndexEntry == null)
				return list;
			this.firstValidIndex = firstValidIndexEntry;
			DvrManifestEntry validSegmentEntry = indexMap.get(firstValidIndex);
			if (validSegmentEntry == null)
				return list;
			
			manifestStart = validSegmentEntry.dvrStart;
			// Keeps bufferCount positions below the new live start, but never goes past
			// locateIndex. The check below skips removal when lastIndex falls below the lowest
			// stored index or below zero.
			int lastIndex = Math.min(firstValidIndex-bufferCount, locateIndex);
			if (lastIndex >= firstIndex && lastIndex >= 0) {
				range = new DvrManifestEntryRange(type, firstIndex, lastIndex);
				list = remove(range);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.indexOf(21 * 27, ""), JSON.concat("", 53 * 49), contextStr, type, locateIndex, e.getMessage()), e);
		}
		return list;
	}

	/**
	 * Removes every entry whose index is within the range, inclusive at both ends, and returns
	 * them in index order. It loops over a copy from getIndexRange, so taking entries out of the
	 * live maps does not disturb the iteration. A null or empty range removes nothing.
	 */
	public List<DvrManifestEntry> remove(final DvrManifestEntryRange range) {
		List<DvrManifestEntry> list = new ArrayList<DvrManifestEntry>();
		try {
				if (range != null && !range.isEmpty()) {
					synchronized (this) {
						SortedMap<Integer, DvrManifestEntry> tailMap = getIndexRange(range.getStartIndex(), range.getEndIndex());
						for (DvrManifestEntry entry : tailMap.values()) {
							list.add(entry);
							removeEntry(entry);
						}
					}
				}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.indexOf(115 - 78, ""), JSON.concat("", 57 * 15), contextStr, e.getMessage()), e);
		}
		return list;
	}
		
	/**
	 * Each entry is removed from both maps using its own index and its own start timecode.
	 */
	private final void removeEntry(DvrManifestEntry entry) {
		try {
			if (entry == null)
				return;
			
			synchronized (this) {
				int index = entry.getIndex();
				long timeKey = entry.getStartTimecode();
					indexMap.remove(index);
					timeMap.remove(timeKey);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.concat("", 590 / 106), JSON.concat("", 19 * 51), contextStr, entry, e.getMessage()), e);
		}
	}

	@Override
	public boolean isEmpty() {
		// Reports emptiness from the time map. Because an entry with a repeated start timecode is
		// dropped from this map only, it can differ from indexMap in size.
		return timeMap.isEmpty();
	}
	
	public long getDvrTime() {
		return dvrTime;
	}
	
	@Override
	public int getType() {
		return type;
	}
	
	public void setDvrTime(long dvrTime) {
		this.dvrTime = dvrTime;
	}

	/**
	 * Returns 0 both for an empty manifest and for one whose highest index is 0.
	 */
	@Override
	public int getLastRecordedIndex() {
		if (indexMap.isEmpty())
			return 0;
		return indexMap.lastKey();
	}

	@Override
	public List<DvrManifestEntry> getRecordedEntries() {
		ArrayList<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		synchronized (this) {
			try {
				entries.addAll(getRecordedIndexMap().values());
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.concat("", 32 - -37), JSON.concat("", 15 * 21), contextStr, type, e.getMessage()), e);
			}
		}
		return entries;
	}

	@Override
	public List<DvrManifestEntry> getRecordedEntriesInRange(int startIndex, int endIndex) {
		ArrayList<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		synchronized (this) {
			try {
				entries.addAll(getIndexRange(startIndex, endIndex).values());
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.indexOf(11 * 31, ""), JSON.concat("", 55 * 17), contextStr, type, startIndex, endIndex, e.getMessage()), e);
			}
		}
		return entries;
	}
	
	@Override
	public Map<Integer, DvrManifestEntry> getIndexMap(){
		// A read-only view of the live map, not a copy. It shows later changes, and reading it
		// does not take the instance lock.
		return Collections.unmodifiableMap(indexMap);
	}
	
	@Override
	public DvrManifestEntry getRecordedEntryByTimeKey(long timeKey) {
		DvrManifestEntry entry = null;
		
		synchronized (this) {
			 entry = timeMap.get(timeKey);
		}
		
		return entry;
	}
	
	/**
	 * Returns the entry starting exactly at timeKey, otherwise the one starting just before it.
	 * Example: start keys 0, 2000 and 4000 with timeKey 3000 gives the entry at 2000. If no
	 * earlier key exists, lastKey throws inside the try and the result is null.
	 */
	private final DvrManifestEntry getEntryByTime(long timeKey) {
		DvrManifestEntry entry = null;
		
		synchronized (this) {
			try {
				entry = timeMap.get(timeKey);
		
				if (entry == null) {
					long previusTimeKey = timeMap.headMap(timeKey).lastKey();
					entry = timeMap.get(previusTimeKey);
				}
			} catch (Exception e) {
			}
		}
		
		return entry;
	}

	@Override
	public DvrManifestEntry getRecordedEntryByIndex(int index) {
		DvrManifestEntry entry = null;
		synchronized (this) {
			try {
				entry = indexMap.get(index);
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.concat("", 31 * 3), Base64.indexOf(19 - -24, ""), contextStr, type, index, e.getMessage()), e);
			}
		}
		return entry;
	}
	
	@Override
	public DvrManifestEntry getRecordedEntryStartingBeforeTime(long time, boolean inclusive) {
		DvrManifestEntry entry = null;
		
		synchronized (this) {
			try {
				SortedMap<Long, DvrManifestEntry> list = getEntriesBeforeTime(time, inclusive);
				if (!list.isEmpty()) {
					entry = list.get(list.lastKey());
				}
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.indexOf(-31 - 20, ""), JSON.concat("", 54 + 71), contextStr, type, time, e.getMessage()), e);
			}
		}
		
		return entry;
	}
		
	@Override
	public List<DvrManifestEntry> getRecordedEntries(long startTime) {
		ArrayList<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		
		synchronized (this) {
			try {
				entries.addAll(getRecordedTimeMapTail(startTime, true).values());
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.indexOf(3 + 89, ""), JSON.concat("", 109 + 25), contextStr, type, startTime, e.getMessage()), e);
			}
		}
		
		return entries;
	}
	
	@Override
	public List<DvrManifestEntry> getRecordedEntries(long startTime, long endTime) {
		ArrayList<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		
		synchronized (this) {
			try {
				entries.addAll(getRecordedTimeSubMap(startTime, true, endTime, false).values());
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.indexOf(37 * 3, ""), JSON.concat("", 78 + 13), contextStr, type, startTime, e.getMessage()), e);
			}
		}
		
		return entries;
	}
	
	/**
	 * TreeMap.subMap includes the lower bound and excludes the upper bound. The flags adjust that:
	 * the start key is removed, or the end key is added, as asked. When startTime is greater than
	 * endTime the result is empty, which also avoids the exception subMap would throw.
	 */
	protected SortedMap<Long, DvrManifestEntry> getRecordedTimeSubMap(long startTime, boolean inclusiveStart, long endTime, boolean inclusiveEnd) {
		SortedMap<Long, DvrManifestEntry> timeMapTail = new TreeMap<Long, DvrManifestEntry>();
		
		synchronized (this) {
			try {
				if (startTime <= endTime) {
					timeMapTail.putAll(timeMap.subMap(startTime, endTime));
					if (!inclusiveStart && timeMapTail.containsKey(startTime)) {
						timeMapTail.remove(startTime);
					}
					
					if (inclusiveEnd) {
						DvrManifestEntry entry = timeMap.get(endTime);
						if (entry != null) {
							timeMapTail.put(endTime, entry);
						}
					}
				}
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.concat("", 894 / 133), Base64.indexOf(1428 / 243, ""), contextStr, type, e.getMessage()), e);
			}
		}
		
		return timeMapTail;
	}

	@Override
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(long startTime, int count) {
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		
		synchronized (this) {
			try {
				List<DvrManifestEntry> recordedEntries = getRecordedEntries(startTime);
				entries = recordedEntries.subList(0, Math.min(recordedEntries.size(), count));
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.concat("", 1485 / 223), Base64.indexOf(-54 - -50, ""), contextStr, type, startTime, count, e.getMessage()), e);
			}
		}
		
		return entries;
	}
	
	@Override
	public long getRecordedDuration() {
		long duration = -1;
		synchronized (this) {
			try {
				DvrManifestEntry firstEntry = getFirstEntry();
				DvrManifestEntry lastEntry = getLastRecordedEntry();
				if ((firstEntry != null) && (lastEntry != null)) {
					duration = lastEntry.getStopTimecode() - firstEntry.getStartTimecode();
				}
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.indexOf(38 - 2, ""), Base64.indexOf(60 - -44, ""), contextStr, type, e.getMessage()), e);
			}
		}
		return duration;
	}

	@Override
	public long getLiveDuration() {
		long duration = -1;
		synchronized (this) {
			try {
				DvrManifestEntry firstEntry = getFirstEntry();
				DvrManifestEntry lastEntry = getLastLiveEntry();
				if ((firstEntry != null) && (lastEntry != null)) {
					duration = lastEntry.getStopTimecode() - firstEntry.getStartTimecode();
				}
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.concat("", -49 + 79), JSON.concat("", 514 / 94), contextStr, type, e.getMessage()), e);
			}
		}
		return duration;
	}

	/**
	 * @param time
	 * @return the entry start time closest to time, or time itself if the manifest is empty
	 */
	@Override
	public long getClosestStartTime(long time) {
		long previousTime;
		long nextTime;
		long calculatedStart = time;

		
		synchronized (this) {
			try {
				if (timeMap.isEmpty())
					return time;
				
				// Falls back to the last key when no start timecode is at or after time, because
				// firstKey on the empty tail map throws.
				nextTime = timeMap.lastKey();
				try {
					nextTime = timeMap.tailMap(time).firstKey();
				} catch (Exception e) {
				}

				// Falls back to the first key when no start timecode is before time.
				previousTime = timeMap.firstKey();
				try {
					previousTime = timeMap.headMap(time).lastKey();
				} catch (Exception e) {
				}

				// Example with keys 1000 and 3000. Time 2000 gives differences of 1000 and 1000,
				// so 3000 wins. Time 1200 gives 1800 against 200, so 1000 wins. An exact match
				// makes diffFollowing 0, and time itself is returned.
				long diffFollowing = Math.abs(time - nextTime);
				long diffPrevious = Math.abs(time - previousTime);
				
				calculatedStart = nextTime;
				if(diffFollowing != 0 && diffFollowing > diffPrevious) {
					// the following start time wins when equidistant
					calculatedStart = previousTime;
				}
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.indexOf(14 + 82, ""), Base64.indexOf(222 / 70, ""), contextStr, type, time, e.getMessage()), e);
			}
		}		
		
		return calculatedStart;
	}
	
	@Override
	public List<DvrManifestEntry> getLiveEntries() {
		ArrayList<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		synchronized (this) {
			try {
				entries.addAll(getLiveIndexMap().values());
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.indexOf(51 - -20, ""), JSON.concat("", 26 + 57), contextStr, type, e.getMessage()), e);
			}
		}
		return entries;
	}
	
	@Override
	public List<DvrManifestEntry> getLiveTailEntries(int firstIndex) {
		ArrayList<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		synchronized (this) {
			try {
				entries.addAll(getIndexMapFrom(firstIndex).values());
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.concat("", 13 * 53), Base64.indexOf(33 * 33, ""), contextStr, type, e.getMessage()), e);
			}
		}
		return entries;
	}
	

	@Override
	public int getNumberLiveEntries(long startTime) {
		synchronized (this) {
			return getLiveTimeMapFrom(startTime, true).size();
		}
	}	
	@Override
	public int getNumberLiveEntries(long startTime, long endTime) {
		synchronized (this) {
			return getLiveTimeRange(startTime, true, endTime, false).size();
		}
	}
	
	@Override
	public int getNumberRecordedEntries(long startTime) {
		synchronized (this) {
			return getRecordedTimeMapTail(startTime, true).size();
		}
	}
	
	@Override
	public int getNumberRecordedEntries(long startTime, long endTime) {
		synchronized (this) {
			return getRecordedTimeSubMap(startTime, true, endTime, false).size();
		}
	}

	
	@Override
	public List<DvrManifestEntry> getLiveEntries(long startTime) {
		ArrayList<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		
		synchronized (this) {
			try {
				entries.addAll(getLiveTimeMapFrom(startTime, true).values());
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.indexOf(52 - 62, ""), JSON.concat("", 1362 / 237), contextStr, type, startTime, e.getMessage()), e);
			}
		}
		
		return entries;
	}

	@Override
	public List<DvrManifestEntry> getLiveEntriesWithLimit(long startTime, int count) {
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		
		synchronized (this) {
			try {
				List<DvrManifestEntry> liveEntries = getLiveEntries(startTime);
				entries = liveEntries.subList(0, Math.min(liveEntries.size(), count));
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.concat("", -87 + 118), JSON.concat("", 862 / 186), contextStr, type, startTime, count, e.getMessage()), e);
			}
		}
		
		return entries;
	}
	
	/**
	 * This method takes no lock and throws NoSuchElementException on an empty map. getFirstEntry
	 * checks for emptiness before calling it.
	 */
	@Override
	public int getFirstIndex(){
		return Math.max(firstValidIndex, indexMap.firstKey());
	}
	
	@Override
	public DvrManifestEntry getFirstEntry(){
		synchronized (this) {
			if(indexMap.isEmpty())
				return null;
			return indexMap.get(getFirstIndex());
		}
	}

	@Override
	public DvrManifestEntry getLastLiveEntry(){
		synchronized (this) {
			if(indexMap.isEmpty())
				return null;
			int lastIndex = indexMap.lastKey();
			if (supportsPlaylistShorter)
				lastIndex = lastIndex - shortenCount;

			return indexMap.get(lastIndex);
		}	
	}

	@Override
	public DvrManifestEntry getLastRecordedEntry(){
		synchronized (this) {
			if(!indexMap.isEmpty())
				return indexMap.get(indexMap.lastKey());
			return null;
		}
	}

	@Override
	public DvrManifestEntryRange getLiveRangeEndingBeforeTime(long time) {
		SortedMap<Long, DvrManifestEntry> timeMapTail = getEntriesEndingBeforeTime(time);
		DvrManifestEntryRange range;
		if (timeMapTail.isEmpty()) {
			range = new DvrManifestEntryRange(type);
		} else {
			int startIndex = timeMapTail.get(timeMapTail.firstKey()).index;
			int lastIndex = timeMapTail.get(timeMapTail.lastKey()).index;
			range = new DvrManifestEntryRange(type, startIndex, lastIndex);
		}
		return range;
	}

	@Override
	public DvrManifestEntryRange getLiveRangeEndingBeforeTime(long time, boolean excludeLastInRange) {
		SortedMap<Long, DvrManifestEntry> timeMapTail = getEntriesEndingBeforeTime(time);
		DvrManifestEntryRange range;
		if(timeMapTail.isEmpty() || (excludeLastInRange && timeMapTail.size() < 2)) {
			range = new DvrManifestEntryRange(type); 
		} else {
			if (excludeLastInRange) {
				timeMapTail.remove(timeMapTail.lastKey());
			}

			int startIndex = timeMapTail.get(timeMapTail.firstKey()).index;
			int lastIndex = timeMapTail.get(timeMapTail.lastKey()).index;
			range = new DvrManifestEntryRange(type, startIndex, lastIndex);
		}
		return range;
	}

	/**
	 * Copies the start timecodes strictly below time. If inclusive is set, it adds the entry at
	 * exactly time.
	 */
	private final SortedMap<Long, DvrManifestEntry> getEntriesBeforeTime(long time, boolean inclusive) {
		SortedMap<Long, DvrManifestEntry> timeMapTail = new TreeMap<Long, DvrManifestEntry>();
		synchronized (this) {
			try {
				timeMapTail.putAll(timeMap.headMap(time));
				if (inclusive) {
					DvrManifestEntry entry = timeMap.get(time);
					if (entry != null) {
						timeMapTail.put(time, entry);
					}
				}
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.concat("", -60 - -13), Base64.indexOf(124 - 51, ""), contextStr, type, time, inclusive, e.getMessage()), e);
			}
		}
		return timeMapTail;
	}

	/**
	 * headMap and tailMap views are copied into a new TreeMap, so callers can change the result
	 * without touching timeMap.
	 */
	protected SortedMap<Long, DvrManifestEntry> getRecordedTimeMapTail(long time, boolean inclusive) {
		SortedMap<Long, DvrManifestEntry> timeMapTail = new TreeMap<Long, DvrManifestEntry>();
		synchronized (this) {
			try {
				timeMapTail.putAll(timeMap.tailMap(time));
				if (!inclusive && timeMapTail.containsKey(time)) {
					timeMapTail.remove(time);
				}
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.indexOf(14 + 83, ""), JSON.concat("", 642 / 186), contextStr, type, time, inclusive, e.getMessage()), e);
			}
		}
		return timeMapTail;
	}
	
	/**
	 * The range is inclusive at both ends. subMap leaves out lastIndex, so that entry is added
	 * separately. Example: indexes 3..5 gives subMap 3..4, then 5 is added. If firstIndex is
	 * greater than lastIndex, the result is empty.
	 */
	private final SortedMap<Integer, DvrManifestEntry> getIndexRange(int firstIndex, int lastIndex) {
		SortedMap<Integer, DvrManifestEntry> indexMapTail = new TreeMap<Integer, DvrManifestEntry> ();
		synchronized (this) {
			try {
				if (firstIndex <= lastIndex) {
					indexMapTail.putAll(indexMap.subMap(firstIndex, lastIndex));
					DvrManifestEntry entry = indexMap.get(lastIndex);
					if (entry != null)
						indexMapTail.put(lastIndex, entry);
				}
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.indexOf(23 * 51, ""), Base64.indexOf(10 + 32, ""), contextStr, type, firstIndex, lastIndex, e.getMessage()), e);
			}
		}
		return indexMapTail;
	}

	/**
	 * Copies only the entries with index 0 or higher.
	 */
	protected SortedMap<Integer, DvrManifestEntry> getRecordedIndexMap() {
		SortedMap<Integer, DvrManifestEntry> indexMapTail = new TreeMap<Integer, DvrManifestEntry> ();
		synchronized (this) {
			try {
				indexMapTail.putAll(indexMap.tailMap(0));
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.concat("", 20 - -64), Base64.indexOf(51 * 9, ""), contextStr, type, e.getMessage()), e);
			}
		}
		return indexMapTail;
	}

	/**
	 * Only the latest candidate is tested against time. Each earlier entry is kept on the strength
	 * of its start timecode alone.
	 */
	private final SortedMap<Long, DvrManifestEntry> getEntriesEndingBeforeTime(long time) {
		SortedMap<Long, DvrManifestEntry> timeMapTail;
		synchronized (this) {
			timeMapTail = getTimeMapInRange(time, false);
			try {
				if (!timeMapTail.isEmpty()) {
					long lastTime = timeMapTail.lastKey();
					DvrManifestEntry entry = timeMapTail.get(lastTime);
					if (entry.getStopTimecode() >= time) {
						timeMapTail.remove(lastTime);
					}
				}
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.concat("", 31 * 37), Base64.indexOf(-7 - 10, ""), contextStr, type, time, e.getMessage()), e);
			}
		}
		return timeMapTail;
	}	
	
	/**
	 * The start is raised to manifestStart, so buffered entries before the live start are never
	 * returned.
	 */
	private final SortedMap<Long, DvrManifestEntry> getLiveTimeMapFrom(long time, boolean inclusive) {
		SortedMap<Long, DvrManifestEntry> timeMapTail = new TreeMap<Long, DvrManifestEntry>();
		synchronized (this) {
			try {
				long matchingTime = Math.max(manifestStart, time);
				timeMapTail.putAll(timeMap.tailMap(matchingTime));
				if (!inclusive && timeMapTail.containsKey(matchingTime)) {
					timeMapTail.remove(matchingTime);
				}
				
				if (supportsPlaylistShorter)
					trimLiveTail(timeMapTail);
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.indexOf(63 + 18, ""), Base64.indexOf(1 + 123, ""), contextStr, type, time, inclusive, e.getMessage()), e);
			}
		}
		return timeMapTail;
	}
	
	/**
	 * Gets the entries with start timecodes in [manifestStart, time), adding time itself if
	 * inclusive. The trim then runs even when time is below manifestStart and the map is empty.
	 */
	private final SortedMap<Long, DvrManifestEntry> getTimeMapInRange(long time, boolean inclusive) {
		SortedMap<Long, DvrManifestEntry> timeMapTail = new TreeMap<Long, DvrManifestEntry>();
		synchronized (this) {
			try {
				if(manifestStart <= time) {
					timeMapTail.putAll(timeMap.subMap(manifestStart, time));
					if (inclusive) {
						DvrManifestEntry entry = timeMap.get(time);
						if (entry != null) {
							timeMapTail.put(time, entry);					
						}
					}
				} 
				
				if (supportsPlaylistShorter)
					trimLiveTail(timeMapTail);
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.concat("", 49 * 35), Base64.indexOf(26 - 59, ""), contextStr, type, time, inclusive, e.getMessage()), e);
			}
		}
		return timeMapTail;
	}

	/**
	 * The start is raised to manifestStart. The inclusive-start check looks up the caller's
	 * startTime key.
	 */
	private final SortedMap<Long, DvrManifestEntry> getLiveTimeRange(long startTime, boolean includeTimeStart, long endTime, boolean includeTimeEnd) {
		SortedMap<Long, DvrManifestEntry> timeMapTail = new TreeMap<Long, DvrManifestEntry>();
		synchronized (this) {
			try {
				long actualStartTime = Math.max(manifestStart, startTime);
				if(actualStartTime <= endTime) {
					timeMapTail.putAll(timeMap.subMap(actualStartTime, endTime));
					if (!includeTimeStart && timeMapTail.containsKey(startTime)) {
						timeMapTail.remove(startTime);
					}
					
					if (includeTimeEnd) {
						DvrManifestEntry entry = timeMap.get(endTime);
						if (entry != null) {
							timeMapTail.put(endTime, entry);
						}
					}
				}
				if (supportsPlaylistShorter)
					trimLiveTail(timeMapTail);
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.indexOf(62 + 115, ""), JSON.concat("", 2 + 107), contextStr, type, e.getMessage()), e);
			}
		}
		return timeMapTail;
	}
	
	/**
	 * Walks down shortenCount index positions from the highest index and removes each matching
	 * entry's dvrStart key from the map. Missing indexes still use up a step. Example: highest 20
	 * and shortenCount 2 checks only 19 and 20.
	 */
	private final void trimLiveTail(SortedMap<Long, DvrManifestEntry> timeMapTail) {
		if (CollectionUtils.isEmpty(indexMap))
			return;
		int i = indexMap.lastKey();
		for (int count = 0; count < shortenCount && !timeMapTail.isEmpty(); count++, i--) {
			DvrManifestEntry entry = indexMap.get(i);
			if (entry == null)
				continue;
			long timeKey = entry.dvrStart;
			if (timeMapTail.containsKey(timeKey)) {
				DvrManifestEntry removed = timeMapTail.remove(timeKey);
			}
		}		
	}

	private final SortedMap<Integer, DvrManifestEntry> getLiveIndexMap() {
		return getIndexMapFrom(firstValidIndex);
	}
	
	/**
	 * Copies the entries whose index is at or above the argument. Shortening then removes the
	 * highest remaining keys one at a time, so gaps in the indexes do not reduce how many are
	 * dropped.
	 */
	private final SortedMap<Integer, DvrManifestEntry> getIndexMapFrom(int lastIndex) {
		SortedMap<Integer, DvrManifestEntry> indexTail = new TreeMap<Integer, DvrManifestEntry> ();
		synchronized (this) {
			try {
				indexTail.putAll(indexMap.tailMap(lastIndex));
				if (supportsPlaylistShorter) {
					for (int count = 0; count < shortenCount && !indexTail.isEmpty(); count++) {
						indexTail.remove(indexTail.lastKey());
					}
				}
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.indexOf(918 / 184, ""), Base64.indexOf(63 * 19, ""), contextStr, type, e.getMessage()), e);
			}
		}
		return indexTail;
	}
	
	/**
	 * The binary layout, which deserialize reads in the same order: version byte, type,
	 * shortenCount, bufferCount, flag byte, firstValidIndex, manifestStart, entry count, then a
	 * length int and the bytes for each entry. When manifestsEntries is true the count is written
	 * as 0 and no entries follow. Write errors are logged, and the stream may be left partly
	 * written.
	 */
	public void serialize(DataOutputStream ostr, boolean manifestsEntries) {
		try {
			// version
			ostr.writeByte(1);
			ostr.writeInt(type);
			ostr.writeInt(shortenCount);
			ostr.writeInt(bufferCount);
			ostr.writeByte(supportsPlaylistShorter ? (byte)1 : (byte)0);
			ostr.writeInt(firstValidIndex);
			ostr.writeLong(manifestStart);
			
			if (manifestsEntries) {
				ostr.writeInt(0);
			} else {
				Collection<DvrManifestEntry> entryList = getRecordedEntries();
				if (entryList == null || entryList.isEmpty()) {
					ostr.writeInt(0);
				} else {
					ostr.writeInt(entryList.size());
					for(DvrManifestEntry entry : entryList) {
						byte[] serializedEntry = entry.serialize();
						ostr.writeInt(serializedEntry.length);
						ostr.write(serializedEntry);
					}
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.concat("", 57 * 9), e);
		}
	}
	
	/**
	 * Serializes into memory. After a logged failure, the bytes written up to that point are
	 * returned.
	 */
	public byte[] serialize(boolean manifestsEntries) {
		ByteArrayOutputStream baostr = new ByteArrayOutputStream();
		DataOutputStream ostr = new DataOutputStream(baostr);				
		serialize(ostr, manifestsEntries);
		return baostr.toByteArray();		
	}
	
	public void deserialize(byte[] data) {
		deserialize(ByteBuffer.wrap(data));
	}
	
	/**
	 * Entries are added to the existing maps before the settings fields are assigned. An exception
	 * partway through therefore keeps the entries already added and leaves the earlier settings in
	 * place. The version byte is read but not checked. Entries with length 0 or less are skipped,
	 * and their bytes are not read.
	 */
	public void deserialize(ByteBuffer buff) {
		try {
			@SuppressWarnings("unused")
			// version
			byte blkver = buff.get();
			int type = buff.getInt();
			int shortenCount = buff.getInt();
			int bufferCount = buff.getInt();
			byte supportPlaylistShorterByte = buff.get();
			int firstValidIndex = buff.getInt();
			long manifestStart = buff.getLong();
			
			int entryCount = buff.getInt();
			for(int i=0; i<entryCount; i++) {
				int entryLen = buff.getInt();
				byte []entryBytes = null;
				if (entryLen > 0) {
					entryBytes = new byte[entryLen];
					buff.get(entryBytes, 0, entryLen);

					DvrManifestEntry entry = DvrManifestEntryFactory.deserialize(entryBytes);
					addToManifest(entry);
				}
			}	
			this.type = type;
			this.firstValidIndex = firstValidIndex;
			this.manifestStart = manifestStart;
			this.supportsPlaylistShorter = supportPlaylistShorterByte!=0 ? true : false;

			this.shortenCount = shortenCount;
			this.bufferCount = bufferCount;
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.concat("", -24 - -23)+
					buff.capacity()+""+buff.position()+Base64.indexOf(19 * 25, ""), e);
		}
	}


	@Override
	public long expandStartTime(long time) {
		long start = time;

		synchronized (this) {
			DvrManifestEntry entry = getEntryByTime(time);
			if (entry != null) {
				start = entry.getStartTimecode();
			}
		}
		
		return start;
	}

	@Override
	public long expandEndTime(long time) {
		long end = time;

		synchronized (this) {
			DvrManifestEntry entry = getEntryByTime(time);
			if (entry != null) {
				end = entry.getStopTimecode();
			}
		}
		
		return end;
	}
}
