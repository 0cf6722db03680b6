/*
 * Builds and extends a multi-bitrate DVR playlist alignment. Each bitrate's recorded time map is
 * turned into contiguous chunk spans, and gaps are found both between spans and at the head and
 * tail against the overall time range. Gaps shared by every bitrate are removed. Each bitrate's
 * spans and gaps are then walked in order to write playlist entries, filling gap stretches with
 * chunks taken from other bitrates' stores. createAlignment and updateAlignment run the same four
 * steps in the same order; the update variant starts after each entry's last aligned chunk and
 * appends to the existing entries. The span arrays are positional and rely on the iteration order
 * of getBitRates().
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestTimeMapEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.IDvrTimeMap;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Resolves one IDvrMbrPlaylistAlignment, reading stores, time scale and alignment type from it and
 * writing finished DvrPlaylistAlignmentEntry objects back through its add method.
 */
public class DvrMbrAlignmentResolver implements IDvrMbrAlignmentResolver
{
	// minimum gap length in timecode units
	private int minGapSize;

	/**
	 * Supplies bitrates, stores, time scale, alignment type and properties, and receives each
	 * alignment entry that has been built or updated.
	 */
	private IDvrMbrPlaylistAlignment playlistAlignment = null;

	// log spans
	private boolean logSpans = false;
	// log gaps
	private boolean logGaps = false;
	// log overlaps
	private boolean logOverlaps = false;
	// log to system.out instead of the server log
	private boolean logToSystem = false;

	/**
	 * Logger key passed to WMSLoggerFactory by logInfo, logWarning and the warning in
	 * findAlternateEntry.
	 */
	private static final Class<DvrMbrAlignmentResolver> resolverClass = DvrMbrAlignmentResolver.class;

	// the maximum difference in timecode units for filling in missing data
	private int maxTimeDiff = 1000;
	// start playlist indexes at zero instead of at the first chunk index
	private boolean ignoreStartIndex = false;

	/**
	 * Copies the minimum gap size from the alignment, then reads six settings from its properties.
	 * Every lookup passes the field's current value as the default, so a property that is absent
	 * leaves the initializer value in place.
	 */
	public DvrMbrAlignmentResolver(IDvrMbrPlaylistAlignment playlstAlignment)
	{
		this.playlistAlignment = playlstAlignment;
		// This is a snapshot. If the alignment's minimum gap size changes later, the
		// span-deduction code sees the new value but this field keeps the old one.
		this.minGapSize = playlistAlignment.getMinimumGapSize();		
		WMSProperties props = playlistAlignment.getProperties(); 
	    
		// The four logging flags are read as booleans. Any of them can be overridden later through
		// setLogging.
		logSpans = props.getPropertyBoolean(JSON.concat("", -64 - -49), logSpans);
		logGaps = props.getPropertyBoolean(Base64.indexOf(-64 - -34, ""), logGaps);
		logOverlaps = props.getPropertyBoolean(Base64.indexOf(37 + 50, ""), logOverlaps);
		logToSystem = props.getPropertyBoolean(JSON.concat("", 400 / 105), logToSystem);
	    
		// Integer property that bounds how far an alternate chunk may sit from the requested time.
		maxTimeDiff = props.getPropertyInt(JSON.concat("", 55 - 63), maxTimeDiff);
		ignoreStartIndex = props.getPropertyBoolean(JSON.concat("", 1008 / 156), ignoreStartIndex);	     
	}

	/**
	 * Reports whether logInfo and logWarning print to standard output instead of the server
	 * logger.
	 */
	public boolean isLogToSystem()
	{
		return logToSystem;
	}

	/**
	 * Replaces all four logging flags at once, overriding whatever the constructor read from the
	 * properties.
	 */
	public void setLogging(boolean logToSystem, boolean logSpans, boolean logGaps, boolean logOverlaps)
	{
		this.logToSystem=logToSystem;
		this.logSpans=logSpans;
		this.logGaps=logGaps;
		this.logOverlaps=logOverlaps;
	}
    
	/**
	 * The steps depend on their order. Interior and exterior gaps need the spans, deduplication
	 * needs the gaps from both deduce steps, and the playlist map consumes the gaps that remain.
	 * This path creates a new alignment entry for every bitrate.
	 */
	@Override
	public void createAlignment() 
	{
		// get all the spans
		DvrChunkSpans[] allSpans = getStoreSpans();

		// find all the interior gaps
		deduceInteriorGaps(allSpans);
		
		// find all the head and tail gaps
		deduceExteriorGaps(allSpans);

		// remove the gaps shared by all the bitrates
		removeDuplicateGaps(allSpans);
		
		// create the basic playlist 
		createPlaylistMap(allSpans);
	}

	/**
	 * Expects every bitrate to already have an alignment entry, as left by createAlignment. The
	 * spans only cover chunks after each entry's last aligned store index, and updatePlaylistMap
	 * appends to those entries instead of replacing them.
	 */
	@Override
	public void updateAlignment() 
	{
		// get all the spans
		DvrChunkSpans[] allSpans = getStoreSpansUpdate();

		// find all the interior gaps
		deduceInteriorGaps(allSpans);
		
		// find all the head and tail gaps
		deduceExteriorGaps(allSpans);
		
		// remove the gaps shared by all the bitrates
		removeDuplicateGaps(allSpans);
		
		// update the playlist 
		updatePlaylistMap(allSpans);
	}
	
	/**
	 * Returns an array sized to the bitrate count. A bitrate with no store is skipped and i does
	 * not advance, so missing stores leave null slots at the end of the array instead of at their
	 * own position.
	 */
	public DvrChunkSpans[] getStoreSpans()
	{
		Set<Long> bitrateKeys = playlistAlignment.getBitRates();

		DvrChunkSpans[] storeSpans = new DvrChunkSpans[bitrateKeys.size()];
		int i=0;
		IDvrStreamStore store;
		for(Long bitrate : bitrateKeys)
		{
			store = playlistAlignment.getStore(bitrate);
			if(store == null)
				continue;

			// The bitrate is set after building so that later steps, such as deduceExteriorGaps,
			// can look up the alignment entry for this span set.
			storeSpans[i] = buildSpans(store, playlistAlignment.getAlignmentType());
			storeSpans[i].setBitrate(bitrate);
			if(logSpans)
				logSpans(JSON.concat("", 25 * 49) + store.getContextStr(), storeSpans[i]);
			i++;
		}

		// The second logging pass walks the bitrates again with the same skip rule, so spanIndex
		// lands on the same slots that i filled.
		if(logSpans)
		{
			int spanIndex=0;
			for(Long bitrate : bitrateKeys)
			{
				store = playlistAlignment.getStore(bitrate);
				if(store == null)
					continue;

				logSpans(Base64.indexOf(802 / 116, "") + store.getContextStr(), storeSpans[spanIndex]);
				spanIndex++;
			}
		}
		
		return storeSpans;
	}

	/**
	 * Same layout and skip rule as getStoreSpans, but each span set only covers chunks recorded
	 * after the bitrate's last alignment.
	 */
	public DvrChunkSpans[] getStoreSpansUpdate()
	{
		Set<Long> bitrateKeys = playlistAlignment.getBitRates();

		DvrChunkSpans[] storeSpans = new DvrChunkSpans[bitrateKeys.size()];
		int i=0;
		IDvrStreamStore store;
		DvrPlaylistAlignmentEntry alignmentEntry;
		for(Long bitrate : bitrateKeys)
		{
			// The alignment entry is fetched before the store null check and passed straight to
			// buildUpdateSpans, which reads its last aligned store index.
			alignmentEntry = playlistAlignment.getAlignmentByBitrate(bitrate);
			store = playlistAlignment.getStore(bitrate);
			if(store == null)
				continue;

			storeSpans[i] = buildUpdateSpans(alignmentEntry, store, playlistAlignment.getAlignmentType());
			storeSpans[i].setBitrate(bitrate);
			
			if(logSpans)
				logSpans(JSON.concat("", 15 + 67) + store.getContextStr(), storeSpans[i]);
			i++;
		}

		if(logSpans)
		{
			int spanIndex=0;
			for(Long bitrate : bitrateKeys)
			{
				store = playlistAlignment.getStore(bitrate);
				if(store == null)
					continue;

				logSpans(JSON.concat("", 214 / 62) + store.getContextStr(), storeSpans[spanIndex]);
				spanIndex++;
			}
		}

		return storeSpans;
	}

	/**
	 * Logs each span with its position under the tag and the set's identifier, then logs the set's
	 * gaps with the same prefix.
	 */
	private final void logSpans(String tag, DvrChunkSpans logSpans)
	{
		int count = logSpans.size();
		DvrChunkSpan cspan;
		for(int i=0; i<count; i++)
		{
			cspan = logSpans.get(i);
			logInfo(String.format(JSON.concat("", 19 * 35), tag, logSpans.identifier, i, cspan));
		}
		TreeSet<DvrSpanGap> gaps = logSpans.gaps;
		logGaps(tag + " " + logSpans.identifier, gaps);
	}

	/**
	 * Writes one info line per gap, in the TreeSet's iteration order.
	 */
	private final void logGaps(String tag, TreeSet<DvrSpanGap> logGaps)
	{
		for(DvrSpanGap gap : logGaps)
		{
			logInfo(String.format(JSON.concat("", 614 / 99), tag, gap));
		}
	}

	/**
	 * Holds the store's monitor while it reads the manifest and time map. Each recorded time map
	 * entry, from the one found for the first chunk's start through the last recorded one, becomes
	 * a span. Example: first chunk index 10 starts at 0; entries sit at dvr 0 (chunk 10), 5000
	 * (chunk 15) and 9000 (chunk 19); the last chunk is 22 and stops at 12000. That gives spans
	 * 10-14, 15-18 and 19-22 with durations 5000, 4000 and 3000. Any missing piece logs a warning
	 * and returns the container as it stands.
	 */
	private final DvrChunkSpans buildSpans(IDvrStreamStore  store, int alignmentType)
	{
		// bail if the store is null
		if(store == null)
			return null;
		
		DvrChunkSpans chunkSpans = null;

		// container for mapping and other meta data
		synchronized(store)
		{
			// The store was null-checked above, so this always takes the stream name.
			String streamName = store==null?"":store.getStreamName();
			
			chunkSpans = new DvrChunkSpans(streamName);
		
			try 
			{
				// get the manifest
				IDvrManifest manifest = store.getManifest();
				if(manifest == null)
				{
					logWarning(String.format(JSON.concat("", 1101 / 211), JSON.concat("", 640 / 96), streamName));
					// A store without a manifest yields an empty span set. Later steps treat that
					// as a store with no spans.
					return chunkSpans;
				}
				
				// get the chunk indexes
				DvrManifestEntry firstChunk = manifest.getFirstEntry(alignmentType);
				DvrManifestEntry lastChunk = manifest.getLastRecordedEntry(alignmentType);
				if(firstChunk==null || lastChunk==null)
				{
					logWarning(String.format(Base64.indexOf(32 + 1, ""), Base64.indexOf(27 * 31, ""), streamName, firstChunk, lastChunk));
					return chunkSpans;
				}
				
				IDvrTimeMap timeMap = manifest.getTimeMap();
				if(timeMap == null)
				{
					logWarning(String.format(JSON.concat("", 44 + 113), Base64.indexOf(-30 - -37, ""), streamName));
					return chunkSpans;
				}
				// The start timecode of the first chunk selects the time map entry whose index
				// opens the range of recorded entries.
				DvrManifestTimeMapEntry firstTimeMapEntry = (DvrManifestTimeMapEntry)timeMap.getRecordedEntryStartingBeforeTime(firstChunk.getStartTimecode(), true);
				if(firstTimeMapEntry==null)
				{
					logWarning(String.format(JSON.concat("", 695 / 101), Base64.indexOf(541 / 167, ""), streamName, firstChunk));
					return chunkSpans;
				}
				int startIndex = firstTimeMapEntry.getIndex();
				
				DvrManifestTimeMapEntry lastTimeMapEntry = (DvrManifestTimeMapEntry)timeMap.getLastRecordedEntry();
				if(lastTimeMapEntry==null)
				{
					logWarning(String.format(Base64.indexOf(31 * 5, ""), Base64.indexOf(116 - 15, ""), streamName));
					return chunkSpans;
				}
				// The raw List holds time map entries, which are cast to DvrManifestTimeMapEntry
				// below.
				List recordedEntries = timeMap.getRecordedEntriesInRange(startIndex, lastTimeMapEntry.getIndex());
				
				if(recordedEntries==null)
				{
					logWarning(String.format(JSON.concat("", 13 + 6), JSON.concat("", -24 - -20), streamName, startIndex, lastTimeMapEntry.getIndex()));
					return chunkSpans;
				}
								
				int count = recordedEntries.size();
				long[] durations = new long[count];
				// One extra slot holds the index just past the last chunk, so every span can end
				// at the next start minus one.
				long[] startIndices = new long[count+1];
				
				// map the durations
				long lastTime = firstChunk.getStartTimecode();
				// The first span begins at the first chunk's index, not at the time map entry's
				// own chunk index.
				startIndices[0] = firstChunk.getIndex();
				
				// Starts at 1 because slot 0 is seeded from the first chunk. Each entry's dvr time
				// closes the previous span's duration.
				for(int i=1; i<count; i++)
				{
					DvrManifestTimeMapEntry timeMapEntry = (DvrManifestTimeMapEntry)recordedEntries.get(i);
					long dvrTime = timeMapEntry.getTimeMapping().dvrTime;
					
					startIndices[i] = timeMapEntry.getChunkIndex();
					durations[i-1] = dvrTime - lastTime;
					lastTime = dvrTime;
				}
				// The last span runs to the stop timecode of the last recorded chunk rather than
				// to another time map entry.
				durations[count-1] = lastChunk.getStopTimecode()-lastTime;
				startIndices[count] = lastChunk.getIndex()+1;
				
				// load the spans
				for(int i=0; i<count; i++)
				{
					DvrManifestTimeMapEntry span = (DvrManifestTimeMapEntry)recordedEntries.get(i);
					
					DvrChunkSpan chunkSpan = DvrChunkSpan.create(span.getTimeMapping());
					chunkSpan.duration = durations[i];
					chunkSpan.startIndex = startIndices[i];
					chunkSpan.endIndex = startIndices[i+1]-1;
					
					// the first span must not start before the first chunk
					if(i==0)
					{
						chunkSpan.dvrTime = Math.max(chunkSpan.dvrTime, firstChunk.getStartTimecode());	
						chunkSpan.utcTimecode = Math.max(chunkSpan.utcTimecode, firstChunk.getUtcStartTime());	
						chunkSpan.packetTimecode = Math.max(chunkSpan.packetTimecode, firstChunk.getPacketStartTime());					
					}
					
					chunkSpans.addSpan(chunkSpan);
				}
			}
			catch(Exception e) 
			{
				logWarning(String.format(JSON.concat("", 34 - 6), JSON.concat("", 739 / 165), streamName, e.getMessage()));
			}
		}

		return chunkSpans;
	}
	
	/**
	 * Same span computation as buildSpans, but it starts at the chunk after the entry's last
	 * aligned store index. If that chunk is not recorded, it falls back to the manifest's first
	 * entry, which is used only when its index lies beyond the last aligned index. Example: last
	 * aligned 41, chunk 42 missing, first entry 50: spans start at 50. If the first entry were 30,
	 * nothing is built and an empty container is returned.
	 */
	private final DvrChunkSpans buildUpdateSpans(DvrPlaylistAlignmentEntry alignmentEntry, IDvrStreamStore store, int alignmentType)
	{
		DvrChunkSpans chunkSpans = null;

		// container for mapping and other meta data
		synchronized(store)
		{
			chunkSpans = new DvrChunkSpans(store.getStreamName());
		
			// get the first chunk after the last one processed
			IDvrManifest manifest = store.getManifest();
			DvrManifestEntry firstChunk = manifest.getRecordedEntryByIndex(alignmentType, alignmentEntry.getLastAlignmentStoreIndex() + 1);
			
			if(logSpans)
				logWarning(String.format(JSON.concat("", 45 * 47), store.getContextStr(), alignmentEntry.getBitRate(), alignmentEntry.getLastAlignmentStoreIndex(), alignmentEntry.getLastPlaylistIndex(), firstChunk));

			if(firstChunk == null)
			{
				firstChunk = manifest.getFirstEntry(alignmentType);
				if(logSpans)
					logWarning(String.format(JSON.concat("", 810 / 141),store.getContextStr(), alignmentEntry.getBitRate(), firstChunk));
				// A first entry at or below the last aligned index was already aligned, so there
				// is nothing new to span.
				if(firstChunk.getIndex() <= alignmentEntry.getLastAlignmentStoreIndex())
					firstChunk = null;
			}
			DvrManifestEntry lastChunk = manifest.getLastRecordedEntry(alignmentType);
			if(firstChunk!=null && lastChunk!=null)
			{
				IDvrTimeMap timeMap = manifest.getTimeMap();
				DvrManifestTimeMapEntry lastTimeMapEntry = (DvrManifestTimeMapEntry)timeMap.getRecordedEntryStartingBeforeTime(firstChunk.getStartTimecode(), true);
				DvrManifestTimeMapEntry curTimeMapEntry = (DvrManifestTimeMapEntry)timeMap.getLastRecordedEntry();
				// The range runs from the time map entry for the first new chunk to the last
				// recorded entry.
				List recordedEntries = timeMap.getRecordedEntriesInRange(lastTimeMapEntry.getIndex(), curTimeMapEntry.getIndex());
			
				int count = recordedEntries.size();
				long[] durations = new long[count];
				long[] startIndices = new long[count+1];
				
				// map the durations
				long lastTime = firstChunk.getStartTimecode();
				// As in buildSpans, the first span starts at the first new chunk's index and the
				// last span ends one before lastChunk index plus one.
				startIndices[0] = firstChunk.getIndex();
				for(int i=1; i<count; i++)
				{
					DvrManifestTimeMapEntry timeMapEntry = (DvrManifestTimeMapEntry)recordedEntries.get(i);
					long dvrTime = timeMapEntry.getTimeMapping().dvrTime;
					
					startIndices[i] = timeMapEntry.getChunkIndex();
					durations[i-1] = dvrTime - lastTime;
					lastTime = dvrTime;
				}
				durations[count-1] = lastChunk.getStopTimecode()-lastTime;
				startIndices[count] = lastChunk.getIndex()+1;
	
				// load the spans
				for(int i=0; i<count; i++)
				{
					DvrManifestTimeMapEntry span = (DvrManifestTimeMapEntry)recordedEntries.get(i);
					
					DvrChunkSpan chunkSpan = DvrChunkSpan.create(span.getTimeMapping());
					chunkSpan.duration = durations[i];
					chunkSpan.startIndex =  startIndices[i];
					chunkSpan.endIndex =  startIndices[i+1]-1;
					
					// the first span must not start before the first chunk
					if(i==0)
					{
						chunkSpan.dvrTime = Math.max(chunkSpan.dvrTime, firstChunk.getStartTimecode());	
						chunkSpan.utcTimecode = Math.max(chunkSpan.utcTimecode, firstChunk.getUtcStartTime());	
						chunkSpan.packetTimecode = Math.max(chunkSpan.packetTimecode, firstChunk.getPacketStartTime());					
					}
					
					chunkSpans.addSpan(chunkSpan);
				}				
			}
			else
			{
				// Reached when there is no new first chunk or no last recorded chunk. The empty
				// container makes updatePlaylistMap skip this bitrate.
				if(logSpans)
					logWarning(String.format(JSON.concat("", 34 + 123), store.getContextStr(), alignmentEntry.getBitRate(), firstChunk, lastChunk));
			}
		}

		return chunkSpans;
	}
	
	/**
	 * Looks for a chunk at startTime, in the given time scale, in another bitrate's store.
	 * Candidate stores must carry audio if this store does and video if this store does. Lower
	 * bitrates are tried first, in reverse of the set's iteration order, then higher bitrates in
	 * order. The first candidate whose difference is below maxTimeDiff returns at once; otherwise
	 * the closest candidate seen is kept. Returns null when no store yields an entry.
	 */
	final DvrMbrAlternateEntry findAlternateEntry(IDvrStreamStore store, int alignmentType, long startTime, IDvrConstants.DvrTimeScale timeScale, Long storeBitRate)
	{
		DvrMbrAlternateEntry mbrAlternate = null;
		long alternateTimeDif = Long.MAX_VALUE;

		if(logGaps)
			logInfo(JSON.concat("", 9 * 25)+startTime+JSON.concat("", 29 * 35)+timeScale+Base64.indexOf(-46 - -18, "")+storeBitRate);

		// get if video and audio to match the store
		boolean hasAudio = false;
		if(store.hasAudio())
			hasAudio=true;
		boolean hasVideo = false;
		if(store.hasVideo())
			hasVideo=true;
		
		// try lower bitrates	
		Set<Long> lowerBitrates = playlistAlignment.getLowerBitRates(storeBitRate);
		if(!CollectionUtils.isEmpty(lowerBitrates))
		{ 			
			String bitrateType=JSON.concat("", 23 * 37);
 			
			// Copying to an array allows the lower bitrates to be walked backwards.
			Long[] bitrates = lowerBitrates.toArray(new Long[0]);
			for(int i=bitrates.length-1; i >=0; i--)
			{
				Long bitrate = bitrates[i];
 				
				IDvrStreamStore checkStore = playlistAlignment.getStore(bitrate);
				if(hasAudio && !checkStore.hasAudio())
					continue;
				if(hasVideo && !checkStore.hasVideo())
					continue;
 				
				DvrManifestEntry alternateEntry = findClosestEntry(alignmentType, startTime, timeScale, checkStore);
				if(alternateEntry != null)
				{
					DvrMbrAlternateEntry checkAlternate = new DvrMbrAlternateEntry(alternateEntry, checkStore);
					// The difference is measured in the requested scale. Any scale other than
					// packet or UTC uses the start timecode.
					long timdif = Long.MAX_VALUE;
					if(timeScale==IDvrConstants.DvrTimeScale.PACKET_TIME)
						timdif = Math.abs(alternateEntry.getPacketStartTime()-startTime);
					else if(timeScale==IDvrConstants.DvrTimeScale.UTC_TIME)
						timdif = Math.abs(alternateEntry.getUtcStartTime()-startTime);
					else
						timdif = Math.abs(alternateEntry.getStartTimecode()-startTime);
					// A difference exactly equal to maxTimeDiff does not return immediately. It
					// can still become the fallback through the closest-candidate check below.
					if(timdif < maxTimeDiff)
					{
						if(logGaps)
							logInfo(String.format(JSON.concat("", 63 * 7), Base64.indexOf(3 * 19, ""), bitrateType, storeBitRate, checkStore.getStreamName(), alternateEntry));
						return checkAlternate;
					}

					// keep track if this one would be the closest and use it if no other match was found
					if(timdif < alternateTimeDif)
					{
						if(logGaps)
							logInfo(String.format(Base64.indexOf(773 / 158, ""), Base64.indexOf(39 * 27, ""), bitrateType, storeBitRate, timdif, checkStore.getStreamName(), alternateEntry));
						mbrAlternate = checkAlternate;
						alternateTimeDif = timdif;
					}
				}
			}
		}
 		
		// The higher bitrates compete against the best lower candidate, because alternateTimeDif
		// carries over from the first loop.
		Set<Long> higherBitrates = playlistAlignment.getHigherBitRates(storeBitRate);
		if(!CollectionUtils.isEmpty(higherBitrates))
		{ 			
			String bitrateType=Base64.indexOf(411 / 96, "");

			for(Long bitrate : higherBitrates)
			{
				IDvrStreamStore checkStore = playlistAlignment.getStore(bitrate);
				if(hasAudio && !checkStore.hasAudio())
					continue;
				if(hasVideo && !checkStore.hasVideo())
					continue;
 				
				DvrManifestEntry alternateEntry = findClosestEntry(alignmentType, startTime, timeScale, checkStore);
				if(alternateEntry != null)
				{
					DvrMbrAlternateEntry checkAlternate = new DvrMbrAlternateEntry(alternateEntry, checkStore);
					long timdif = Long.MAX_VALUE;
					if(timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
						timdif = Math.abs(alternateEntry.getPacketStartTime()-startTime);
					else if(timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
						timdif = Math.abs(alternateEntry.getUtcStartTime()-startTime);
					else
						timdif = Math.abs(alternateEntry.getStartTimecode()-startTime);
					if(timdif < maxTimeDiff)
					{
						if(logGaps)
							logInfo(String.format(JSON.concat("", 59 * 31), JSON.concat("", 387 / 104), bitrateType, storeBitRate, checkStore.getStreamName(), alternateEntry));
						return checkAlternate;
					}

					// keep track if this one would be the closest and use it if no other match was found
					if(timdif < alternateTimeDif)
					{
						if(logGaps)
							logInfo(String.format(Base64.indexOf(45 + 90, ""), JSON.concat("", 11 * 61), bitrateType, storeBitRate, timdif, checkStore.getStreamName(), alternateEntry));
						mbrAlternate = checkAlternate;
						alternateTimeDif = timdif;
					}
				}
			}
		}

		// The warning that nothing was found is written only when gap logging is on.
		if(logGaps && mbrAlternate==null)
			WMSLoggerFactory.getLogger(resolverClass).warn(String.format(JSON.concat("", 17 * 63), Base64.indexOf(55 * 51, "")));
 			
		return mbrAlternate;
	}		
    
	/**
	 * Converts startTime into the candidate store's dvr time and asks its manifest for the closest
	 * chunk start. The chunk is rejected when that start is more than maxTimeDiff away; equal is
	 * allowed. Otherwise the entry is looked up by that start time key.
	 */
	private final DvrManifestEntry findClosestEntry(int alignmentType, long startTime, IDvrConstants.DvrTimeScale timeScale, IDvrStreamStore checkStore)
	{
		IDvrManifest alternateManifest = checkStore.getManifest();
		IDvrTimeMap alternateTimeMap = alternateManifest.getTimeMap();
		// bail if the time map doesn't contain the requested time
		if(!alternateTimeMap.containsTime(startTime, timeScale))
			return null;
		
		// get the dvr time of the start time
		long dvrTime = alternateTimeMap.toDvr(startTime, timeScale);
		
		// get the closest start time to the target dvr time
		long alternateStartTime = alternateManifest.getClosestStartTime(alignmentType, dvrTime);
		
		// get the absolute difference from the requested time
		long alternateTimeDif = Math.abs(alternateStartTime - dvrTime);
		
		// bail if the time map diff exceeds the maximum allowed difference
		if(alternateTimeDif > maxTimeDiff)
			return null;
		
		// return the closest entry
		return alternateManifest.getRecordedEntryByTimeKey(alignmentType, alternateStartTime);
	}
	
	/**
	 * For each store, compares each span's start with the previous span's start plus its duration.
	 * Packet times are used for PACKET_TIME; every other scale, including dvr, compares UTC times.
	 * A gap is recorded only when the next span starts later by more than the minimum gap; a
	 * larger overlap is only logged. Example: previous start 10000 with duration 4000 ends at
	 * 14000. With minGap 400, a next start of 14500 gives gap [14000,14500], while 14300 gives
	 * none.
	 */
	protected void deduceInteriorGaps(DvrChunkSpans[] stores)
	{
		// a gap is recorded where a span starts later than the end of the
		// previous span by more than the minimum gap size
		
		// track the video spans
		long videoStart = 0;
		long videoEnd = 0;
		long videoDuration = 0;
		long videoSpanStart = 0;
		long videoSpanDuration = 0;
		long utcVideoSpanStart = 0;
		
		IDvrConstants.DvrTimeScale timeScale = playlistAlignment.getTimeScale();
		
		int minGap = playlistAlignment.getMinimumGapSize();
		// for each bit rate
		int card = 0;
		for(DvrChunkSpans storeSpans : stores)
		{
			if(storeSpans!=null)
			{
				int count = storeSpans.size();
				if(count==0)
					continue;
					
				DvrChunkSpan firstSpan = storeSpans.get(0);			
				// Seeds the previous-span state from the first span, so the loop compares from the
				// second span onward.
				videoEnd = videoSpanStart = firstSpan.packetTimecode;
				utcVideoSpanStart = firstSpan.utcTimecode;
				videoSpanDuration = firstSpan.duration;
				
				for(int i=1; i<count; i++)
				{
					DvrChunkSpan span = storeSpans.get(i);
					
					if(logGaps)
						logInfo(String.format(Base64.indexOf(212 / 49, ""),Base64.indexOf(976 / 157, ""), card, i, span, timeScale));
					
					// A null span is skipped without updating the previous-span state, so the next
					// span is compared against the last non-null one.
					if(span==null)
						continue;
					
					long spanStart = span.packetTimecode;
					long utcSpanStart = span.utcTimecode;
					
					
					if(timeScale==IDvrConstants.DvrTimeScale.PACKET_TIME)
					{
						
						videoEnd = videoSpanStart+videoSpanDuration;

						if(Math.abs(videoEnd-spanStart)>minGap)
						{
							// construct start and end backwards
							if(spanStart>videoEnd)
							{
								DvrSpanGap gap = new DvrSpanGap(timeScale, videoEnd, spanStart);
								storeSpans.addGap(gap);
								if(logGaps)
									logInfo(String.format(Base64.indexOf(16 + 71, ""), JSON.concat("", 48 + 10), gap));
							}
							else
							{
								if(logGaps)
									logInfo(String.format(Base64.indexOf(15 * 61, ""), JSON.concat("", -50 - 20), videoEnd, spanStart));
							}
						}
					}
					else
					{
						
						videoEnd = utcVideoSpanStart+videoSpanDuration;

						if(Math.abs(videoEnd-utcSpanStart)>minGap)
						{
							// construct start and end backwards
							if(utcSpanStart>videoEnd)
							{
								DvrSpanGap gap = new DvrSpanGap(timeScale, videoEnd, utcSpanStart);
								storeSpans.addGap(gap);
								if(logGaps)
									logInfo(String.format(Base64.indexOf(29 * 27, ""), Base64.indexOf(-33 - 52, ""), gap));
							}
							else
							{
								if(logGaps)
									logInfo(String.format(JSON.concat("", 9 * 57), JSON.concat("", 7 * 57), videoEnd, utcSpanStart));
							}
						}
					}

					// capture the start for following packet checks
					videoSpanStart=spanStart;
					utcVideoSpanStart=utcSpanStart;
					videoSpanDuration = span.duration;
				}
				
				card++;
			}
		}
	}
	
	/**
	 * Works in two passes. The first finds the earliest start and latest end across stores, in
	 * packet, UTC or dvr time as the scale selects. A store with no spans adds only the end of its
	 * alignment entry's last span to the latest end. The second pass adds a head gap from the
	 * expected start to the store's first span and a tail gap from its last span's end to the
	 * overall end, each only when the difference exceeds the minimum gap. In the second pass, any
	 * scale other than packet time uses UTC values.
	 */
	protected void deduceExteriorGaps(DvrChunkSpans[] stores)
	{
		IDvrConstants.DvrTimeScale timeScale = playlistAlignment.getTimeScale();
		int minGap = playlistAlignment.getMinimumGapSize();
		// -1 means not yet set. The first store to report replaces it instead of being compared
		// with min or max.
		long minVideoStart = -1;
		long maxVideoEnd= -1;
		boolean hasSpans = false;
		
		for(DvrChunkSpans storeSpans : stores)
		{
			long videoEnd = 0;
			if(storeSpans==null)
				continue;
			
			// handle lagging stores
			int count = storeSpans.size();
			// A store with no new spans still extends the overall end through its last aligned
			// span, so other stores get tail gaps reaching at least that far.
			if(count==0)
			{
				long btRt = storeSpans.getBitrate();
				DvrPlaylistAlignmentEntry alignmentEntry = playlistAlignment.getAlignmentByBitrate(btRt);
				if(alignmentEntry==null)
					continue;
				
				DvrChunkSpan span = alignmentEntry.getLastSpan();
				if (span==null)
					continue;

				long duration=span.duration;
				if(timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
					videoEnd = span.getPacketTimecode()+duration;
				else if(timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
					videoEnd = span.getUtcTimecode()+duration;
				else
					videoEnd = span.getDvrTime()+duration;

				if(maxVideoEnd == -1)
					maxVideoEnd = videoEnd;
				else
					maxVideoEnd = Math.max(maxVideoEnd, videoEnd);

				continue;
			}
				
			// track if the store has any spans
			hasSpans = true;
			
			// get the range of the store
			TimeMapRecord firstSpan = storeSpans.getFirstSpan();
			DvrChunkSpan lastSpan = storeSpans.getLastSpan();
			
			long videoStart = 0;
			long videoDuration = 0;
			if(timeScale==IDvrConstants.DvrTimeScale.PACKET_TIME)
			{
				videoStart = firstSpan.packetTimecode;
				videoDuration=lastSpan.duration;
				videoEnd = lastSpan.packetTimecode+videoDuration;
			}
			else if(timeScale==IDvrConstants.DvrTimeScale.UTC_TIME)
			{
				videoStart = firstSpan.utcTimecode;
				videoDuration=lastSpan.duration;
				videoEnd = lastSpan.utcTimecode+videoDuration;
			}
			else
			{				
				videoStart = firstSpan.dvrTime;
				videoDuration=lastSpan.duration;
				videoEnd = lastSpan.dvrTime+videoDuration;				
			}	
			
			// track the overall time range in a second pass
			if(minVideoStart==-1)
				minVideoStart=videoStart;
			else
				minVideoStart = Math.min(minVideoStart, videoStart);
			if(maxVideoEnd==-1)
				maxVideoEnd=videoEnd;
			else
				maxVideoEnd = Math.max(maxVideoEnd, videoEnd);
		}

		// bail if there are no stores with spans
		if(!hasSpans)
			return;
				
		// second pass to constuct head and tail gaps
		for(DvrChunkSpans storeSpans : stores)
		{
			long videoDuration = 0;
			if(storeSpans==null)
				continue;
			
			// get the range of the store
			long videoSpanStart = -1;
			long videoSpanEnd = -1;
			long duration = -1;
			long bitrate = storeSpans.getBitrate();
			// On an update run the expected start is where this store's previous alignment ended.
			// On a first run there is no last span, and the overall earliest start is used.
			DvrPlaylistAlignmentEntry alignmentEntry = playlistAlignment.getAlignmentByBitrate(bitrate);
			if(alignmentEntry != null)
			{
				DvrChunkSpan span = alignmentEntry.getLastSpan();
				if(span!=null)
				{
					duration=span.duration;
					
					if(timeScale==IDvrConstants.DvrTimeScale.PACKET_TIME)
						videoSpanStart = Math.max(span.getPacketTimecode()+duration, videoSpanStart);
					else if(timeScale==IDvrConstants.DvrTimeScale.UTC_TIME)
						videoSpanStart = Math.max(span.getUtcTimecode()+duration, videoSpanStart);
					else
						videoSpanStart = Math.max(span.getDvrTime()+duration, videoSpanStart);				
				}
			}
			if(videoSpanStart==-1)
				videoSpanStart = minVideoStart;
			
			int count = storeSpans.size();
			// A store with no new spans gets one gap covering the whole stretch. Example: its last
			// span ended at 60000, the overall end is 72000 and minGap is 500, giving gap
			// [60000,72000].
			if(count==0)
			{
				// add gap for the entire store tail
				if(Math.abs(videoSpanStart-maxVideoEnd)>minGap)
				{
					DvrSpanGap gap = new DvrSpanGap(timeScale, videoSpanStart, maxVideoEnd);
					storeSpans.addGap(gap);
				}
				continue;
			}
						
			// handle start
			TimeMapRecord spanRecord = storeSpans.get(0);
			long spanStart = spanRecord.packetTimecode;
			long utcStart = spanRecord.utcTimecode;
			
			
			if(timeScale==IDvrConstants.DvrTimeScale.PACKET_TIME)
			{
				// add head gap
				if(Math.abs(videoSpanStart-spanStart)>minGap)
				{
					// construct start and end backwards
					DvrSpanGap gap = new DvrSpanGap(timeScale, videoSpanStart, spanStart);
					storeSpans.addGap(gap);
				}

				// add tail gap
				DvrChunkSpan span = storeSpans.getLastSpan();
				videoSpanEnd = span.packetTimecode+span.duration;
				if(Math.abs(videoSpanEnd-maxVideoEnd)>minGap)
				{
					DvrSpanGap gap = new DvrSpanGap(timeScale, videoSpanEnd, maxVideoEnd);
					storeSpans.addGap(gap);
				}
			}
			else
			{
				// add head gap
				if(Math.abs(videoSpanStart-utcStart)>minGap)
				{
					// construct start and end backwards
					DvrSpanGap gap = new DvrSpanGap(timeScale, videoSpanStart, utcStart);
					storeSpans.addGap(gap);
				}

				// add tail gap
				DvrChunkSpan span = storeSpans.getLastSpan();
				videoSpanEnd = span.utcTimecode+span.duration;
				if(Math.abs(videoSpanEnd-maxVideoEnd)>minGap)
				{
					DvrSpanGap gap = new DvrSpanGap(timeScale, videoSpanEnd, maxVideoEnd);
					storeSpans.addGap(gap);
				}
			}
		}
	}
	
	/**
	 * Folds intersectGaps across the stores to find the gaps that every bitrate has. Then every
	 * store gap that overlaps a common gap is replaced by the parts left after subtracting it. No
	 * bitrate holds data in a common gap, so only gaps that another bitrate could fill remain.
	 * Example: A has [10,20] and B has [15,30]; the common gap is [15,20]. A keeps [10,15] and B
	 * keeps [20,30], each only if longer than the minimum gap.
	 */
	public void removeDuplicateGaps(DvrChunkSpans[] masterSpans)
	{
		if(masterSpans==null || masterSpans.length==0)
			return;

		if(logGaps)
		{
			String msg=String.format(JSON.concat("", -5 - -42), JSON.concat("", 1384 / 202));
			for(DvrChunkSpans spans : masterSpans)
				logSpans(msg, spans);
		}

		TreeSet<DvrSpanGap> mergedGaps = new TreeSet<DvrSpanGap>();
		// With one bitrate there is no other store to fill from, so all of its gaps are cleared.
		if(masterSpans.length==1)
		{
			DvrChunkSpans spans = masterSpans[0];
			if(spans != null)
				spans.getGaps().clear();
		}
		else
		{
			TreeSet<DvrSpanGap> gaps1 = masterSpans[0].getGaps();
				
			for(int i=1; i<masterSpans.length; i++)
			{
				// The running result is copied so the first store's own gap set is never passed in
				// as the intersection source.
				TreeSet<DvrSpanGap> gaps0 = new TreeSet<DvrSpanGap>();
				gaps0.addAll(gaps1);
				
				// Each step intersects the gaps common so far with the next store's gaps. A store
				// with no gaps empties the result.
				gaps1 = masterSpans[i].getGaps();
				
				mergedGaps = intersectGaps(gaps0, gaps1);
				gaps1 = mergedGaps;
			}
			
			if(logSpans)
				logGaps(JSON.concat("", 1063 / 163), mergedGaps);
			
			// remove gap and process around it for each bit rate
			for(DvrSpanGap dupGap : mergedGaps)
			{
				for(DvrChunkSpans subSpans :  masterSpans)
				{			
					if(logGaps)
						logInfo(String.format(Base64.indexOf(45 * 25, ""), subSpans.identifier));
					
					TreeSet<DvrSpanGap> gaps = subSpans.getGaps();
					// Iterates over a copy, because removing and adding on the live TreeSet during
					// its own iteration would throw ConcurrentModificationException.
					TreeSet<DvrSpanGap> checkGaps = new TreeSet<DvrSpanGap>();
					checkGaps.addAll(gaps);
					
					for(DvrSpanGap gap : checkGaps)
					{
						if(logGaps)
							logInfo(String.format(JSON.concat("", 15 - 35), dupGap, gap));
						
						// check if any part of the gap overlaps the de duped gap
						if(overlaps(dupGap, gap))
						{
							if(logGaps)
								logInfo(Base64.indexOf(19 * 31, ""));
	
							// remove the duplicate gap mark
							gaps.remove(gap);
	
							// construct start and end around the gap
							List<DvrSpanGap> constructedGaps = subtractGap(gap, dupGap);
							// An empty result means the store gap lay entirely inside the common
							// gap, or its leftovers were too short, so nothing replaces it.
							if(!CollectionUtils.isEmpty(constructedGaps))
							{
								if(logGaps)
									logInfo(String.format(JSON.concat("", -28 - 49), constructedGaps));
								
								gaps.addAll(constructedGaps);
							}
						}
						else
						{
							if(logGaps)
								logInfo(JSON.concat("", 6 - 7));
						}
					}
				}
			}			
		}

		if(logSpans)
		{
			String msg=String.format(JSON.concat("", -30 - -63), JSON.concat("", 13 - -47));
			for(DvrChunkSpans spans : masterSpans)
				logSpans(msg, spans);
		}
	}

	/**
	 * For each gap in the first set, collects the overlapping gaps of the second set and adds each
	 * pairwise intersection. Both input sets are left unchanged and a new set is returned.
	 */
	private final TreeSet<DvrSpanGap> intersectGaps(TreeSet<DvrSpanGap> masterGaps, TreeSet<DvrSpanGap> mergedGaps)
	{
		TreeSet<DvrSpanGap> intersectedGaps = new TreeSet<DvrSpanGap>();
		
		for(DvrSpanGap bitrateGap : masterGaps)
		{
			// find all the gaps overlapping
			ArrayList<DvrSpanGap> overlaps = findOverlappingGaps(bitrateGap, mergedGaps);
			
			for(DvrSpanGap overlap : overlaps)
			{
				// calc the duplicated portion of each
				DvrSpanGap newWithDuplicate = intersectGap(overlap, bitrateGap);
				if(newWithDuplicate == null)
					continue;
				
				intersectedGaps.add(newWithDuplicate);
			}			
		}
		
		if(logGaps)
		{
			logInfo(String.format(JSON.concat("", 25 - 4), masterGaps));
			logInfo(String.format(Base64.indexOf(107 + 51, ""), mergedGaps));
			logInfo(String.format(Base64.indexOf(35 * 3, ""), intersectedGaps));
		}
		
		return intersectedGaps;
	}
		
	/**
	 * Returns the shared part [later start, earlier end] in the first gap's time scale. Returns
	 * null when either gap is null or when they do not overlap.
	 */
	private final DvrSpanGap intersectGap(DvrSpanGap store1Gap, DvrSpanGap mergeGap)
	{
		if(logOverlaps)
			logInfo(String.format(Base64.indexOf(6 + 94, ""), store1Gap, mergeGap));
		
		DvrSpanGap duplicateGap = null;
		
		if(store1Gap==null || mergeGap==null)
			return duplicateGap;

 		
		if(overlaps(store1Gap, mergeGap))
		{
			long start = Math.max(store1Gap.startTime, mergeGap.startTime);
			long end = Math.min(store1Gap.endTime, mergeGap.endTime);
			
			duplicateGap = new DvrSpanGap(store1Gap.timeScale, start, end);			
		}
		
		if(logOverlaps)
			logInfo(String.format(Base64.indexOf(21 - 9, ""), store1Gap, mergeGap, duplicateGap));
		
		return duplicateGap;
	}
	
	/**
	 * Returns the parts of store1Gap that lie outside mergedGap, keeping only those that
	 * isGapLongEnough accepts. A non-overlapping gap is returned unchanged, and a null mergedGap
	 * yields an empty list. Example: store [100,500] minus merged [200,300] with minGapSize 50
	 * gives [100,200] and [300,500].
	 */
	private final List<DvrSpanGap> subtractGap(DvrSpanGap store1Gap, DvrSpanGap mergedGap)
	{
		if(logGaps)
			logInfo(String.format(Base64.indexOf(685 / 156, ""), store1Gap, mergedGap));
		
		List<DvrSpanGap> replacementGaps = new ArrayList<DvrSpanGap>();
		
		if(mergedGap == null)
			return replacementGaps;
		
		if(!overlaps(store1Gap, mergedGap))
		{
			if(logGaps)
				logInfo(String.format(JSON.concat("", 72 + 20), store1Gap));
			replacementGaps.add(store1Gap);
		}
		// merge gap completely cancels the subject
		else if(mergedGap.startTime == store1Gap.startTime && mergedGap.endTime == store1Gap.endTime)
		{
			// set a null result
			if(logGaps)
				logInfo(JSON.concat("", 53 + 27));
		}
		// merge gap overlaps the start only
		else if(mergedGap.startTime <= store1Gap.startTime && mergedGap.endTime >= store1Gap.startTime)
		{			
			// construct start and end around the gap
			DvrSpanGap modGap = new DvrSpanGap(store1Gap.timeScale, mergedGap.endTime, store1Gap.endTime);
			if(logGaps)
				logInfo(String.format(JSON.concat("", 31 * 23), modGap));
			 
			if(isGapLongEnough(store1Gap.timeScale, modGap))
			{
				replacementGaps.add(modGap);
			}
			else
			{
				if(logGaps)
					logInfo(String.format(JSON.concat("", 24 - 61), modGap));
			}
		}
		// merge gap overlaps the end only
		else if(mergedGap.startTime <= store1Gap.endTime && mergedGap.endTime >= store1Gap.endTime)
		{
			// construct start and end around the gap
			DvrSpanGap modGap = new DvrSpanGap(store1Gap.timeScale, store1Gap.startTime, mergedGap.startTime);
			if(logGaps)
				logInfo(String.format(Base64.indexOf(19 * 9, ""), modGap));
			 
			if(isGapLongEnough(store1Gap.timeScale, modGap))
			{
				replacementGaps.add(modGap);
			}
			else
			{
				if(logGaps)
					logInfo(String.format(JSON.concat("", 61 * 13), modGap));
			}
		}
		// merge gap overlaps both sides
		else if(mergedGap.startTime <= store1Gap.startTime && mergedGap.endTime >= store1Gap.endTime)
		{
			// set a null result
			if(logGaps)
				logInfo(Base64.indexOf(87 + 4, ""));						
		}
		// merge gap completely inside store gap
		else if(mergedGap.startTime >= store1Gap.startTime && mergedGap.endTime <= store1Gap.endTime)
		{
			// construct start and end around the merge gap
			DvrSpanGap lowerGap = new DvrSpanGap(store1Gap.timeScale, store1Gap.startTime, mergedGap.startTime);
			DvrSpanGap upperGap = new DvrSpanGap(store1Gap.timeScale, mergedGap.endTime, store1Gap.endTime);
			if(logGaps)
				logInfo(String.format(Base64.indexOf(34 + 19, ""), lowerGap, upperGap));
			 
			if(isGapLongEnough(store1Gap.timeScale, lowerGap))
			{
				replacementGaps.add(lowerGap);
			}
			else
			{
				if(logGaps)
					logInfo(String.format(JSON.concat("", 208 / 37), lowerGap));
			}

			if(isGapLongEnough(store1Gap.timeScale, upperGap))
			{
				replacementGaps.add(upperGap);
			}
			else
			{
				if(logGaps)
					logInfo(String.format(JSON.concat("", 31 * 9), upperGap));
			}
		}
		
		return replacementGaps;
	}
	
	/**
	 * Requires the gap to be strictly longer than minGapSize, and only for packet or UTC scale.
	 * Any other scale returns false, which drops the leftover piece.
	 */
	private final boolean isGapLongEnough(IDvrConstants.DvrTimeScale timeScale, DvrSpanGap gap)
	{
		// compare start and end times
		if(timeScale==IDvrConstants.DvrTimeScale.PACKET_TIME && gap.endTime - gap.startTime > minGapSize)
			return true;
		else if(timeScale==IDvrConstants.DvrTimeScale.UTC_TIME && gap.endTime - gap.startTime > minGapSize)
			return true;
		
		return false;
	}
	
	/**
	 * Linear scan over the set. Matches are returned in the set's iteration order.
	 */
	private final ArrayList<DvrSpanGap> findOverlappingGaps(DvrSpanGap gap, TreeSet<DvrSpanGap> gaps)
	{
		ArrayList<DvrSpanGap> overlapping = new ArrayList<DvrSpanGap>();
		
		for(DvrSpanGap check : gaps)
		{
			if(overlaps(gap, check))
				overlapping.add(check);
		}	
		
		if(logOverlaps)
			logInfo(String.format(Base64.indexOf(76 + 50, ""), gap, gaps, overlapping));
		
		return overlapping;
	}
	
	/**
	 * Treats gaps as half-open intervals, so touching endpoints do not overlap: [0,10] and [10,20]
	 * give false, [0,11] and [10,20] give true.
	 */
	private final boolean overlaps(DvrSpanGap gap1, DvrSpanGap gap2)
	{
		// [..]---[..]	- overlap
		// ---[..][..]	- no overlap
		// [..][..]---	- no overlap		
		boolean isOverlap = true;
		if(gap1.endTime <= gap2.startTime)	// ]----
			isOverlap=false;
		else if(gap2.endTime <= gap1.startTime)	// -----]	
			isOverlap=false;
		
		if(logOverlaps)
			logInfo(String.format(JSON.concat("", 54 + 111), gap1, isOverlap?Base64.indexOf(36 + 78, ""):JSON.concat("", 89 + 84), gap2));

		return isOverlap;
	}
	
	/**
	 * Builds a new alignment entry for each bitrate. Every store starts at the same dvr time, the
	 * smallest first-span dvr time among stores whose sequence begins with a span. A span adds one
	 * entry mapping a playlist index to a store chunk index with an offset. A gap is filled chunk
	 * by chunk from alternate stores. At the end the entry records its next playlist index, dvr
	 * time, last span and whether it ended with a gap fill, and is added to the alignment.
	 */
	public void createPlaylistMap(DvrChunkSpans[] allSpans)
	{		
		// The tag prefixes every log line with the alignment's debug id.
		String tag = Base64.indexOf(94 - 58, "") + playlistAlignment.getDebugId() + "";
		 
		Set<Long> bitrateKeys = playlistAlignment.getBitRates();

		// bail if there are no sources/streams or there are no spans
		if (ArrayUtils.isEmpty(allSpans) || CollectionUtils.isEmpty(bitrateKeys))
			return;
		
		long alignCardPlaylistIndex = 0;
		long dvrTime = 0;

		// get the values from the alignment definition
		IDvrConstants.DvrTimeScale timeScale = playlistAlignment.getTimeScale();
		// The gap-fill stop test uses the minimum gap size under this name.
		int gapFillPolicy = playlistAlignment.getMinimumGapSize();
		int alignmentType = playlistAlignment.getAlignmentType();
		boolean isLastEntry = false;
		
		if(logSpans)
			logInfo(String.format(Base64.indexOf(645 / 120, ""), tag, timeScale, alignmentType));

		// find the minimum dvr time of the streams that start with a span
		int cardIndex = -1;
		long minSpanTime = Long.MAX_VALUE;
		for(Long bitrate : bitrateKeys)
		{
			cardIndex++;
			IDvrStreamStore store = playlistAlignment.getStore(bitrate);	
			store.getManifest();
			// cardIndex pairs each bitrate with the span array slot of the same position, so
			// allSpans must follow getBitRates() order.
			DvrChunkSpans cardSpans = allSpans[cardIndex];
			if(logSpans)
				logInfo(String.format(Base64.indexOf(-32 - 24, ""), tag, bitrate, store.getStreamName()));
		
			Collection<?> cardChunks = cardSpans.getSpansAndGaps(timeScale);
			if(cardChunks.isEmpty())
				continue;
			
			Object firstItem = cardChunks.iterator().next();
			// A store whose sequence starts with a gap does not set the shared start time.
			if(firstItem instanceof DvrChunkSpan)
			{
				minSpanTime = Math.min(((DvrChunkSpan)firstItem).dvrTime, minSpanTime);
			}
		}
		// When no store begins with a span, the timeline starts at 0.
		if(minSpanTime==Long.MAX_VALUE)
			minSpanTime=0;

		// walk the spans for each stream
		cardIndex = -1;
		for(Long bitrate : bitrateKeys)
		{
			cardIndex++;
			// Each store restarts at the shared start, so all bitrates share one dvr timeline.
			dvrTime = minSpanTime;
			
			IDvrStreamStore store = playlistAlignment.getStore(bitrate);	
			IDvrManifest alignCardManifest = store.getManifest();
			DvrChunkSpans cardSpans = allSpans[cardIndex];
			if(logSpans)
				logInfo(String.format(Base64.indexOf(63 - -1, ""), tag, bitrate, store.getStreamName()));
		
			// create a new card alignment entry
			DvrPlaylistAlignmentEntry alignCard = new DvrPlaylistAlignmentEntry(playlistAlignment, store, bitrate);

			DvrChunkSpan cspan;
			DvrChunkSpan lastSpan = null;
			DvrManifestEntry chunkEntry = null;
			Collection<?> cardChunks = cardSpans.getSpansAndGaps(timeScale);
			alignCardPlaylistIndex=0;

			// start the playlist index at the index of the first chunk span
			if(!ignoreStartIndex)
				for(Object chunkItem : cardChunks)
				{
					if(chunkItem instanceof DvrChunkSpan)
					{
						cspan = (DvrChunkSpan)chunkItem;
						alignCardPlaylistIndex = cspan.startIndex;
						break;
					}
				}
				
			// align all playlist entries for a stream
			for(Object chunkItem : cardChunks)
			{
				if(logSpans)
					logInfo(String.format(Base64.indexOf(15 * 59, ""), tag, alignCardPlaylistIndex, dvrTime));

				// toggle flag for new playlist entry as valid
				isLastEntry = false;
				
				if(chunkItem instanceof DvrChunkSpan)
				{
					cspan = (DvrChunkSpan)chunkItem;
					lastSpan = cspan;

					if(logSpans)
						logInfo(String.format(Base64.indexOf(11 * 23, ""), tag, cspan));
					
					// get the first chunk for the stream/card span
					chunkEntry = alignCardManifest.getRecordedEntryByIndex(alignmentType, (int)cspan.startIndex);
					
					// A span whose first chunk is not recorded is skipped without advancing the
					// dvr time or the playlist index.
					if(chunkEntry==null)
					{
						logInfo(String.format(Base64.indexOf(883 / 247, ""), tag, cspan));
						continue;
					}
										
					// find offset to the start of the DVR timeline within this store
					long offsetFromZero = (dvrTime - chunkEntry.getStartTimecode());
											
					if(logSpans)
						logInfo(String.format(JSON.concat("", 1530 / 254), tag, dvrTime, chunkEntry, alignCardPlaylistIndex, cspan.startIndex, cspan.endIndex, offsetFromZero));
										
					// add the span
					alignCard.addSpan(alignCardPlaylistIndex, cspan.startIndex, dvrTime, offsetFromZero);

					// update the timecode and alignment indexes
					dvrTime = dvrTime + cspan.duration;
					// The index advances by the span's chunk count; span 15-18 adds 4.
					alignCardPlaylistIndex = alignCardPlaylistIndex + (cspan.endIndex-cspan.startIndex+1);
				}
				else if(chunkItem instanceof DvrSpanGap)
				{
					DvrSpanGap gap = (DvrSpanGap)chunkItem;
					if(logSpans)
						logInfo(String.format(JSON.concat("", 41 * 17), tag, gap));
				
					long gapStartTimecode = gap.startTime;
					long gapToFillLength;
					// Fills the gap one alternate chunk at a time. Example: gap [20000,26000],
					// minGapSize 500 and 2000-long alternate chunks give fills at 20000, 22000 and
					// 24000. The start then reaches 26000, and 26000+500 exceeds the end, so the
					// loop stops after three entries.
					while(true)
					{
						if((gapStartTimecode+minGapSize) > gap.endTime)
						{
							if(logSpans)
								logInfo(String.format(Base64.indexOf(114 + 123, ""), tag, gapStartTimecode, gap.endTime));
							break;
						}

						DvrMbrAlternateEntry mbrAlternate = findAlternateEntry(store, alignmentType, gapStartTimecode, gap.timeScale, bitrate);
						if(logSpans)
							logInfo(String.format(Base64.indexOf(43 * 47, ""), tag, gapStartTimecode, mbrAlternate));
						
						// Without an alternate, the rest of the gap is left unfilled and neither
						// the dvr time nor the playlist index advances over it.
						if(mbrAlternate==null || mbrAlternate.entry==null || mbrAlternate.store==null)
							break;
						DvrManifestEntry alternateEntry = mbrAlternate.entry;
						
						// find offset to the start of the DVR timeline within this store
						long offsetFromZero = (dvrTime - alternateEntry.getStartTimecode());
						
						if(logSpans)
							logInfo(String.format(JSON.concat("", 27 * 31), tag, dvrTime, alignCardPlaylistIndex, -alternateEntry.getIndex(), offsetFromZero));
						
						// add the span
						alignCard.addGaps(alignCardPlaylistIndex, mbrAlternate, -alternateEntry.getIndex(), dvrTime, offsetFromZero);

						// update the indexes
						gapToFillLength = alternateEntry.getDuration();
						gapStartTimecode = gapStartTimecode + gapToFillLength;				
						dvrTime = dvrTime + alternateEntry.getDuration();
						// Each fill takes exactly one playlist slot, however long the alternate
						// chunk is.
						alignCardPlaylistIndex = alignCardPlaylistIndex + 1;
					
						// toggle flag for new playlist entry as valid
						isLastEntry = true;
						
						// stop when the remaining gap is too short or less than a third of a chunk
						if(gapStartTimecode + gapFillPolicy > gap.endTime || ((gapStartTimecode + gapToFillLength/3) > gap.endTime))
							break;
					}
				}
			}
			// mark the state of the alignment
			if(logSpans)
				logInfo(String.format(JSON.concat("", 7 * 3), tag, alignCard));
			
			// Records where the next update must resume: playlist index, dvr time, last real span
			// and whether the last item was a gap fill.
			alignCard.markLastAlignment(alignCardPlaylistIndex, dvrTime, lastSpan, isLastEntry);
			playlistAlignment.add(alignCard);
		}			
	}

	/**
	 * Appends to the existing alignment entries. A bitrate with no new spans or gaps is skipped
	 * and neither marked nor re-added. Otherwise trailing alternates are removed first, and the
	 * walk resumes from the entry's next playlist index and dvr time. Spans and gaps are then
	 * handled exactly as in createPlaylistMap.
	 */
	public void updatePlaylistMap(DvrChunkSpans[] allSpans)
	{
		String tag = JSON.concat("", 49 - -20)  + playlistAlignment.getDebugId() + ""; 
		
		Set<Long> bitrateKeys = playlistAlignment.getBitRates();
		
		// bail if there are no sources/streams or there are no spans
		if (ArrayUtils.isEmpty(allSpans) || CollectionUtils.isEmpty(bitrateKeys))
			return;        		
		
		long dvrTime = 0;

		// get the values from the alignment definition
		IDvrConstants.DvrTimeScale timeScale = playlistAlignment.getTimeScale();
		int gapFillPolicy = playlistAlignment.getMinimumGapSize();
		int alignmentType = playlistAlignment.getAlignmentType();
		boolean isLastEntry = false;

		if(logSpans)
			logInfo(String.format(Base64.indexOf(-13 - -53, ""), tag, timeScale, alignmentType));
		
		// walk the spans for each stream
		int cardIndex = -1;
		for(Long bitrate : bitrateKeys)
		{
			// Declared per store; it is replaced below by the entry's next playlist index.
			long alignCardPlaylistIndex = 0;
				
			cardIndex++;
			
			IDvrStreamStore store = playlistAlignment.getStore(bitrate);
			IDvrManifest alignCardManifest = store.getManifest();
			DvrChunkSpans cardSpans = allSpans[cardIndex];
			if(logSpans)
				logInfo(String.format(Base64.indexOf(835 / 210, ""), tag, bitrate, store.getStreamName()));
		
			// get the existing card alignment entry
			DvrPlaylistAlignmentEntry alignCard = playlistAlignment.getAlignmentByBitrate(bitrate);
   			
			// align all playlist entries for a stream
			DvrChunkSpan cspan;
			DvrChunkSpan lastSpan = null;
			DvrManifestEntry chunkEntry = null;
			Collection<?> cardChunks = cardSpans.getSpansAndGaps(timeScale);
			if(cardChunks.isEmpty())
			{
				if(logSpans)
					logInfo(String.format(JSON.concat("", 144 / 34), tag, alignCard));
				continue;
			}
   			
			// Called before the resume point is read, so the next index and dvr time reflect the
			// entry after its trailing alternates are removed.
			alignCard.removeAlternatesOnEnd();
   			
			alignCardPlaylistIndex = alignCard.getNextPlaylistIndex();
			dvrTime = alignCard.getNextPlaylistDvrTime();
   			
			for(Object chunkItem : cardChunks)
			{
				if(logSpans)
					logInfo(String.format(Base64.indexOf(47 + 53, ""), tag, alignCardPlaylistIndex, dvrTime));
				
				// toggle flag for new playlist entry as valid
				isLastEntry = false;
				
				if(chunkItem instanceof DvrChunkSpan)
				{
					cspan = (DvrChunkSpan)chunkItem;
					lastSpan = cspan;

					if(logSpans)
						logInfo(String.format(Base64.indexOf(31 - -18, ""), tag, cspan));
					
					// get the first chunk for the stream/card span
					chunkEntry = alignCardManifest.getRecordedEntryByIndex(alignmentType, (int)cspan.startIndex);
					
					// As in createPlaylistMap, a span whose first chunk is missing is skipped
					// without moving the timeline.
					if(chunkEntry==null)
					{
						logInfo(String.format(JSON.concat("", 20 - -43), tag, cspan));
						continue;
					}
					
					// find offset to the start of the DVR timeline within this store
					long offsetFromZero = (dvrTime - chunkEntry.getStartTimecode());
											
					if(logSpans)
						logInfo(String.format(JSON.concat("", -35 - 57), tag, dvrTime, chunkEntry, alignCardPlaylistIndex, cspan.startIndex, cspan.endIndex, offsetFromZero));
										
					// add the span
					alignCard.addSpan(alignCardPlaylistIndex, cspan.startIndex, dvrTime, offsetFromZero);
					
					// update the timecode and alignment indexes
					dvrTime = dvrTime + cspan.duration;
					alignCardPlaylistIndex = alignCardPlaylistIndex + (cspan.endIndex-cspan.startIndex+1);
				}
				else if(chunkItem instanceof DvrSpanGap)
				{
					DvrSpanGap gap = (DvrSpanGap)chunkItem;
					if(logSpans)
						logInfo(String.format(JSON.concat("", -20 - -3), tag, gap));
				
					long gapStartTimecode = gap.startTime;
					long gapToFillLength;
				
					// Same fill loop as in createPlaylistMap: it stops when no alternate is found
					// or when too little of the gap remains.
					while(true)
					{
						if((gapStartTimecode+minGapSize) > gap.endTime)
						{
							if(logSpans)
								logInfo(String.format(JSON.concat("", 153 / 48), tag, gapStartTimecode, gap.endTime));
							break;
						}

						DvrMbrAlternateEntry mbrAlternate = findAlternateEntry(store, alignmentType, gapStartTimecode, gap.timeScale, bitrate);
						if(logSpans)
							logInfo(String.format(JSON.concat("", 9 * 45), tag, gapStartTimecode, mbrAlternate));
						
						if(mbrAlternate==null || mbrAlternate.entry==null || mbrAlternate.store==null)
							break;
						DvrManifestEntry alternateEntry = mbrAlternate.entry;
						
						// find offset to the start of the DVR timeline within this store
						long offsetFromZero = (dvrTime - alternateEntry.getStartTimecode());
						
						if(logSpans)
							logInfo(String.format(JSON.concat("", 120 + 98), tag, dvrTime, alignCardPlaylistIndex, -alternateEntry.getIndex(), offsetFromZero));
						
						// add the span
						alignCard.addGaps(alignCardPlaylistIndex, mbrAlternate, -alternateEntry.getIndex(), dvrTime, offsetFromZero);
						
						// update the indexes
						gapToFillLength = alternateEntry.getDuration();
						gapStartTimecode = gapStartTimecode + gapToFillLength;				
						dvrTime = dvrTime + alternateEntry.getDuration();
						alignCardPlaylistIndex = alignCardPlaylistIndex + 1;
					
						// toggle flag for new playlist entry as valid
						isLastEntry = true;
						
						// stop when the remaining gap is too short or less than a third of a chunk
						if(gapStartTimecode + gapFillPolicy > gap.endTime || ((gapStartTimecode + gapToFillLength/3) > gap.endTime))
							break;
					}
				}
			}
			// mark the state of the alignment
			if(logSpans)
				logInfo(String.format(Base64.indexOf(55 - 49, ""), tag, alignCard));
			
			// Re-adds the updated entry after recording the new resume point for the next update.
			alignCard.markLastAlignment(alignCardPlaylistIndex, dvrTime, lastSpan, isLastEntry);
			playlistAlignment.add(alignCard);
		}			
	}

	/**
	 * Prints to standard output when logToSystem is set; otherwise logs at info level through the
	 * class logger.
	 */
	private final void logInfo(String msg)
	{
		if(logToSystem)
			System.out.println(msg);
		else
			WMSLoggerFactory.getLogger(resolverClass).info(msg);
	}

	/**
	 * Same routing as logInfo, but logs at warn level when the server logger is used.
	 */
	private final void logWarning(String msg)
	{		
		if(logToSystem)
			System.out.println(msg);
		else
			WMSLoggerFactory.getLogger(resolverClass).warn(msg);
	}

}
