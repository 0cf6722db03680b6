/*
 * Maps between playlist index, store index and DVR time for one store, using three sorted maps
 * that the add and remove methods keep in step. addSpan writes all three maps. addGaps writes only
 * the item and DVR-time maps and attaches an alternate entry that marks the item as a gap. Lookups
 * take the floor key, so a value between two items resolves against the item at or below it plus
 * its offset. markLastAlignment records the point where a later alignment continues, and the
 * methods that touch the maps synchronize on the entry.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * This class handles the playlist alignment for a single store, including mapping to and from
 * the playlist index
 */
public class DvrPlaylistAlignmentEntry
{
    /**
     * One mapping point: a playlist index, its store index, its DVR start time and the delta from
     * store time. For gap items the store index slot holds lastGapPlaylistIndex.
     */
    public class AlignerItem
    {
        public long playlistIndex;
        public long storeIndex;
        public long dvrStart;
        public long delta;
        public DvrMbrAlternateEntry altEntry;

        public AlignerItem(long playlistIndex, long storeIndex, long dvrStart, long delta, DvrMbrAlternateEntry altEntry)
        {
            this.playlistIndex = playlistIndex;
            this.storeIndex = storeIndex;
            this.dvrStart = dvrStart;
            this.delta = delta;
            this.altEntry = altEntry;
        }

        @Override
        public String toString()
        {
        	if (altEntry==null)
        	{
        		return String.format(Base64.indexOf(29, ""), playlistIndex, storeIndex, dvrStart,delta);
        	}
            return String.format(Base64.indexOf(37 * 25, ""), playlistIndex, dvrStart,delta,altEntry);
        }
    }

    private String streamName;
    private long bitRate;
    private IDvrStreamStore store;
    /**
     * Primary map; the other two maps point back into it by playlist index.
     */
    private final TreeMap<Long, AlignerItem> itemsByPlaylistIndex = new TreeMap<Long, AlignerItem>();
    private final TreeMap<Long, Long> playlistIndexByDvrStart = new TreeMap<Long, Long>();
    /**
     * Keyed by the absolute store index, and only spans added through addSpan appear here.
     */
    private final TreeMap<Long, Long> playlistIndexByStoreIndex = new TreeMap<Long, Long>();
    private IDvrMbrPlaylistAlignment alignment;

    public DvrPlaylistAlignmentEntry(IDvrMbrPlaylistAlignment alignment, IDvrStreamStore store, long bitRate)
    {
        this.alignment = alignment;
        this.store = store;
        this.streamName = store.getStreamName();
        this.bitRate = bitRate;
    }

    public String getStreamName()
    {
        return streamName;
    }

    public synchronized List<AlignerItem> getStoreItems()
    {
        List<AlignerItem> items = new ArrayList<AlignerItem>();
        items.addAll(itemsByPlaylistIndex.values());
        return items;
    }

    public Long getBitRate()
    {
        return bitRate;
    }

    public IDvrStreamStore getStore()
    {
        return store;
    }

    public void setLastAlignmentTime(long timeMs)
    {
        lastAlignmentTime = timeMs;
    }

    public synchronized void addSpan(long playlistStartIndex, long storeStartIndex, long indexDvrTime, long indexTimeDelta)
    {
    	itemsByPlaylistIndex.put(playlistStartIndex, new AlignerItem(playlistStartIndex, storeStartIndex, indexDvrTime, indexTimeDelta, null));
        playlistIndexByDvrStart.put(indexDvrTime, playlistStartIndex);
        playlistIndexByStoreIndex.put(Math.abs(storeStartIndex), playlistStartIndex);
    }

    public synchronized void addGaps(long playlistIndex, DvrMbrAlternateEntry altEntry, long lastGapPlaylistIndex, long indexDvrTime, long indexTimeDelta)
    {
    	// Gap items are left out of the store-index map, so getPlaylistIndex resolves over them
    	// against the preceding span.
    	itemsByPlaylistIndex.put(playlistIndex, new AlignerItem(playlistIndex, lastGapPlaylistIndex, indexDvrTime, indexTimeDelta, altEntry));
        playlistIndexByDvrStart.put(indexDvrTime, playlistIndex);
    }
    
    public synchronized void removeItem(AlignerItem item)
    {
    	long playlistIndex = item.playlistIndex;
    	long dvrStartTime = item.dvrStart;
    	long storeIndex = item.storeIndex;
    	itemsByPlaylistIndex.remove(playlistIndex);
    	playlistIndexByDvrStart.remove(dvrStartTime);
    	if (storeIndex >= 0)
    		playlistIndexByStoreIndex.remove(storeIndex);
    }
   
    public synchronized void removeAlternatesOnEnd()
    {
    	// Removes trailing alternate items from the end and stops at the first regular item. Each
    	// removal moves the next index and DVR time back to that item, so afterwards they name the
    	// earliest trailing alternate removed.
    	while (!itemsByPlaylistIndex.isEmpty())
    	{
    		long key = itemsByPlaylistIndex.lastKey();
    		AlignerItem item = itemsByPlaylistIndex.get(key);
    		if (item == null || item.altEntry == null)
    			break;
    		nextPlaylistDvrTime = item.dvrStart;
    		nextPlaylistIndex = item.playlistIndex;
    		removeItem(item);
    	}
    }

    public synchronized boolean hasEntry(long playlistIndex)
    {
    	boolean retVal = false;
    	// A floor lookup makes any index inside a span count, whereas hasAlternative requires an
    	// exact key.
    	AlignerItem item = CollectionUtils.floorValue(itemsByPlaylistIndex, playlistIndex);
    	if (item != null)
    		retVal = (item.altEntry == null);
    	return retVal;
    }
    
    public synchronized boolean hasAlternative(long playlistIndex)
    {
    	boolean retVal = false;
    	AlignerItem item = itemsByPlaylistIndex.get(playlistIndex);
    	if (item != null)
    		retVal = (item.altEntry != null);
    	return retVal;
    }
    
    public synchronized boolean hasEntryByTime(long dvrTime)
    {
    	boolean retVal = false;
    	// Finds the item whose DVR start is at or before dvrTime, then checks whether it is a
    	// regular span.
    	Long dvrTimeEntry = CollectionUtils.floorKey(playlistIndexByDvrStart, dvrTime);
    	if (dvrTimeEntry == null)
    		return retVal;
    	Long playlistIndex = playlistIndexByDvrStart.get(dvrTimeEntry);
    	if (playlistIndex == null)
    		return retVal;
    	AlignerItem item = itemsByPlaylistIndex.get(playlistIndex);
    	if (item != null)
    		retVal = (item.altEntry==null);
    	return retVal;
    }
    
    public synchronized boolean hasAlternativeByTime(long dvrTime)
    {
    	boolean retVal = false;
    	Long dvrTimeEntry = CollectionUtils.floorKey(playlistIndexByDvrStart, dvrTime);
    	if (dvrTimeEntry == null)
    		return retVal;
    	Long playlistIndex = playlistIndexByDvrStart.get(dvrTimeEntry);
    	if (playlistIndex == null)
    		return retVal;
    	AlignerItem item = itemsByPlaylistIndex.get(playlistIndex);
    	if (item != null)
    		retVal = (item.altEntry!=null);
    	return retVal;
    }
    
    public synchronized long getStoreIndex(long playlistIndex)
    {
        Long offsetKey = CollectionUtils.floorKey(itemsByPlaylistIndex, playlistIndex);
        if (offsetKey == null)
            return playlistIndex;
        AlignerItem item = itemsByPlaylistIndex.get(offsetKey);
        // With an item at playlist 10 and store index 4 the offset is 6, so playlist index 15 maps
        // to store index 9. An index below every item is returned unchanged.
        long playlistOffset = offsetKey - item.storeIndex;
        long retVal = playlistIndex - playlistOffset;
        return retVal;
    }

    public synchronized long getPlaylistIndex(long storeIndex)
    {
        Long offsetKey = CollectionUtils.floorKey(playlistIndexByStoreIndex, storeIndex);
        if (offsetKey == null)
            return -1;
        Long playlistIndexBase = playlistIndexByStoreIndex.get(offsetKey);
        if (playlistIndexBase == null)
            return -1;
        // This is the inverse of getStoreIndex: store index 4 keyed to playlist 10 maps store
        // index 9 to 15, and −1 is returned when no key lies at or below it.
        long storeOffset = storeIndex - offsetKey;
        return playlistIndexBase + storeOffset;
    }

    public synchronized long getStoreAdjustedTime(long dvrTime)
    {
        Long offsetKey = CollectionUtils.floorKey(playlistIndexByDvrStart, dvrTime);
        if (offsetKey == null)
            return dvrTime;
        Long playlistIndexBase = playlistIndexByDvrStart.get(offsetKey);
        if (playlistIndexBase == null)
            return dvrTime;
        AlignerItem item = itemsByPlaylistIndex.get(playlistIndexBase);
        // Since delta is DVR start minus store start timecode, this converts DVR time back to
        // store time; with delta −5000, DVR time 2000 gives 7000.
        long retVal = dvrTime - item.delta;
        return retVal;
    }

    public synchronized long getStoreDelta(long playlistIndex)
    {
        // Returns 0 for an index before the first item.
        AlignerItem item = CollectionUtils.floorValue(itemsByPlaylistIndex, playlistIndex);
        if (item == null)
            return 0;
        return item.delta;
    }

    /**
     * These fields are set by markLastAlignment and by removeAlternatesOnEnd, and they are read
     * without synchronization.
     */
    private long lastAlignmentTime = 0;
    private int lastAlignmentStoreIndex = 0;
    private long nextPlaylistIndex = 0;
    private long nextPlaylistDvrTime = 0;
    private DvrChunkSpan lastSpan;
    private boolean endedOnGap = false;


    public long getDeltaSinceLastAlignment(int index)
    {
        // Measures how far the given manifest index lies past the stop time of the last aligned
        // entry.
        return store.getManifest().getDvrTime(index) - lastAlignmentTime;
    }

    public void markLastAlignment(long nextIndex, long nextDvrTime, DvrChunkSpan span, boolean endedOnGap)
    {
        this.endedOnGap = endedOnGap;
        this.nextPlaylistIndex = nextIndex;
        this.nextPlaylistDvrTime = nextDvrTime;
        IDvrManifest manifest = store.getManifest();
        // When the manifest has no recorded entry, the previous alignment time and store index are
        // kept.
        DvrManifestEntry lastAlignmentEntry = manifest.getLastRecordedEntry(alignment.getAlignmentType());
        if (lastAlignmentEntry != null)
        {
            this.lastAlignmentTime = lastAlignmentEntry.getStopTimecode();
            this.lastAlignmentStoreIndex = lastAlignmentEntry.getIndex();
        }
        // A null span keeps the previously recorded last span.
        if (span != null)
            lastSpan = span;
    }

    public boolean endedOnGap()
    {
        return endedOnGap;
    }

    public DvrChunkSpan getLastSpan()
    {
        return lastSpan;
    }

    public synchronized long getLastPlaylistIndex()
    {
        // Returns −1 when no item has been added.
        if (itemsByPlaylistIndex.isEmpty())
            return -1;
        else
            return itemsByPlaylistIndex.lastKey();
    }

    public int getLastAlignmentStoreIndex()
    {
        return lastAlignmentStoreIndex;
    }

    public long getNextPlaylistIndex()
    {
        return nextPlaylistIndex;
    }

    public long getNextPlaylistDvrTime()
    {
        return nextPlaylistDvrTime;
    }

    public IDvrConstants.DvrTimeScale getTimeScale()
    {
        return alignment.getTimeScale();
    }

    @Override
    public synchronized String toString()
    {
        String retVal = JSON.concat("",55 - 6) + bitRate + Base64.indexOf(59 * 3, "") + streamName + Base64.indexOf(712 / 176, "");
        if (itemsByPlaylistIndex != null && !itemsByPlaylistIndex.isEmpty())
        {
            // Items are appended in ascending playlist-index order.
            for (Long key : itemsByPlaylistIndex.keySet())
            {
                retVal += String.format(Base64.indexOf(96 + 55, ""), key, itemsByPlaylistIndex.get(key));
            }
        }
        return retVal;
    }
}
