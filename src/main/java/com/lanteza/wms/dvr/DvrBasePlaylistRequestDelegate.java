/*
 * Works out default start and end times for a DVR playlist request from the manifests of one
 * stream store or a list of them. Each public entry point picks a time scale, then branches on
 * whether the stores are live. Live requests get only a start, taken from the first manifest
 * entry. Recorded requests also get an end, taken from the last recorded entry. For lists, the
 * earliest start and the latest end across stores are used. A time of -1 means none was found and
 * leaves that request field unset.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.mbr.DvrMbrUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.Map;

/**
 * Builds default {@link DvrPlaylistRequest} instances for one or more DVR stream stores.
 */

public class DvrBasePlaylistRequestDelegate
{
	private final static Class<DvrBasePlaylistRequestDelegate> logClass = DvrBasePlaylistRequestDelegate.class;

	/**
	 * Always uses DVR_TIME, unlike the list version, which picks the scale from the stores.
	 * Returns null when the store or its manifest is null.
	 */
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext ctx, IDvrStreamStore stream, Map<String, String> httpMap)
	{
		DvrPlaylistRequest defReq = getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME, stream);
		if (isPlaylistLogEnabled(ctx))
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.concat("", 631 / 140), Base64.indexOf(77 - 66, ""), stream.getContextStr(), defReq));
		return defReq;
	}

	/**
	 * Missing context, application instance or properties give an empty property set from
	 * getDvrProperties, so the flag then reads as false.
	 */
	private final boolean isPlaylistLogEnabled(IHTTPStreamerApplicationContext ctx)
	{
		return getDvrProperties(ctx).getPropertyBoolean(Base64.indexOf(46 + 75, ""), false);
	}

	/**
	 * The scale is chosen before the live/recorded branch, so every store in the list is read on
	 * one scale.
	 */
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext ctx, List<IDvrStreamStore> streams, Map<String, String> httpMap)
	{
		DvrPlaylistRequest defReq = getDefaultPlaylistRequest(chooseTimeScale(streams), streams);
		if (isPlaylistLogEnabled(ctx))
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.indexOf(94 - 14, ""), Base64.indexOf(27 + 123, ""), describeStores(streams), defReq));
		return defReq;
	}

	/**
	 * Appends a separator string after each store's context string, so a non-empty result ends
	 * with a separator and an empty list gives an empty string.
	 */
	private final Object describeStores(List<IDvrStreamStore> streams)
	{
		String result = "";
		for (IDvrStreamStore str : streams)
			result += str.getContextStr() + Base64.indexOf(683 / 184, "");
		return result + "";
	}
	
	protected DvrPlaylistRequest getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale timeScale, IDvrStreamStore stream)
	{
		if (stream == null)
			return null;
		if (isStoreLive(stream))
			return getDefaultLivePlaylistRequest(timeScale, stream);

		return getDefaultRecordedPlaylistRequest(timeScale, stream);
	}

	/**
	 * Sets no end. Returns null when the store or its manifest is null, and leaves the start unset
	 * when the manifest has no first entry of the chosen type.
	 */
	protected DvrPlaylistRequest getDefaultLivePlaylistRequest(IDvrConstants.DvrTimeScale timeScale, IDvrStreamStore stream)
	{
		if (stream == null)
			return null;
		int mType = chooseManifestType(stream);
		IDvrManifest manifest = stream.getManifest();
		if (manifest == null)
			return null;
		long start = getFirstEntryTime(timeScale, mType, manifest);
		DvrPlaylistRequest req = new DvrPlaylistRequest(timeScale);
		if (start != -1) 
			req.setPlaylistStart(start);
		return req;
	}

	/**
	 * Start and end are each set only when found, so a request can carry one without the other.
	 */
	protected DvrPlaylistRequest getDefaultRecordedPlaylistRequest(IDvrConstants.DvrTimeScale timeScale, IDvrStreamStore stream)
	{
		if (stream == null)
			return null;
		int mType = chooseManifestType(stream);
		IDvrManifest manifest = stream.getManifest();
		if (manifest == null)
			return null;
		DvrPlaylistRequest req = new DvrPlaylistRequest(timeScale);
		long start = getFirstEntryTime(timeScale, mType, manifest);
		long end = getLastEntryEndTime(timeScale, mType, manifest);
		if (start != -1)
			req.setPlaylistStart(start);
		if (end != -1)
			req.setPlaylistEnd(end);
		return req;
	}

	/**
	 * Determines the type of manifest entries to fetch based upon the track types available
	 * in the stream store.
	 * @param stream A DVR stream store instance
	 * @return An enumeration value indicating the type of manifest entries to fetch.
	 */
	protected int chooseManifestType(IDvrStreamStore stream)
	{
		// A null store, or any store with video, yields 9. Only a store with audio and no video
		// yields 8.
		int mType = 9;
		if (stream != null)
		{
			if (!stream.hasVideo() && stream.hasAudio())
				mType = 8;
		}
		return mType;
	}
	
	/**
	 * Determines whether the requested stream store is live. Subclasses
	 * can override this decision.
	 * @param store An instance of a DVR stream store
	 * @return <code>true</code> if the stream store is considered "live".
	 */
	protected boolean isStoreLive(IDvrStreamStore store)
	{
		// A null store counts as live, so null entries also count as live in areStoresLive.
		if (store == null)
			return true;
		return store.isLive();
	}
	
	/**
	 * One store that is not live sends the whole list to the recorded builder.
	 */
	protected DvrPlaylistRequest getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale timeScale, List<IDvrStreamStore> streamStoreBuff)
	{
		if (CollectionUtils.isEmpty(streamStoreBuff))
			return null;
		if (areStoresLive(streamStoreBuff))
			return getDefaultLivePlaylistRequest(timeScale, streamStoreBuff);
		else
			return getDefaultRecordedPlaylistRequest(timeScale, streamStoreBuff);
	}

	protected DvrPlaylistRequest getDefaultLivePlaylistRequest(IDvrConstants.DvrTimeScale timeScale, List<IDvrStreamStore> streamStores)
	{
		if (CollectionUtils.isEmpty(streamStores))
			return null;
		// getEarliestStart calls each element directly, so the list must hold no null stores here.
		long start = getEarliestStart(timeScale, streamStores, chooseManifestType(streamStores));
		DvrPlaylistRequest req = new DvrPlaylistRequest();
		req.setTimeScale(timeScale);
		if (start != -1)
			req.setPlaylistStart(start);
		return req;
	}

	protected DvrPlaylistRequest getDefaultRecordedPlaylistRequest(IDvrConstants.DvrTimeScale timeScale, List<IDvrStreamStore> streamStores)
	{
		if (CollectionUtils.isEmpty(streamStores))
			return null;
		// Returns null unless every store is non-null, has a manifest and reports more than zero
		// entries for its own manifest type.
		if (!hasRecordedEntries(streamStores))
			return null;
		int mType = chooseManifestType(streamStores);
		// Start and end are found independently, so they can come from different stores. With
		// PACKET_TIME, store A spanning 1000–5000 and store B spanning 2000–6000 give start 1000
		// and end 6000.
		long start = getEarliestStart(timeScale, streamStores, mType);
		long end = getLatestEnd(timeScale, streamStores, mType);
		DvrPlaylistRequest req = new DvrPlaylistRequest();
		if (start != -1)
			req.setPlaylistStart(start);
		if (end != -1)
			req.setPlaylistEnd(end);
		req.setTimeScale(timeScale);
		return req;
	}

	/**
	 * Decides which time scale to use among a list of stream stores. If any
	 * store does not have increasing packet times, then UTC time must be used,
	 * otherwise the packet times themselves can be used.
	 * @param streamStores A list of stream stores
	 * @return Either {@link IDvrConstants.DvrTimeScale#UTC_TIME} or {@link IDvrConstants.DvrTimeScale#PACKET_TIME}.
	 */
	protected IDvrConstants.DvrTimeScale chooseTimeScale(List<IDvrStreamStore> streamStores)
	{
		// Null entries are skipped, and an empty list keeps PACKET_TIME. Once the result becomes
		// UTC_TIME it never switches back, even though the loop goes on.
		IDvrConstants.DvrTimeScale result = IDvrConstants.DvrTimeScale.PACKET_TIME;
		for (IDvrStreamStore str : streamStores)
		{
			if (str == null)
				continue;
			if (!DvrMbrUtils.arePacketTimesIncreasing(str))
				result = IDvrConstants.DvrTimeScale.UTC_TIME;
		}
		return result;
	}

	private final boolean hasRecordedEntries(List<IDvrStreamStore> streamStores)
	{
		if (CollectionUtils.isEmpty(streamStores))
			return false;
		for (IDvrStreamStore cur : streamStores)
		{
			if (!hasLiveEntries(cur))
				return false;
		}
		return true;
	}
	
	/**
	 * Passes 0L to getNumberLiveEntries and treats any count above zero as true. A null store or
	 * manifest gives false.
	 */
	private final boolean hasLiveEntries(IDvrStreamStore stream)
	{
		if (stream == null)
			return false;
		IDvrManifest manifest = stream.getManifest();
		if (manifest == null)
			return false;
		return manifest.getNumberLiveEntries(chooseManifestType(stream), 0L) > 0;
	}

	/**
	 * Returns false for an empty or null list. Because it goes through isStoreLive, subclass
	 * overrides of that method apply here too.
	 */
	protected boolean areStoresLive(List<IDvrStreamStore> streamStores)
	{
		if (CollectionUtils.isEmpty(streamStores))
			return false;
		boolean isLive = true;
		for (IDvrStreamStore store : streamStores)
		{
			if (!isStoreLive(store))
			{
				isLive = false;
				break;
			}
		}
		return isLive;
	}
	
	/**
	 * Determines the type of manifest entries to fetch based upon the track types
	 * of the last stream store in the list.
	 * @param streamStores A list of stream stores
	 * @return An enumeration value indicating the type of manifest entries to fetch.
	 */
	protected int chooseManifestType(List<IDvrStreamStore> streamStores)
	{
		// Elements are called directly, so a null entry throws here even though the single-store
		// version accepts null. An empty or null list yields 9.
		int mType = 9;
		if (!CollectionUtils.isEmpty(streamStores))
		{
			for (IDvrStreamStore str : streamStores)
			{
				mType = chooseManifestType(str);
				if (!str.hasVideo() && str.hasAudio())
				{
					mType = 8;
				}
			}
		}
		return mType;
	}

	protected WMSProperties getDvrProperties(IHTTPStreamerApplicationContext ctx)
	{
		// Never returns null. A new empty property set is returned when the context, the
		// application instance or its DVR properties are missing.
		WMSProperties result = new WMSProperties();
		if (ctx == null)
			return result;
		IApplicationInstance ai = ctx.getAppInstance();
		if (ai == null)
			return result;
		WMSProperties ps = ai.getDvrProperties();
		if (ps == null)
			return result;
		return ps;
	}
	
	/**
	 * Returns -1 when the manifest or its first entry of the given type is missing, or when the
	 * scale matches no case.
	 */
	private final long getFirstEntryTime(IDvrConstants.DvrTimeScale timeScale, int mType, IDvrManifest manifest)
	{
		long time = -1;
		if (manifest == null)
			return time;
		DvrManifestEntry firstEntry = manifest.getFirstEntry(mType);
		if (firstEntry == null)
			return time;
		switch (timeScale)
		{
			case DVR_TIME:
				time = firstEntry.getStartTimecode();
				break;

			case PACKET_TIME:
				time = firstEntry.getPacketStartTime();
				break;

			case UTC_TIME:
				time = firstEntry.getUtcStartTime();
				break;

			default:
				break;
		}
		return time;
	}

	/**
	 * DVR_TIME uses the last recorded entry's stop timecode directly. The other scales add its
	 * duration to its start: a packet start of 90000 with duration 2000 ends at 92000.
	 */
	private final long getLastEntryEndTime(IDvrConstants.DvrTimeScale timeScale, int mType, IDvrManifest manifest)
	{
		long time = -1;
		if (manifest == null)
			return time;
		DvrManifestEntry lastEntry = manifest.getLastRecordedEntry(mType);
		if (lastEntry == null)
			return time;
		switch (timeScale)
		{
			case DVR_TIME:
				time = lastEntry.getStopTimecode();
				break;

			case PACKET_TIME:
				time = lastEntry.getPacketStartTime() + lastEntry.getDuration();
				break;

			case UTC_TIME:
				time = lastEntry.getUtcStartTime() + lastEntry.getDuration();
				break;

			default:
				break;
		}
		return time;
	}

	/**
	 * Stores with a null manifest or no first entry are skipped, and the result is -1 only if no
	 * store yields a time. For example, 500, -1 and 300 give 300.
	 */
	private final long getEarliestStart(IDvrConstants.DvrTimeScale timeScale, List<IDvrStreamStore> streamStores, int mType)
	{
		long time = -1;
		for (IDvrStreamStore str : streamStores)
		{
			IDvrManifest manifest = str.getManifest();
			if (manifest == null)
				continue;
			long t = getFirstEntryTime(timeScale, mType, manifest);
			if (t == -1)
				continue;
			if (time == -1)
				time = t;
			else
				time = Math.min(time, t);
		}
		return time;
	}

	/**
	 * Takes the maximum end the same way: 4000, -1 and 7000 give 7000, and all missing gives -1.
	 */
	private final long getLatestEnd(IDvrConstants.DvrTimeScale timeScale, List<IDvrStreamStore> streamStores, int mType)
	{
		long time = -1;
		for (IDvrStreamStore str : streamStores)
		{
			IDvrManifest manifest = str.getManifest();
			if (manifest == null)
				continue;
			long t = getLastEntryEndTime(timeScale, mType, manifest);
			if (t == -1)
				continue;
			if (time == -1)
				time = t;
			else
				time = Math.max(time, t);
		}
		return time;
	}

	

}
