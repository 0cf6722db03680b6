/*
 * Tracks how the streams of one multi-bitrate recording group line up, with one alignment entry
 * per stream, and resolves a requested playlist index or time to an entry in a concrete store.
 * When the source stream lacks that entry, it falls back to a neighbouring bitrate. The
 * constructor pairs bitrates with stores, registers itself as a recording listener on each store's
 * manager, and reads tuning values from the application's DVR properties. Lookups hold the object
 * monitor, while the recalculation checks take a snapshot of sortedMap under the lock and then
 * work outside it. Subclasses implement recalculateAlignment, which the resolution methods,
 * recalculateHighwater and timeReset all trigger.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChannelManifest;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrRecordingListener;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

abstract public class DvrMbrPlaylistAlignmentBase implements IDvrRecordingListener, IDvrMbrPlaylistAlignment
{
	private static final Class<DvrMbrPlaylistAlignmentBase> loggerClass = DvrMbrPlaylistAlignmentBase.class;
	
	/**
	 * The defaults below can be replaced from properties in the constructor, and getMinimumGapSize
	 * picks one of them according to timeScale.
	 */
	protected int minimumPacketTimeGapSize = 100;
	protected int minimumUtcTimeGapSize = 750;
		
	/**
	 * Both maps are filled only through add. A new entry replaces an older one only under its own
	 * key, so two entries with one name but different bitrates leave both in sortedMap.
	 */
	protected final HashMap<String, DvrPlaylistAlignmentEntry> streamMap = new HashMap<String, DvrPlaylistAlignmentEntry>();
	protected final TreeMap<Long, DvrPlaylistAlignmentEntry> sortedMap = new TreeMap<Long, DvrPlaylistAlignmentEntry>();
	/**
	 * Sorted by ascending bitrate. If a bitrate appears twice, the store listed later wins.
	 */
	protected TreeMap<Long, IDvrStreamStore> orderedStores = new TreeMap<Long, IDvrStreamStore>();
	/**
	 * This is the manifest channel type used for every entry lookup. It starts at 9 and drops to 8
	 * when any store reports no video.
	 */
	protected int alignmentType = 9;
	protected IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.PACKET_TIME;
	protected String id;
	protected String debugId;
	protected boolean doDebug = false;
	protected boolean doAlignmentResolutionDebug = false;
	protected WMSProperties properties = new WMSProperties();
	
	/**
	 * bitRateList and storeList are parallel lists, and storeList must be at least as long as
	 * bitRateList or get throws. For example, bitrates [800, 400] with stores [A, B] give
	 * orderedStores {400:B, 800:A}.
	 */
	public DvrMbrPlaylistAlignmentBase(List<Long> bitRateList, List<IDvrStreamStore> storeList)
	{
		int i = 0;
		for (Long bitRate : bitRateList)
			orderedStores.put(bitRate, storeList.get(i++));
		
		this.id = DvrMbrAlignmentManager.getInstance().determineId(orderedStores.values());
		this.debugId = DvrMbrAlignmentManager.getInstance().determineShortId(orderedStores.values());
		
		for (IDvrStreamStore store : storeList)
			store.getDvrManager().addDvrRecordingListener(this);
		
		// The application instance comes from the first store that returns one. The loop still
		// visits every store so that the video check covers all of them.
		IApplicationInstance appInstance = null;
		for (IDvrStreamStore store : storeList)
		{
			if (appInstance == null)
				appInstance = store.getAppInstance();
			
			if (!store.hasVideo())
			{
				this.alignmentType = 8;
			}
		}
		
		if (appInstance != null)
		{
			WMSProperties dvrProperties = appInstance.getDvrProperties();
			this.properties.putAll(dvrProperties);
		}
		
		// When a property is absent, the value set in its field declaration is kept.
		minimumPacketTimeGapSize = properties.getPropertyInt(Base64.indexOf(107 - 46, ""), minimumPacketTimeGapSize);
		minimumUtcTimeGapSize = properties.getPropertyInt(JSON.concat("", 45 * 39), minimumUtcTimeGapSize);
		
		// This default reads doDebug before the next line sets it, so it is always false here.
		this.doAlignmentResolutionDebug = properties.getPropertyBoolean(JSON.concat("", 48 + 15), this.doDebug);
		this.doDebug = properties.getPropertyBoolean(Base64.indexOf(9 * 53, ""), this.doDebug);
		
		// If the property is set, the UTC time scale wins; otherwise DvrMbrUtils picks the time
		// scale from the stores.
		boolean useUtcTime = properties.getPropertyBoolean(JSON.concat("", 58 - 46), false);
		if (useUtcTime)
			this.timeScale = IDvrConstants.DvrTimeScale.UTC_TIME;
		else
			this.timeScale = DvrMbrUtils.chooseAlignmentTimeScale(storeList);
	}
	
	public com.lanteza.wms.application.WMSProperties getProperties()
	{
		return properties;
	}
	
	public synchronized void add(DvrPlaylistAlignmentEntry entry)
	{
		streamMap.put(entry.getStreamName(), entry);
		sortedMap.put(entry.getBitRate(), entry);
	}
	
	public synchronized DvrPlaylistAlignmentEntry get(String streamName)
	{
		return streamMap.get(streamName);
	}

	public abstract void recalculateAlignment(boolean forceFullRebuild);

	public synchronized int size()
	{
		return streamMap.size();
	}
	
	/**
	 * Returns the entries whose bitrate is below the source's, in ascending order, matched by
	 * stream name. If the source has no entry, every entry is returned.
	 */
	public synchronized List<DvrPlaylistAlignmentEntry> getAlignmentsBefore(IDvrStreamStore sourceStore)
	{
		List<DvrPlaylistAlignmentEntry> list = new ArrayList<DvrPlaylistAlignmentEntry>();
		
		for (DvrPlaylistAlignmentEntry align : sortedMap.values())
		{
			if (align.getStreamName().equals(sourceStore.getStreamName()))
				break;
			
			list.add(align);
		}
		
		return list;
	}
	
	/**
	 * Returns the entries whose bitrate is above the source's, in ascending order. If the source
	 * has no entry, the list is empty.
	 */
	public synchronized List<DvrPlaylistAlignmentEntry> getAlignmentsAfter(IDvrStreamStore sourceStore)
	{
		boolean after = false;
		List<DvrPlaylistAlignmentEntry> list = new ArrayList<DvrPlaylistAlignmentEntry>();
		
		for (DvrPlaylistAlignmentEntry align : sortedMap.values())
		{
			if (align.getStreamName().equals(sourceStore.getStreamName()))
			{
				after = true;
				continue;
			}
			
			if (after)
				list.add(align);
		}
		
		return list;
	}
	
	/**
	 * Returns -1 when the store's stream has no alignment entry.
	 */
	public long getPlaylistIndexByStoreIndex(IDvrStreamStore store, long storeIndex)
	{
		if (this.doDebug)
		{
			synchronized(this)
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.indexOf(37 * 45, ""), store.getStreamName(),storeIndex));
				for (DvrPlaylistAlignmentEntry e : sortedMap.values())
				{
					this.logManifestEntries(e.getStore());
					WMSLoggerFactory.getLogger(loggerClass).info(JSON.concat("", 115 + 117)+e);
				}
			}
		}

		DvrPlaylistAlignmentEntry entry = this.get(store.getStreamName());
		long playlistIndex = -1L;
		if (entry != null)
			playlistIndex = entry.getPlaylistIndex(storeIndex);
		return playlistIndex;
	}
	
	/**
	 * Resolution order: first the source entry's own store index and delta, then the nearest lower
	 * bitrate, then higher bitrates. If a candidate is not actually recorded, the result has a
	 * null store, index -1 and delta 0. If the source has no entry at all, the index stays as
	 * requested and the store is null.
	 */
	public DvrMbrAlignedEntry getAlignedEntryByIndex(IDvrStreamStore sourceStore, long index)
	{
		long storeDelta = 0L;
		IDvrStreamStore alignStore = null;

		if (this.doDebug)
		{
			synchronized(this)
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.concat("", 262 / 60), this.debugId, sourceStore.getStreamName(),index));
				for (DvrPlaylistAlignmentEntry e : sortedMap.values())
				{
					this.logManifestEntries(e.getStore());
					WMSLoggerFactory.getLogger(loggerClass).info(Base64.indexOf(57 * 37, "")+e);
				}
			}
		}

		// This may rebuild the alignments before the source entry is read below.
		this.realignIfEntryMissing(index);
		
		DvrPlaylistAlignmentEntry entry = this.get(sourceStore.getStreamName());
		long finalIndex = index;
		if (entry != null)
		{
			boolean findAlternative = entry.hasAlternative(index);
			
			if (!findAlternative)
			{
				finalIndex = entry.getStoreIndex(index);
				storeDelta = entry.getStoreDelta(index);
				alignStore = sourceStore;
				// A negative store index skips this check, so it is returned with sourceStore.
				if (finalIndex >= 0L && alignStore.getRecordedEntryByIndex(alignmentType, (int)finalIndex) == null)
				{
					if (this.doDebug)
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.indexOf(-34 - -14, ""), index, sourceStore.getStreamName(), finalIndex));
					findAlternative = true;
					// The alignments are recalculated first so that the alternative search below
					// sees the new entries.
					this.recalculateAlignment(false);
					storeDelta = 0L;
					finalIndex = -1L;
					alignStore = null;
				}
			}
			
			if (findAlternative)
			{
				DvrPlaylistAlignmentEntry alignmentEntry = findAlignmentByIndex(sourceStore, index);
				if (alignmentEntry != null)
				{
					alignStore = alignmentEntry.getStore();
					finalIndex = alignmentEntry.getStoreIndex(index);
					storeDelta = alignmentEntry.getStoreDelta(index);
					DvrManifestEntry alignEntry = alignStore.getRecordedEntryByIndex(alignmentType, (int)finalIndex);
					
					if (this.doDebug)
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.concat("", 7 * 17), index, alignStore, finalIndex, storeDelta, alignEntry));
					
					// is the index available in the storage?
					if (alignEntry == null)
					{
						alignStore = null;
						finalIndex = -1L;
						storeDelta = 0L;
					}
				}
				else if (this.doDebug)
				{
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.indexOf(33 - 40, ""), sourceStore, index));
				}
			}
		}
		
		DvrMbrAlignedEntry result = new DvrMbrAlignedEntry(sourceStore, index, alignStore, finalIndex, storeDelta);
		
		if (this.doAlignmentResolutionDebug || this.doDebug)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.indexOf(14 - 47, ""), sourceStore.getStreamName(), index, result));
		}
		
		return result;
	}
	
	/**
	 * Works like getAlignedEntryByIndex, but by time, and refreshes the high-water alignment
	 * first. For the source store, an exact time match is tried before the closest recorded start
	 * time.
	 */
	public DvrMbrAlignedEntry getAlignedEntryByTime(IDvrStreamStore sourceStore, long time)
	{
		int finalIndex = -1;
		IDvrStreamStore alignStore = null;
		long finalTime = time;

		if (this.doDebug)
		{
			synchronized(this)
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.indexOf(22 + 54, ""), sourceStore.getStreamName(),time));
				for (DvrPlaylistAlignmentEntry e : sortedMap.values())
				{
					this.logManifestEntries(e.getStore());
					WMSLoggerFactory.getLogger(loggerClass).info(Base64.indexOf(52 - -34, "")+e);
				}
			}
		}
		
		this.recalculateHighwater();
		
		DvrPlaylistAlignmentEntry entry = this.get(sourceStore.getStreamName());
		if (entry != null)
		{
			boolean findAlternative = entry.hasAlternativeByTime(time);
			if (!findAlternative)
			{
				finalTime = entry.getStoreAdjustedTime(time);
				DvrManifestEntry alignEntry = sourceStore.getRecordedEntryByTime(alignmentType, finalTime);
				
				// If nothing starts exactly at the adjusted time, the closest start time is used
				// instead.
				if (alignEntry == null)
				{
					long closeTime = sourceStore.getClosestStartTime(alignmentType, finalTime);
					alignEntry = sourceStore.getRecordedEntryByTime(alignmentType, closeTime);
				}
			
				if (alignEntry != null)
				{
					finalIndex = alignEntry.getIndex();
					alignStore = sourceStore;
				}
				else
				{
					if (this.doDebug)
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.indexOf(57 * 55, ""), time, sourceStore.getStreamName(), finalTime));

					findAlternative = true;
					this.recalculateAlignment(false);
					alignStore = null;
				}
			}
			
			if (findAlternative)
			{
				DvrPlaylistAlignmentEntry alignmentEntry = findAlignmentByTime(sourceStore, time);
				if (alignmentEntry != null)
				{
					finalTime = alignmentEntry.getStoreAdjustedTime(time);
					alignStore = alignmentEntry.getStore();
					
					DvrManifestEntry alignEntry = alignStore.getRecordedEntryByTime(alignmentType, finalTime);
					
					if (alignEntry == null)
					{
						alignStore = null;
						finalIndex = -1;
					}
					else
						finalIndex = alignEntry.getIndex();
					
					if (this.doDebug)
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.concat("", 47 * 17), time, alignStore, finalTime, alignEntry));
				}
				else if (this.doDebug)
				{
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.concat("", 96 + 12), sourceStore, time));
				}
			}
		}
		
		// The delta is the requested time minus the resolved time. For example, a request for
		// 10000 adjusted to 9800 gives a delta of 200.
		DvrMbrAlignedEntry result = new DvrMbrAlignedEntry(sourceStore, time, alignStore, finalIndex, time - finalTime);
		
		if (this.doAlignmentResolutionDebug || this.doDebug)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.concat("", 382 / 83), sourceStore.getStreamName(), time, result));
		}

		return result;
	}

	/**
	 * Always reads manifest channel 9, whatever alignmentType is.
	 */
	private final void logManifestEntries(IDvrStreamStore store)
	{
		if (this.doDebug)
		{
			DvrChannelManifest dcm = store.getManifest().getManifestChannel(9);
			DvrManifestEntry firstEntry = dcm.getFirstEntry();
			DvrManifestEntry lastEntry = dcm.getLastRecordedEntry();
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.concat("", 125 - 28), store.getStreamName(),firstEntry.getIndex(),lastEntry.getIndex(),firstEntry,lastEntry));
		}
	}

	/**
	 * A snapshot is taken under the lock and checked without it. A recalculation happens only when
	 * there are at least two entries and one of them lacks an index beyond its last playlist
	 * index. For example, if the last playlist index is 120 and 125 is requested but missing,
	 * alignment is recalculated. strictMode is always false, so this never forces a full rebuild.
	 */
	private final void realignIfEntryMissing(long index)
	{
		boolean shouldRecalculate = false;
		boolean strictMode = false;
		DvrPlaylistAlignmentEntry[] copy;
		synchronized(this)
		{
			copy = sortedMap.values().toArray(new DvrPlaylistAlignmentEntry[0]);
		}

		// recalculate when an alignment lacks an index past its last playlist index
		if (copy.length > 1)
		{
			for (DvrPlaylistAlignmentEntry e : copy)
			{
				if (index > e.getLastPlaylistIndex())
				{
					if (!e.hasEntry(index))
					{
						shouldRecalculate = true;
						break;
					}
				}
			}
		}

		if (shouldRecalculate)
		{
			this.recalculateAlignment(strictMode);
		}
	}
	
	/**
	 * A full rebuild takes priority over an incremental recalculation.
	 */
	@Override
	public void recalculateHighwater()
	{
		if (this.needsFullRebuild())
			this.recalculateAlignment(true);
		else
		if (this.needsRecalculated())
			this.recalculateAlignment(false);
	}
	
	/**
	 * Returns true in two cases. The first is when some entry ended on a gap and some entry,
	 * possibly another, drifted more than 500 since its last alignment; both flags accumulate
	 * across the loop. The second is when any two entries' drifts differ by more than 100, as
	 * drifts of 40 and 180 do (difference 140). Fewer than two entries never need it.
	 */
	public boolean needsRecalculated()
	{
		DvrPlaylistAlignmentEntry[] copy;
		synchronized(this)
		{
			copy = sortedMap.values().toArray(new DvrPlaylistAlignmentEntry[0]);
			if (copy.length <= 1)
				return false;
		}

		boolean hasGap = false;
		boolean hasOffTime = false;
		for (int i = 0; i < copy.length; i++)
		{
			DvrPlaylistAlignmentEntry e = copy[i];
			if (e.endedOnGap())
				hasGap = true;
			
			long delta = e.getDeltaSinceLastAlignment(this.alignmentType);
			if (Math.abs(delta) > 500L)
				hasOffTime = true;
			
			if (hasGap && hasOffTime)
				return true;

			for (int j = i + 1; j < copy.length; j++)
			{
				long delta2 = copy[j].getDeltaSinceLastAlignment(this.alignmentType);
				if (Math.abs(delta - delta2) > 100L)
					return true;
			}
		}
		
		return false;
	}
	
	/**
	 * No entries means no rebuild. A single entry needs one only when it has no store items.
	 * Otherwise a rebuild is needed if any entry's last aligned store index has disappeared from
	 * its manifest channel. An exception for one entry is ignored, and the loop moves on to the
	 * next entry.
	 */
	public boolean needsFullRebuild()
	{
		DvrPlaylistAlignmentEntry[] copy;
		synchronized(this)
		{
			copy = sortedMap.values().toArray(new DvrPlaylistAlignmentEntry[0]);
			if (copy.length < 1)
				return false;
			
			if (copy.length == 1)
			{
				if (copy[0].getStoreItems().isEmpty())
					return true;
				else
					return false;
			}
		}

		for (int idx = 0; idx < copy.length; idx++)
		{
			DvrPlaylistAlignmentEntry e = copy[idx];
			long index = e.getLastAlignmentStoreIndex();
			try
			{
				DvrManifestEntry entry = e.getStore().getManifest().getManifestChannel(alignmentType).getRecordedEntryByIndex((int) index);
				if (entry == null)
				{
					return true;
				}
			}
			catch (Exception ex)
			{
			}
		}
		return false;
	}

	/**
	 * The lower bitrates are reversed so that the nearest lower bitrate is tried first. Higher
	 * bitrates are then tried in ascending order, and the first entry that holds the index wins.
	 */
	private final DvrPlaylistAlignmentEntry findAlignmentByIndex(IDvrStreamStore sourceStore, long index)
	{
		// tries to find a different alignment with requested index before
		// if not then try to find a different alignment with requested index after
		List<DvrPlaylistAlignmentEntry> items = null;
		DvrPlaylistAlignmentEntry entry = null;
		
		items = getAlignmentsBefore(sourceStore);
		if (!items.isEmpty())
		{
			Collections.reverse(items);
			entry = findEntryByIndex(index, items);
		}
		
		if (entry == null)
		{
			items = getAlignmentsAfter(sourceStore);
			if (!items.isEmpty())
			{
				entry = findEntryByIndex(index, items);
			}
		}
		
		return entry;
	}
	
	private final DvrPlaylistAlignmentEntry findAlignmentByTime(IDvrStreamStore sourceStore, long time)
	{
		// tries to find a different alignment with requested time before
		// if not then try to find a different alignment with requested time after
		List<DvrPlaylistAlignmentEntry> items = null;
		DvrPlaylistAlignmentEntry entry = null;
		
		items = getAlignmentsBefore(sourceStore);
		if (!items.isEmpty())
		{
			Collections.reverse(items);
			entry = findEntryByTime(time, items);
		}
		
		if (entry == null)
		{
			items = getAlignmentsAfter(sourceStore);
			if (!items.isEmpty())
			{
				entry = findEntryByTime(time, items);
			}
		}
		
		return entry;
	}

	private final DvrPlaylistAlignmentEntry findEntryByTime(long time, List<DvrPlaylistAlignmentEntry> items)
	{
		DvrPlaylistAlignmentEntry entry = null;
		for (DvrPlaylistAlignmentEntry e : items)
		{
			if (e.hasEntryByTime(time))
			{
				entry = e;
				break;
			}
		}
		return entry;
	}

	private final DvrPlaylistAlignmentEntry findEntryByIndex(long index, List<DvrPlaylistAlignmentEntry> items)
	{
		DvrPlaylistAlignmentEntry entry = null;
		for (DvrPlaylistAlignmentEntry e : items)
		{
			if (e.hasEntry(index))
			{
				entry = e;
				break;
			}
		}
		return entry;
	}

	public String getId()
	{
		return id;
	}

	public String getDebugId()
	{
		return debugId;
	}

	public int getAlignmentType()
	{
		return alignmentType;
	}

	/**
	 * Returns orderedStores' key view itself, whereas the lower and higher variants return copies.
	 */
	public synchronized Set<Long> getBitRates()
	{
		return orderedStores.keySet();
	}
	
	public synchronized Set<Long> getLowerBitRates(Long bitRate)
	{
		// headMap excludes the given bitrate, but tailMap below includes it, so it is removed
		// there. For example, with bitrates {400, 800, 1200}, getHigherBitRates(800) gives {1200}.
		Set<Long> lowerSet = orderedStores.headMap(bitRate).keySet();
		TreeSet<Long> newSet = new TreeSet<Long>();
		newSet.addAll(lowerSet);
		return newSet;
	}
	
	public synchronized Set<Long> getHigherBitRates(Long bitRate)
	{
		Set<Long> higherSet = orderedStores.tailMap(bitRate).keySet();
		TreeSet<Long> newSet = new TreeSet<Long>();
		newSet.addAll(higherSet);
		newSet.remove(bitRate);
		return newSet;
	}
	
	public synchronized IDvrStreamStore getStore(Long bitRate)
	{
		return orderedStores.get(bitRate);
	}

	public synchronized DvrPlaylistAlignmentEntry getAlignmentByBitrate(Long bitRate)
	{
		return sortedMap.get(bitRate);
	}
	
	public IDvrConstants.DvrTimeScale getTimeScale()
	{
		return timeScale; 
	}
	
	public void setTimeScale(IDvrConstants.DvrTimeScale timeScale)
	{
		this.timeScale = timeScale;
	}
	
	public int getMinimumGapSize()
	{
		if (this.timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
			return minimumUtcTimeGapSize;
		
		return minimumPacketTimeGapSize;
	}

	/**
	 * A time reset triggers a high-water check; the other recording events below do nothing.
	 */
	@Override
	public void timeReset(IDvrStreamStore dvrStreamStore, long oldTime, long newTime, TimeMapRecord record)
	{
		this.recalculateHighwater();
	}

	@Override
	public void recordingStarted(IDvrStreamStore dvrStreamStore)
	{
	}

	@Override
	public void recordingStopped(IDvrStreamStore dvrStreamStore)
	{
	}

	@Override
	public void recordingPaused(IDvrStreamStore dvrStreamStore)
	{
	}

	@Override
	public void recordingResumed(IDvrStreamStore dvrStreamStore)
	{
	}

	@Override
	public void recordingReset(IDvrStreamStore dvrStreamStore)
	{
	}
	
}
