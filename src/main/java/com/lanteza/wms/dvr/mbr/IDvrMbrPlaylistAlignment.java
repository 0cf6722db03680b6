/*
 * Declares a set of multi-bitrate DVR stores whose chunk indexes are mapped onto one shared
 * playlist index. Entries are added and found by stream name or by bitrate, the bitrate sets are
 * read ordered relative to a given rate, and a store index or a time in a source store is turned
 * into an aligned entry; recalculateAlignment and recalculateHighwater rebuild the mapping.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.Set;

/**
 * Aligns the chunks of the stores of a multi-bitrate DVR stream so that their playlists line up.
 */
public interface IDvrMbrPlaylistAlignment
{
	public String getId();

	public String getDebugId();

	public WMSProperties getProperties();

	public int getAlignmentType();

	public IDvrConstants.DvrTimeScale getTimeScale();

	public int getMinimumGapSize();

	public int size();

	public void add(DvrPlaylistAlignmentEntry entry);

	public DvrPlaylistAlignmentEntry get(String streamName);

	public Set<Long> getBitRates();

	public Set<Long> getLowerBitRates(Long bitRate);

	public Set<Long> getHigherBitRates(Long bitRate);

	public IDvrStreamStore getStore(Long bitRate);

	public DvrPlaylistAlignmentEntry getAlignmentByBitrate(Long bitRate);

	public long getPlaylistIndexByStoreIndex(IDvrStreamStore store, long storeIndex);

	public DvrMbrAlignedEntry getAlignedEntryByIndex(IDvrStreamStore sourceStore, long index);

	public DvrMbrAlignedEntry getAlignedEntryByTime(IDvrStreamStore sourceStore, long time);

	public void recalculateAlignment(boolean forceFullRebuild);

	public void recalculateHighwater();
}
