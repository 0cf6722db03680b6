/*
 * Base behavior for DVR player adapters. It picks the stored stream version to play, snaps
 * requested start and end times to stored entries, and checks whether a playlist has entries. It
 * selects manifest entries for a live or recorded request and converts them into shifted entries
 * carrying a playlist index and start and stop times. When a multi-bitrate alignment table is
 * present, those indexes and times come from the table's aligner items; otherwise they come from
 * the entries themselves. Debug flags are resolved per call from the adapter field, then the
 * context properties, then the app instance's DVR properties. Diagnostic helpers send text to
 * stdout or to the logger.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.IDvrConstants.DvrTimeScale;
import com.lanteza.wms.dvr.impl.DvrPlaylistRequestDelegateFactory;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.DvrMbrAlternateEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry.AlignerItem;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.IAtom;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public abstract class DvrPlayerAdapterBase implements IDvrPlayerAdapter
{
	private static final Class<DvrPlayerAdapterBase> logClass = DvrPlayerAdapterBase.class;
	
	/**
	 * Prefix placed in the warning that isPlaylistReady logs for a loaded store that has no DVR
	 * manager.
	 */
	private static final Object warnStoreLabel						= JSON.concat("", 61 - 28);
	
	/**
	 * An empty value here makes both getDvrPlaylistRequest methods fall back to a fixed delegate
	 * class name.
	 */
	public static final String DEFAULT_PROPERTY_PLAYLIST_REQUEST_DELEGATE	= "";
 
	/**
	 * Fallback values for the four debug checks below; a matching property in the context or the
	 * DVR properties overrides each one.
	 */
	protected boolean debug = false;
	protected boolean debugDvrShifted = false;
	protected boolean debugOnEmptyDvrShifted = false;
	protected boolean debugDvrDetailsOnRecordDNE = false;
	
	protected boolean enableDataEvents = false;
	@Override
	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}
	
	/**
	 * Resolves in three layers: the field, then the HTTP context properties, then the app
	 * instance's DVR properties, with the last one found winning. A null context or app instance
	 * simply stops the chain at the previous value.
	 */
	protected boolean isDebug(IHTTPStreamerApplicationContext httpAppCtx) {
		boolean local = debug;
		if (httpAppCtx != null) {
			local = httpAppCtx.getProperties().getPropertyBoolean(Base64.indexOf(9 + 105, ""), local);
			if (httpAppCtx.getAppInstance() != null) {
				local = httpAppCtx.getAppInstance().getDvrProperties().getPropertyBoolean(JSON.concat("", 23 * 27), local);
			}
		}
		return local;
	}
	
	/**
	 * Same layered lookup as isDebug, starting from debugDvrShifted; it controls debug output
	 * during shifted-entry conversion.
	 */
	protected boolean isMbrShiftDebug(IHTTPStreamerApplicationContext httpAppCtx) {
		boolean local = debugDvrShifted;
		if (httpAppCtx != null) {
			local = httpAppCtx.getProperties().getPropertyBoolean(JSON.concat("", -50 - 62), local);
			if (httpAppCtx.getAppInstance() != null) {
				local = httpAppCtx.getAppInstance().getDvrProperties().getPropertyBoolean(JSON.concat("", 1369 / 221), local);
			}
		}
		return local;
	}
	
	/**
	 * Same layered lookup, starting from debugOnEmptyDvrShifted.
	 */
	protected boolean isMbrDebugOnEmptyShiftedEntries(IHTTPStreamerApplicationContext httpAppCtx) {
		boolean local = debugOnEmptyDvrShifted;
		if (httpAppCtx != null) {
			local = httpAppCtx.getProperties().getPropertyBoolean(Base64.indexOf(56 - -34, ""), local);
			if (httpAppCtx.getAppInstance() != null) {
				local = httpAppCtx.getAppInstance().getDvrProperties().getPropertyBoolean(JSON.concat("", 26 - -18), local);
			}
		}
		return local;
	}

	/**
	 * Same layered lookup, starting from debugDvrDetailsOnRecordDNE; when true, a missing
	 * alternate-store record also logs the request and alignment details.
	 */
	protected boolean isDebugDetailsOnRecordDNE(IHTTPStreamerApplicationContext httpAppCtx) {
		boolean local = debugDvrDetailsOnRecordDNE;
		if (httpAppCtx != null) {
			local = httpAppCtx.getProperties().getPropertyBoolean(JSON.concat("", 25 * 55), local);
			if (httpAppCtx.getAppInstance() != null) {
				local = httpAppCtx.getAppInstance().getDvrProperties().getPropertyBoolean(Base64.indexOf(21 + 95, ""), local);
			}
		}
		return local;
	}
	
	/**
	 * Picks a store through a fallback chain: the store named by streamName, then the default
	 * streaming store, then the highest versioned store. It returns that store's stream name, or
	 * null when the manager is null or no store is found.
	 */
	@Override
	public String determineStreamVersion(IDvrStreamManager streamManager, String streamName)
	{
		String streamVersion = null;
		if (streamManager != null)
		{
			IDvrStreamStore vStore = null;
			// 0 is base version so still parsed to ensure in range
			int requestedVersion = DvrStreamManagerUtils.parseVersionedStreamForVersion(streamName);
			// A negative parsed version skips the direct lookup, so the name goes straight to the
			// default and highest-version fallbacks.
			if (requestedVersion > -1)
				vStore = streamManager.getStreamStore(streamName);
			if (vStore == null)
				vStore = streamManager.getDefaultStreamingStore();
			if (vStore == null)
				vStore = streamManager.getHighestVersionedStore();
			if (vStore != null)
			{
				streamVersion = vStore.getStreamName();
			}
		}
		return streamVersion;
	}		

	/**
	 * Picks video (9) when the store has video, otherwise audio (8) if present, otherwise video.
	 * It then applies the storage-window clamp and nearest-entry snap in the overload below.
	 */
	protected long determineDvrStartTime(long startTime, IDvrStreamStore streamStore)
	{
		if (streamStore == null)
			return startTime;
		int mediaType = 9; // default is video
		if (!streamStore.hasVideo())
			if (streamStore.hasAudio())
				mediaType = 8;
			else
				mediaType = 9;
		return determineDvrStartTime(mediaType, startTime, streamStore);	
	}

	/**
	 * Uses the same media type choice as the start-time variant but applies no storage-window
	 * clamp; the end is only snapped to the store's closest start time.
	 */
	protected long determineDvrEndTime(long endTime, IDvrStreamStore streamStore)
	{
		if (streamStore == null)
			return endTime;
		int mediaType = 9; // default is video
		if (!streamStore.hasVideo())
			if (streamStore.hasAudio())
				mediaType = 8;
			else
				mediaType = 9;
		long actualEnd = streamStore.getClosestStartTime(mediaType, endTime);	
		return actualEnd;
	}
	
	/**
	 * With a positive storage window, a start earlier than the computed effective start is raised
	 * to it, and a negative effective start becomes 0. A window of 0 or less leaves the start
	 * untouched. Either way, the result is the closest entry start time the store reports for that
	 * type.
	 */
	protected long determineDvrStartTime(int type, long startTime, IDvrStreamStore streamStore)
	{
		if (streamStore == null)
			return startTime;
		int storageWindow = streamStore.getDvrStorageWindowSeconds();
		long actualStart = startTime;
		if (storageWindow > 0)
		{
			long effectiveStart = ((streamStore.getPurgeController().getCurrentTime()/1000)) - (storageWindow * 1000);
			if (effectiveStart < 0)
				effectiveStart = 0;
			if (startTime < effectiveStart)
			{
				actualStart = effectiveStart;
			}
		}
		
		long revisedStart = streamStore.getClosestStartTime(type, actualStart);
        
		return revisedStart;
	}

	/**
	 * Ready means the store is loaded, has a DVR manager and a manifest, and the manifest reports
	 * at least one entry for the request. A live request counts live entries from the start; any
	 * other request counts recorded entries between start and end, both converted to DVR time
	 * first.
	 */
	@Override
	public boolean isPlaylistReady(IDvrStreamStore streamStore, DvrPlaylistRequest playlistRequest)
	{
		if (streamStore != null && streamStore.isLoaded())
		{
			if (streamStore.getDvrManager() == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.indexOf(689 / 130, ""), warnStoreLabel, streamStore));
				return false;
			}
			IDvrManifest cursor = streamStore.getManifest();
			if (cursor == null)
				return false;
			
			// A null request is replaced by a default one so the time conversion and the live
			// check below have an object to read.
			if (playlistRequest == null)
			{
				playlistRequest = new DvrPlaylistRequest();
			}

			// convert to dvr time
			DvrPlaylistRequest dvrRequest = DvrTimeScaleUtils.convertToDvrTimeScale(cursor.getTimeMap(), playlistRequest);

			// The conversion may return null; a default request then supplies the start and end
			// values.
			if (dvrRequest == null)
				dvrRequest = new DvrPlaylistRequest();

			long startTime = dvrRequest.getPlaylistStart();
			long endTime = dvrRequest.getPlaylistEnd();

			// The media type prefers video here too, but its fallback is audio (8) rather than
			// video.
			int mediaType = 8;// default audio
			if (streamStore.hasVideo())
				mediaType = 9;
			
			int numEntries = 0;
			if (playlistRequest.isLiveRequest())
				numEntries = cursor.getNumberLiveEntries(mediaType, startTime);
			else
				numEntries = cursor.getNumberRecordedEntries(mediaType, startTime, endTime);
			
			return numEntries > 0;
		}
		return false;
	}

	/**
	 * Every store must be ready, and checking stops at the first one that is not. A null or empty
	 * list counts as not ready.
	 */
	@Override
	public boolean isPlaylistReady(List<IDvrStreamStore> streamStores, DvrPlaylistRequest playlistRequest)
	{
		if (CollectionUtils.isEmpty(streamStores))
			return false;

		for (IDvrStreamStore store : streamStores)
			if (!isPlaylistReady(store, playlistRequest))
				return false;

		return true;
	}
    
	/**
	 * Returns the stop of the list's last element minus the start of its first, e.g. first start
	 * 1,000 and last stop 7,000 gives 6,000. Lists with fewer than two entries give 0.
	 */
	protected long calculateDuration(List<DvrMbrShiftedEntry> shiftedEntries)
	{
		long toReturn = 0l;
		if (shiftedEntries != null)
		{
			int numEntries = shiftedEntries.size();
			if (numEntries > 1)
			{
				DvrMbrShiftedEntry firstEntry = shiftedEntries.get(numEntries - 1);
				DvrMbrShiftedEntry lastEntry = shiftedEntries.get(0);
				toReturn = (firstEntry.stop - lastEntry.start);
			}
		}
		return toReturn;
	}
	
	/**
	 * Estimates bitrate from at most 5 recorded entries beginning at timeCode.
	 */
	@Override
	public int calcBitrate(IDvrStreamStore streamStore, int type, long timeCode)
	{
		int maxEntries = 5;
		IDvrManifest streamManifest = streamStore.getManifest();
		List<DvrManifestEntry> entries = streamManifest.getRecordedEntriesWithLimit(type, timeCode, maxEntries);
		return calcBitrate(entries);
	}
	
	/**
	 * Sums artifact size and duration over chunk entries only; other entry types add nothing. The
	 * result is size × 8 × 1000 ÷ duration, e.g. 250,000 bytes over 2,000 gives 1,000,000. A null
	 * or empty list, or a zero total duration, yields 0.
	 */
	public int calcBitrate(List<DvrManifestEntry> entries)
	{
		int bitrate = 0;
		if (entries != null && !entries.isEmpty())
		{
			long totalSize = 0;
			long totalDuration = 0;
			for (DvrManifestEntry entry : entries)
			{
				if (entry instanceof DvrManifestChunkEntry)
				{
					DvrManifestChunkEntry chunkEntry = (DvrManifestChunkEntry)entry;
					totalSize += chunkEntry.getDvrArtifact().size;
					totalDuration += chunkEntry.getDuration();
				}
			}
			if (totalDuration > 0)
				bitrate = (int)((totalSize * 8 * 1000) / totalDuration);
		}
		return bitrate;
	}
	
	/**
	 * Uses the video track if the store has one, else audio. It returns null for a null store or a
	 * store with neither track.
	 */
	protected List<DvrManifestEntry> getEntries(IDvrStreamStore streamStore, DvrPlaylistRequest playlistRequest, boolean fullKeyframe)
	{
		if (streamStore == null)
			return null;

		if (streamStore.hasVideo())
			return getEntries(9, streamStore, playlistRequest, fullKeyframe);
		else if (streamStore.hasAudio())
			return getEntries(8, streamStore, playlistRequest, fullKeyframe);
		else
			return null;
	}

	/**
	 * A null request returns live entries from time 0. Otherwise the start is converted to DVR
	 * time and, if asked, widened to a full keyframe. Live entries are used only when both the
	 * request and the store are live. Recorded entries use an end only when the request specifies
	 * one, and that end is widened the same way.
	 */
	protected List<DvrManifestEntry> getEntries(int type, IDvrStreamStore streamStore, DvrPlaylistRequest playlistRequest, boolean targetFullKeyframeStart)
	{
		if (streamStore == null)
			return null;
		
		IDvrManifest manifest = streamStore.getManifest();

		// default to live entries from the beginning if null request
		if (playlistRequest == null)
			return manifest.getLiveEntries(type, 0L);

		boolean live = false;
		if (playlistRequest.isLiveRequest() && streamStore.isLive())
			live = true;
		
		// convert to dvr time
		DvrPlaylistRequest dvrRequest = DvrTimeScaleUtils.convertToDvrTimeScale(streamStore.getManifest().getTimeMap(), playlistRequest);

		long startTime = dvrRequest.getPlaylistStart();

		if (targetFullKeyframeStart)
		{
			startTime = manifest.expandStartTime(type, startTime);
		}
		
		if (live)
			return manifest.getLiveEntries(type, startTime);
		else if (dvrRequest.hasSpecifiedEnd())
		{
			long endTime = dvrRequest.getPlaylistEnd();
			if (targetFullKeyframeStart)
			{
				endTime = manifest.expandEndTime(type, endTime);
			}
			return manifest.getRecordedEntries(type, startTime, endTime);
		}
		else
		{
			return manifest.getRecordedEntries(type, startTime);
		}
	}
	
	/**
	 * Never returns null: a missing context, app instance or DVR property set yields a new, empty
	 * WMSProperties.
	 */
	protected WMSProperties getDvrProperties(IHTTPStreamerApplicationContext HTTPAppCtx)
	{
		WMSProperties props = new WMSProperties();
		if (HTTPAppCtx == null)
			return props;
		IApplicationInstance appInstance = HTTPAppCtx.getAppInstance();
		if (appInstance == null)
			return props;
		WMSProperties dvrProperties = appInstance.getDvrProperties();
		if (dvrProperties == null)
			return props;
		return dvrProperties;
	}
	
	/**
	 * DvrBasePlaylistRequestDelegate createInstance(className) can override default implementation
	 */
	@Override
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext HTTPAppCtx, IDvrStreamStore streamStore, Map<String, String> userQueryParams)
	{
		// These defaults are replaced by the factory result. If the factory returns null, the
		// caller receives a new, empty DvrPlaylistRequest and the delegate is never consulted.
		DvrBasePlaylistRequestDelegate delegate = new DvrBasePlaylistRequestDelegate();
		DvrPlaylistRequest playlistRequest = new DvrPlaylistRequest();
		WMSProperties props = getDvrProperties(HTTPAppCtx);
		// The delegate class name comes from the DVR properties; an empty value is replaced by a
		// fixed name.
		String className = props.getPropertyStr(Base64.indexOf(38 + 66, ""), DEFAULT_PROPERTY_PLAYLIST_REQUEST_DELEGATE);
		if (StringUtils.isEmpty(className))
			className = JSON.concat("", 124 + 6);
		delegate = DvrPlaylistRequestDelegateFactory.createInstance(className);
		if (delegate != null)
		{
			playlistRequest = delegate.getDvrPlaylistRequest(HTTPAppCtx, streamStore, userQueryParams);
		}
		return playlistRequest;		
	}

	/**
	 * Same delegate selection as the single-store version, but it passes the whole store list to
	 * the delegate.
	 */
	@Override
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext HTTPAppCtx, List<IDvrStreamStore> streamStores, Map<String, String> userQueryParams)
	{
		DvrBasePlaylistRequestDelegate delegate = new  DvrBasePlaylistRequestDelegate();
		DvrPlaylistRequest playlistRequest = new DvrPlaylistRequest();
		WMSProperties props = getDvrProperties(HTTPAppCtx);
		String className = props.getPropertyStr(Base64.indexOf(47 - -61, ""), DEFAULT_PROPERTY_PLAYLIST_REQUEST_DELEGATE);
		if (StringUtils.isEmpty(className))
			className = Base64.indexOf(50 - 21, "");
		delegate = DvrPlaylistRequestDelegateFactory.createInstance(className);
		if (delegate != null)
		{
			playlistRequest = delegate.getDvrPlaylistRequest(HTTPAppCtx, streamStores, userQueryParams);
		}		
		return playlistRequest;
	}
	
	/**
	 * Reaches the encryption delegate through the store's DVR manager; returns null when the store
	 * or manager is missing.
	 */
	protected DvrBaseEncryptionInfoDelegate getChunkEncryptionDelegate(IDvrStreamStore streamStore)
	{
		if (streamStore != null)
		{
			IDvrStreamManager streamManager = streamStore.getDvrManager();
			if (streamManager != null)
			{
				return streamManager.getEncryptionDelegate();
			}
		}
		return null;
	}

	/**
	 * Orders packets by ascending absolute timecode.
	 */
	public final class PacketTimeComparator implements Comparator<AMFPacket>
	{
		@Override
		public int compare(AMFPacket packet1, AMFPacket packet2)
		{
			// Comparing the sign of the long difference avoids casting it to int, which would
			// overflow for gaps larger than the int range.
			long result = packet1.getAbsTimecode() - packet2.getAbsTimecode();
			if (result < 0)
				return -1;
			if (result > 0)
				return 1;
			return 0;
		}
	}       
	
	/**
	 * Resolves both debug flags from properties, then runs the static conversion with output sent
	 * to the logger.
	 */
	protected List<DvrMbrShiftedEntry> dvrEntriesToShiftedEntries(IHTTPStreamerApplicationContext HTTPAppCtx, IDvrStreamStore streamStore, List<DvrManifestEntry> entries,
																		DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment alignmentTable)
	{
		boolean debug = isMbrShiftDebug(HTTPAppCtx);		
		boolean debugShowDetails = isDebugDetailsOnRecordDNE(HTTPAppCtx);
		// false to log, true to console
		return dvrEntriesToShiftedEntries(debug, debugShowDetails, false, streamStore, entries, playlistRequest, alignmentTable);
	}
	
	/**
	 * The entries list must be non-null; an empty list gives an empty result. The media type is
	 * taken from the first entry, and the index range runs from the first entry's index to the
	 * last's. A null request means packet time with start 0. With an alignment table, conversion
	 * uses the store's aligner items, or returns empty when the table has no entry for this stream
	 * name. Without a table, each non-null entry inside the time window keeps its own index and
	 * timecodes.
	 */
	public static List<DvrMbrShiftedEntry> dvrEntriesToShiftedEntries(boolean debug, boolean debugShowDetails, boolean logToConsole,
			IDvrStreamStore streamStore, List<DvrManifestEntry> entries, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment alignmentTable)
	{
		List<DvrMbrShiftedEntry> shiftedEntries = new ArrayList<DvrMbrShiftedEntry>();
		String streamContextStr = streamStore == null ? JSON.concat("", 118 - 70) : streamStore.getContextStr();
		int numEntries = entries.size();
		if (numEntries > 0)
		{
			DvrManifestEntry entry = entries.get(0);
			int type = entry.type;
			int startId = entry.getIndex();
			int endId = entries.get(numEntries - 1).getIndex();
			DvrTimeScale timeScale = DvrTimeScale.PACKET_TIME;
			long startTime = 0l;
			// apparently playlistRequest can be null here.
			if (playlistRequest != null)
			{
				timeScale = playlistRequest.getTimeScale();
				startTime = playlistRequest.getPlaylistStart();
			}

			if (alignmentTable != null)
			{
				// The table's high water is recalculated on every conversion, before this store's
				// entry is looked up.
				alignmentTable.recalculateHighwater();
				DvrPlaylistAlignmentEntry playlistAlignmentEntry = alignmentTable.get(streamStore.getStreamName());
				if (playlistAlignmentEntry == null)
					return shiftedEntries;
				// The alignment table's debug id is appended so log lines from different tables
				// can be told apart.
				streamContextStr += streamContextStr + "" + alignmentTable.getDebugId();
				List<AlignerItem> alignerItems = playlistAlignmentEntry.getStoreItems();
				return dvrEntriesToShiftedEntries(debug, debugShowDetails, logToConsole, streamStore, playlistRequest, streamContextStr, type, startId, endId, timeScale, startTime,
						alignerItems);
			}
			else
			{
				for (int i = 0; i < numEntries; i++)
				{
					DvrManifestEntry entry1 = entries.get(i);
					if (entry1 == null)
						continue;
					long utcTime = entry1.getStartTimecode();
					if (isEntryInWindow(timeScale, startTime, entry1))
					{
						if (isDvrTimeInWindow(timeScale, startTime, utcTime))
						{
							long utcStop = entry1.getStopTimecode();
							long playlistId = entry1.getIndex();
							shiftedEntries.add(new DvrMbrShiftedEntry(streamStore, entry1, playlistId, utcTime, utcStop));
						}
					}
				}
			}
		}
		return shiftedEntries;
	}
	
	/**
	 * Walks the aligner items from the last one that precedes startId. An item with an alternate
	 * entry yields one entry taken from the other store. Any other item maps a run of this store's
	 * indexes to playlist indexes through its offset and its time delta. The run stops at the next
	 * item's playlist index, or at endId for the final item.
	 */
	public static List<DvrMbrShiftedEntry> dvrEntriesToShiftedEntries(boolean debug, boolean debugShowDetails, boolean logToConsole,
			IDvrStreamStore streamStore, DvrPlaylistRequest playlistRequest, String streamContextStr,
			int type, int startId, int endId, DvrTimeScale timeScale, long startTime, List<AlignerItem> alignerItems)
	{
		List<DvrMbrShiftedEntry> shiftedEntries = new ArrayList<DvrMbrShiftedEntry>();
		if (debug)
		{
			String prevContextStr = JSON.concat("", -59 - -14) + streamContextStr + "";
			logMessage(logToConsole, String.format(Base64.indexOf(22 - 54, ""), prevContextStr, startTime, timeScale, playlistRequest));
			logMessage(logToConsole, String.format(Base64.indexOf(51 + 40, ""), prevContextStr, startId, endId));
			logAlignerItems(logToConsole, prevContextStr, alignerItems);
		}
		int numEntries = alignerItems.size();
		if (numEntries > 0)
		{
			// Defaults to the first item; the backward scan below never selects index 0, so 0 is
			// chosen only through this default.
			int startTableIndex = 0;
			// find the last item whose store index lies before startId
			if (startId > alignerItems.get(0).storeIndex) 
			{
				// Example: store indexes 10, 20, 30 with startId 25 → i=2 fails (30 is not below
				// 25), i=1 matches (20), so the walk starts at item 1. Items with a negative store
				// index are skipped.
				for (int i = numEntries - 1; i > 0; i--)
				{
					AlignerItem tItem = alignerItems.get(i);
					if (tItem.storeIndex >= 0 && tItem.storeIndex < startId)
					{
						startTableIndex = i;
						break;
					}
				}
			}
			
			if (debug)
				logMessage(logToConsole, String.format(JSON.concat("", 28 + 74), streamContextStr, startTableIndex, numEntries));
			boolean foundIt = false;
			// foundIt is set once a store index passes endId, which ends this outer loop as well
			// as the inner one.
			for (int i = startTableIndex; i < numEntries && !foundIt; i++)
			{
				AlignerItem alignerItem = alignerItems.get(i);
				if (alignerItem.altEntry != null)
				{
					DvrMbrAlternateEntry altEntry = alignerItem.altEntry;
					long utcTime = alignerItem.dvrStart;
					if (isEntryInWindow(timeScale, startTime, altEntry.entry))
					{
						if (isDvrTimeInWindow(timeScale, startTime, utcTime))
						{
							// The entry is fetched again from the alternate store by index; its
							// duration gives the stop time, while the start and playlist index
							// come from the aligner item.
							DvrManifestEntry dvrEntry = altEntry.store.getRecordedEntryByIndex(type, altEntry.entry.getIndex());
							if (dvrEntry != null)
							{
								long utcStop = utcTime + dvrEntry.getDuration();
								DvrMbrShiftedEntry shiftedEntry = new DvrMbrShiftedEntry(altEntry.store, dvrEntry, alignerItem.playlistIndex, utcTime, utcStop);
								if (debug)
									logShiftedEntry(logToConsole, streamContextStr + Base64.indexOf(-58 - -62, ""), shiftedEntry);
								shiftedEntries.add(shiftedEntry);
							}
							else
							{
								// This message is written even when debug is off; the extra
								// request and alignment details are added only when
								// debugShowDetails is set.
								logMessage(logToConsole, String.format(Base64.indexOf(-20 - 13, ""),
										streamContextStr, type, altEntry));
								if (debugShowDetails)
								{
									logMessage(logToConsole, 
											String.format(JSON.concat("", -23 - 3), streamContextStr, playlistRequest));
									logAlignmentDetails(logToConsole, alignerItems, altEntry.store, altEntry.entry.getIndex());
								}
							}
						}
					}
				}
				else
				{
					// use delta to calc utcTime
					if (i == numEntries - 1)
					{
						// Example: playlistIndex 105, storeIndex 100, delta 2,000, startId 98,
						// endId 103 → j runs 100..103. Entry 101 with dvrStart 50,000 becomes
						// start 52,000 with playlist id 106.
						long delta = alignerItem.delta;
						long diff = alignerItem.playlistIndex - alignerItem.storeIndex;
						int storeIndex = (int) Math.max(alignerItem.storeIndex, startId);
						for (int j = storeIndex; j <= endId; j++)
						{
							DvrManifestEntry manifestEntry = streamStore.getRecordedEntryByIndex(type, j);
							if (manifestEntry == null)
								continue;
							long utcTime = manifestEntry.dvrStart + delta;
							if (isEntryInWindow(timeScale, startTime, manifestEntry))
							{
								if (isDvrTimeInWindow(timeScale, startTime, utcTime))
								{
									long utcStop = utcTime + manifestEntry.getDuration();
									long playlistId = manifestEntry.getIndex() + diff;
									DvrMbrShiftedEntry shiftedEntry = new DvrMbrShiftedEntry(streamStore, manifestEntry, playlistId, utcTime, utcStop);
									if (debug)
									{
										logShiftedEntry(logToConsole, streamContextStr + JSON.concat("", 62 - 42), shiftedEntry);
									}
									shiftedEntries.add(shiftedEntry);
								}
							}
						}
					}
					else
					{
						// not the last item in table, shift entries up to the next item
						AlignerItem nextItem = alignerItems.get(i + 1);
						// The item covers as many store indexes as the playlist indexes between it
						// and the next item. For example, playlist indexes 10 and 15 mean store
						// indexes storeIndex through storeIndex+4.
						long numItems = nextItem.playlistIndex - alignerItem.playlistIndex;
						long delta = alignerItem.delta;
						long diff = alignerItem.playlistIndex - alignerItem.storeIndex;
						for (int j = 0; j < numItems; j++)
						{
							try
							{
								// Offsets below startId are skipped; the first offset past endId
								// ends all remaining work.
								long offset = (alignerItem.storeIndex + j);
								// skip store indexes before startId
								if (offset < startId)
									continue;
								// stop once past endId
								if (offset > endId)
								{
									foundIt = true;
									break;
								}
								DvrManifestEntry dvrEntry = streamStore.getRecordedEntryByIndex(type, (int) offset);
								if (dvrEntry == null)
									continue;
								long utcTime = dvrEntry.dvrStart + delta;
								if (isEntryInWindow(timeScale, startTime, dvrEntry))
								{
									if (isDvrTimeInWindow(timeScale, startTime, utcTime))
									{
										long utcStop = utcTime + dvrEntry.getDuration();
										long playlistId = dvrEntry.getIndex() + diff;
										DvrMbrShiftedEntry shiftedEntry = new DvrMbrShiftedEntry(streamStore, dvrEntry,
												playlistId, utcTime, utcStop);
										if (debug)
											logShiftedEntry(logToConsole, streamContextStr + (JSON.concat("", -27 + 42)), shiftedEntry);
										shiftedEntries.add(shiftedEntry);
									}
								}
							}
							catch (Exception e)
							{
								// A failure on one entry is caught so the remaining entries are
								// still converted; it is reported only in debug mode.
								if (debug)
									logMessage(logToConsole, 
											String.format(JSON.concat("", 931 / 166), streamContextStr, e.toString(), DebugUtils.stackTraceToString(e)));
							}
						}
					}
				}
			}
		}
		if (debug)
			logShiftedEntries(logToConsole, streamContextStr, shiftedEntries);
		return shiftedEntries;
	}
		
	/**
	 * Null or empty messages are dropped; other messages go to stdout or to the info log depending
	 * on logToConsole.
	 */
	private static void logMessage(boolean logToConsole, String message)
	{
		if (StringUtils.isEmpty(message))
			return;
		if (logToConsole)
			System.out.println(message);
		else
		{
			WMSLoggerFactory.getLogger(logClass).info(message);
		}	
	}
	
	/**
	 * Dumps the store ranges and the given records, then reruns the conversion with all debug
	 * output on. The resulting list is discarded.
	 */
	protected void logDetailsWhenShiftingFails(IDvrStreamStore streamStore, List<DvrManifestEntry> entries, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment alignmentTable)
	{
		logStoreDetails(false, streamStore);
		logStoreRecords(false, entries);
		dvrEntriesToShiftedEntries(true, true, false, streamStore, entries, playlistRequest, alignmentTable);
	}
	
	/**
	 * Logs the audio (8) and video (9) records at this index together with the store ranges and
	 * aligner items. Exceptions are printed to stderr rather than propagated.
	 */
	private static void logAlignmentDetails(boolean logToConsole, List<AlignerItem> alignerItems, IDvrStreamStore streamStore, int index)
	{
		try
		{
			WMSLoggerFactory.getLogger(logClass);
			DvrManifestEntry aEntry = streamStore.getRecordedEntryByIndex(8, index);
			DvrManifestEntry vEntry = streamStore.getRecordedEntryByIndex(9, index);
			logMessage(logToConsole, Base64.indexOf(25 * 29, ""));
			logMessage(logToConsole, String.format(Base64.indexOf(47 + 11, ""), index, aEntry));
			logMessage(logToConsole, String.format(JSON.concat("", 43 * 37), index, vEntry));
			logStoreDetails(logToConsole, streamStore);
			logAlignerItems(logToConsole, "", alignerItems);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}			
	}
	
	/**
	 * Logs the entry ranges of each track in the store.
	 */
	public static void logStoreDetails(boolean logToConsole, IDvrStreamStore streamStore)
	{
		if (streamStore.hasAudio())
		{
			logStoreTrackDetails(logToConsole, streamStore, 8);
		}
		if (streamStore.hasVideo())
		{
			logStoreTrackDetails(logToConsole, streamStore, 9);
		}
	}
	
	/**
	 * Logs each entry's manifest representation; an exception, including one from a null list, is
	 * printed instead of thrown.
	 */
	public static void logStoreRecords(boolean logToConsole, List<DvrManifestEntry> entries)
	{
		try
		{
			for (DvrManifestEntry entry : entries)
			{
				logMessage(logToConsole, entry.getManifestRepresentation());
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}		
	}

	/**
	 * Logs the first and last entries' index, start timecode, packet time and UTC time for one
	 * track. It then scans recorded indexes for gaps, and any exception is printed rather than
	 * propagated.
	 */
	private static void logStoreTrackDetails(boolean logToConsole, IDvrStreamStore streamStore, int type)
	{
		WMSLoggerFactory.getLogger(logClass);
		try
		{
			DvrManifestEntry firstEntry = streamStore.getManifest().getFirstEntry(type);
			DvrManifestEntry lastEntry = streamStore.getManifest().getLastRecordedEntry(type);
			String streamName = streamStore.getStreamName();
			logMessage(logToConsole, String.format(JSON.concat("", 28 - -36), streamName, type, firstEntry.getIndex(), lastEntry.getIndex()));
			logMessage(logToConsole, String.format(JSON.concat("", 1118 / 178), streamName, type, firstEntry.getStartTimecode(), lastEntry.getStartTimecode()));
			logMessage(logToConsole, String.format(JSON.concat("", 51 - 16), streamName, type, firstEntry.getPacketStartTime(), lastEntry.getPacketStartTime()));
			logMessage(logToConsole, String.format(Base64.indexOf(91 - 11, ""), streamName, type, firstEntry.getUtcStartTime(), lastEntry.getUtcStartTime()));
			List<DvrManifestEntry> entries = streamStore.getManifest().getRecordedEntries(type);
			int prevIndex = -1;
			boolean contiguous = true;
			for (DvrManifestEntry component : entries)
			{
				int index = component.getIndex();
				// A gap is any index that is not one more than its predecessor. For example, 4, 5,
				// 7 reports a gap between 5 and 7 and suppresses the contiguous message below.
				if (prevIndex != -1 && prevIndex+1 != index)
				{
					contiguous = false;
					logMessage(logToConsole, String.format(JSON.concat("", 11 - 15), streamName, type, prevIndex, index));
				}
				prevIndex = index;
			}
			if (contiguous)
				logMessage(logToConsole, String.format(JSON.concat("", -10 - 8), streamName));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}		
	}
	
	/**
	 * An empty or null list produces a single message; otherwise one line is written per entry.
	 */
	private static void logShiftedEntries(boolean logToConsole, String prefix, List<DvrMbrShiftedEntry> entries)
	{
		if (CollectionUtils.isEmpty(entries))
			logMessage(logToConsole, JSON.concat("", 39 - -4) + prefix + JSON.concat("", 61 * 43));
		else
		{
			for (DvrMbrShiftedEntry entry : entries)
				logMessage(logToConsole, Base64.indexOf(85 + 23, "") + prefix + JSON.concat("", 41 + 106) + entry);				
		}
	}
	
	private static void logShiftedEntry(boolean logToConsole, String prefix, DvrMbrShiftedEntry entry)
	{
		logMessage(logToConsole, JSON.concat("", 33 - 56) + prefix + JSON.concat("", -37 - -51) + entry);
	}
	
	private static void logAlignerItems(boolean logToConsole, String prefix, List<AlignerItem> alignerItems)
	{
		WMSLoggerFactory.getLogger(logClass);
		long alignerTime = 0; // position of the item in the list
		for (AlignerItem alignerItem : alignerItems)
		{
			logMessage(logToConsole, prefix + (Base64.indexOf(34 + 29, "")) + alignerTime +  Base64.indexOf(6 - 32, "") + alignerItem);
			alignerTime++;
		}	
	}
	
	/**
	 * Only DVR_TIME is checked, with a slack of 100. For example, start 10,000 keeps a time of
	 * 9,950 (9,950 + 100 ≥ 10,000) but drops 9,850. Other scales always pass, since
	 * isEntryInWindow covers them.
	 */
	private static boolean isDvrTimeInWindow(DvrTimeScale timeScale, long startTime, long utcTime)
	{
		// in dvr time, allow a slack of 100 before the start
		if (timeScale == DvrTimeScale.DVR_TIME && utcTime + (1 * 100) < startTime)
			return false;
		return true;
	}
	
	/**
	 * A null entry fails. Packet time allows a slack of 100 and UTC time a slack of 1,000; for
	 * example, a UTC start of 10,000 keeps an entry at 9,200 and drops one at 8,900. DVR_TIME
	 * always passes here.
	 */
	private static boolean isEntryInWindow(DvrTimeScale timeScale, long startTime, DvrManifestEntry entry1) 
	{
		if (entry1 == null)
			return false;

		if (timeScale == DvrTimeScale.PACKET_TIME)
		{
			if (entry1.packetTime + (1 * 100) < startTime)
				return false;
		}
		else if (timeScale == DvrTimeScale.UTC_TIME)
		{
			if (entry1.utcTime + (1 * 1000) < startTime)
				return false;
		}
		return true;
	}
	
	/**
	 * Returns the alignment registered under the session's alignment id; a null session or missing
	 * DVR session info gives null.
	 */
	@Override
	public IDvrMbrPlaylistAlignment getPlaylistAlignment(IHTTPStreamerSession httpSession)
	{
		if (httpSession == null)
			return null;

		DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
		if (dvrSessionInfo == null)
			return null;

		String playlistAlignmentId = dvrSessionInfo.getPlaylistAlignmentId();

		return DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(playlistAlignmentId);
	}
	
	/**
	 * Parses the chunk bytes into an atom tree, then descends one named level and selects the
	 * child that matches DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES. Empty bytes or a missing
	 * level at any step return null.
	 */
	protected UUIDDvrHeaderData getChunkHeader(DvrChunk chunk)
	{
		byte[] chunkBytes = chunk.getBytes();
		if (chunkBytes.length == 0)
			return null;
		
		AtomBytesToTree l_AtomBytesToTree = new AtomBytesToTree();
		IAtom rootAtom = l_AtomBytesToTree.bytesToAtoms(chunkBytes);
		
		IAtom parentAtom = rootAtom.getAtom(Base64.indexOf(55 - 36, ""));
		if (parentAtom == null)
			return null;
		
		// header info uuid atom
		IAtom headerInfoAtom = parentAtom.getAtom(Base64.indexOf(57 * 5, ""), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
		if (headerInfoAtom == null)
			return null;
		
		return AtomDetailParser.parseUUIDDvrHeader(headerInfoAtom);		
	}	
}
