package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestTimeMapEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.IDvrTimeMap;
import com.lanteza.wms.dvr.TimeMapRecord;

import java.util.Collection;

/**
 * Helpers for multi-bitrate DVR alignment.
 */
public class DvrMbrUtils
{
	/**
	 * @return packet time if the packet times of all stores increase, else UTC time
	 */
	public static IDvrConstants.DvrTimeScale chooseAlignmentTimeScale(Collection<IDvrStreamStore> streamStores)
	{
		// A null collection or null stores keep the packet default. One store with non-increasing
		// packet times switches the whole alignment to UTC.
		IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.PACKET_TIME;
		if (streamStores == null)
			return timeScale;

		for (IDvrStreamStore streamStore : streamStores)
		{
			if (streamStore != null && !arePacketTimesIncreasing(streamStore))
				timeScale = IDvrConstants.DvrTimeScale.UTC_TIME;
		}
		return timeScale;
	}

	/**
	 * @return true if each time mapping of the store starts at a later packet time than the one before it
	 */
	public static boolean arePacketTimesIncreasing(IDvrStreamStore streamStore)
	{
		IDvrManifest manifest = streamStore.getManifest();
		// A store without a manifest or time map counts as increasing.
		if (manifest == null)
			return true;

		IDvrTimeMap timeMap = manifest.getTimeMap();
		if (timeMap == null)
			return true;

		TimeMapRecord previous = null;
		for (DvrManifestEntry entry : timeMap.getRecordedEntries())
		{
			// Other entries and null mappings are skipped, so each mapping is compared with the
			// last valid one.
			if (!(entry instanceof DvrManifestTimeMapEntry))
				continue;

			TimeMapRecord current = ((DvrManifestTimeMapEntry) entry).getTimeMapping();
			if (current == null)
				continue;

			// Strict order: timecodes 1000 then 1000 already return false.
			if (previous != null && current.packetTimecode <= previous.packetTimecode)
				return false;
			previous = current;
		}
		return true;
	}
}
