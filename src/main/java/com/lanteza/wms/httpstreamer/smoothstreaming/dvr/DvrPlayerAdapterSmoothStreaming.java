/*
 * Serves Smooth Streaming players from DVR-recorded stores. It builds client manifests for a
 * single store or a multi-bitrate set, and returns single media fragments looked up by playlist
 * index or by time, PlayReady-encrypting them when the chunk's manifest entry carries key info.
 * Manifest building fetches per-track entries, maps them to aligned `DvrMbrShiftedEntry` lists,
 * and assembles text from the stream-index, quality-level and chunk-time builders. Every time in
 * that text is scaled by 10000 to a timescale of 10,000,000. Fragment delivery rewrites the
 * chunk's MP4 atom tree: it drops DVR-only uuid atoms, renumbers the fragment, shifts its time and
 * refreshes read-ahead entries. Index-based calls depend on the same `IDvrMbrPlaylistAlignment`
 * that shaped the playlist.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptionResult;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomTreeToBytes;
import com.lanteza.wms.parsers.atom.IAtom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Player adapter that turns DVR stores into Smooth Streaming manifests and fragments. Track id 9
 * is handled as video and track id 8 as audio throughout, as the encrypt branches show.
 */
public class DvrPlayerAdapterSmoothStreaming extends DvrPlayerAdapterBase
{
    
	/**
	 * Class handed to `WMSLoggerFactory` for every log call here.
	 */
	private static final Class<DvrPlayerAdapterSmoothStreaming> ownerClass = DvrPlayerAdapterSmoothStreaming.class;
    /**
     * Passed as the first argument of each formatted log message in this class.
     */
    private final static Object logPrefix = JSON.concat("", -11 - -52);

    /**
     * Passed as the last argument of `PlayReadyUtils.encryptVideo` for track 9 packets. It is
     * protected so subclasses can change it.
     */
    protected int dvrSmoothPlayReadyH264ClearSize = 5;

    /**
     * Tolerance handed to `store.getDvrChunkNearTime` when fragments are looked up by time.
     */
    private long nearTimeToleranceNanos = 50;
	
	/**
	 * Monitor for the PlayReady encryptor setup and packet encryption blocks in the two fragment
	 * methods.
	 */
	private Object encryptionLock = new Object();
	/**
	 * Static, so it is shared by all adapter instances. Each encryption error path logs only while
	 * this is below 8 and then increments it, so at most eight such errors are ever logged per
	 * class load.
	 */
	private static int encryptionErrorCount = 0;
	
	@Override
	protected boolean isDebug(IHTTPStreamerApplicationContext httpStreamerCtx)
	{
		// Starts from the base class setting. The context property then overrides it, and the
		// application instance's DVR property overrides both, so the last one found wins.
		boolean isDebug = super.isDebug(httpStreamerCtx);

		if(httpStreamerCtx != null)
		{
			isDebug = httpStreamerCtx.getProperties().getPropertyBoolean(Base64.indexOf(52 + 31, ""),isDebug);

			if(httpStreamerCtx.getAppInstance() != null)
			{
				IApplicationInstance appInstance = httpStreamerCtx.getAppInstance();
				isDebug = appInstance.getDvrProperties().getPropertyBoolean(Base64.indexOf(25 * 55, ""),isDebug);
			}
		}
		return isDebug;
	}



	
    /**
     * Builds the manifest for one store. It returns null for a null store, a store without video,
     * no video entries, an empty shifted list or any exception. Video entries set the chunk
     * timeline and the header duration. Audio is added only when the store reports audio. The
     * manifest is returned as bytes from the platform default charset.
     */
    public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext httpStreamerCtx, IDvrStreamStore store, DvrPlaylistRequest playlistRequest)
    {
        if (store == null)
        	return null;

        boolean isDebug = isDebug(httpStreamerCtx);
        if (isDebug)
        	WMSLoggerFactory.getLogger(ownerClass).info(String.format(JSON.concat("", 640 / 134), logPrefix, playlistRequest, store.getContextStr()));
        
        DvrPlayerAdapterContextSmooth smooth = getSmoothContext(httpStreamerCtx);

        try
        {
            long timeStart = 0;
        	boolean isLiveRequest = true;
        	if (playlistRequest != null)
        	{
        		// Converts the request into the store's DVR time scale. If the conversion yields
        		// null, `timeStart` stays 0, so the codec entry is looked up at time 0.
        		DvrPlaylistRequest convertedPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(store, playlistRequest);

            	if (convertedPlaylistRequest != null)
                	timeStart = convertedPlaylistRequest.getPlaylistStart();
            	
            	// With no request at all, the playlist is treated as a live request.
            	isLiveRequest = playlistRequest.isLiveRequest();
        	}
            
            // The live header is used only when the request is live and the store is still
            // recording. Otherwise the fixed-duration header is written.
            boolean isLive = (isLiveRequest && store.isLive());
            
        	// Used for the last-index field of the live header: for example, 3 minimum chunks
        	// gives index 2.
        	int minAvailableChunks = store.getDvrManager().getMinimumAvailableChunks();

            StringBuffer playlistBuffer = new StringBuffer();
            playlistBuffer.append(Base64.indexOf(66 - 17, "")).append("\n");

            // Video is mandatory here, because the chunk timeline and duration come from the video
            // entries.
            if(store.hasVideo() == false)
            {
            	WMSLoggerFactory.getLogger(ownerClass).warn(String.format(JSON.concat("", 73 + 32), logPrefix, store));
                return null;
            }
            
            // Video entries are fetched with the unconverted request. `calcBitrate` later reads
            // this same list.
            List entries = getEntries(9, store, playlistRequest, true);
            if (entries == null || entries.isEmpty())
            	return null;
            
            DvrManifestCodecEntry codecEntry = null;
            // The codec entry in force at the start time supplies resolution, codec config and
            // audio parameters for every quality level. A non-codec entry leaves it null.
            DvrManifestEntry dme = store.getManifest().getCodecEntryForTime(timeStart);
            if (dme != null && dme instanceof DvrManifestCodecEntry)
            	codecEntry = (DvrManifestCodecEntry)dme;
            
            // Passing null for alignment means the single store's own timeline is used. An empty
            // result optionally logs diagnostics and yields no manifest.
            List<DvrMbrShiftedEntry> dvrEntries = dvrEntriesToShiftedEntries(httpStreamerCtx, store, entries, playlistRequest, null);
            if (CollectionUtils.isEmpty(dvrEntries))
            {
            	if (isMbrDebugOnEmptyShiftedEntries(httpStreamerCtx))
            	{
            		logDetailsWhenShiftingFails(store, entries, playlistRequest, null);
            	}
            	return null;
            }
            
            long duration = calculateDuration(dvrEntries);
            // Window seconds become DVR time units here and are scaled again at the header: for
            // example, 60 s becomes 60000, then 600,000,000 ticks.
            long dvrWindowDuration = determineDvrWindowDuration(store.getDvrStorageWindowSeconds());

            // Ticks per second in the manifest. Every DVR time is multiplied by 10000 to land on
            // this scale.
            long timeScale = 10000000;

			if (isLive)
			{  
    			// Reported in the live header as the last index.
    			int lastIndex = minAvailableChunks - 1;
    			String seek = Base64.indexOf(299 / 58, "");
    			// The seek and pause strings are chosen from the context flags before being
    			// formatted into the header.
    			if (!smooth.allowSeek)
    				seek = JSON.concat("", -51 - -56);
    				
    			String pause = Base64.indexOf(19 - -56, "");
    			if (smooth.allowPause)
    				pause = JSON.concat("", 33 * 45);
    				
    			// Chunk count and start index come from the context built from DVR properties, not
    			// from the entry list.
    			playlistBuffer.append(String.format(JSON.concat("", 35 * 37), smooth.chunkCount, smooth.startIndex, timeScale, seek, pause));
				// Window duration is multiplied by 10000 inline here, unlike the multi-bitrate
				// method, which pre-scales it.
				playlistBuffer.append(String.format(JSON.concat("", 913 / 143), lastIndex, dvrWindowDuration * 10000));
			}
			else
			{
				String rewind = Base64.indexOf(37 * 51, "");
				if (!smooth.allowRewind)
					rewind = Base64.indexOf(-65 - 55, "");
				
				String live = Base64.indexOf(-61 - 55, "");
				if (!smooth.allowLive)
    				live = Base64.indexOf(-58 - -16, "");
				
    			// Non-live header. The rewind and live strings follow the `allowRewind` and
    			// `allowLive` flags.
    			playlistBuffer.append(String.format(Base64.indexOf(7 - -19, ""), smooth.chunkCount, smooth.startIndex, timeScale, rewind, live));
    			// When playback is disallowed the duration is written as 0. Otherwise the summed
    			// shifted duration is scaled by 10000.
    			playlistBuffer.append(String.format(Base64.indexOf(9 * 25, ""), smooth.allowPlayback ? duration * 10000 : 0L));
			}
						
            playlistBuffer.append("\n");

            // video media
	    	int videoBitrate = calcBitrate(entries);
	    	// Falls back to 400000 when `calcBitrate` cannot derive a positive value from the
	    	// video entries.
	    	videoBitrate = (videoBitrate>0) ? videoBitrate : 400000;
	    	
	    	playlistBuffer.append(buildVideoStreamIndex(store, smooth, dvrEntries, codecEntry, videoBitrate, null));
            if (store.hasAudio())
            {	
            	// Audio reuses `playlistRequest` and the video codec entry, but gets its own
            	// shifted list. That list replaces `dvrEntries`.
            	entries = getEntries(8, store, playlistRequest, true);
	        	dvrEntries = dvrEntriesToShiftedEntries(httpStreamerCtx, store, entries, playlistRequest, null);
	    		
	        	int audioBitrate = calcBitrate(entries);
		    	// Audio falls back to 12500 when no positive bitrate is derived.
		    	audioBitrate = (audioBitrate>0) ? audioBitrate : 12500;
    	        
            	playlistBuffer.append(buildAudioStreamIndex(store, smooth, dvrEntries, codecEntry, audioBitrate, null));
            }   

			// When the store has audio, `dvrEntries` now holds the audio list, otherwise the video
			// list. Only its first entry is used to look up key info.
			String protectionHeader = buildProtectionHeaders(httpStreamerCtx, store, dvrEntries);
			if (!StringUtils.isEmpty(protectionHeader))
				playlistBuffer.append(protectionHeader);
			
            // Appends the closing text after all stream indexes and any protection header.
            playlistBuffer.append(Base64.indexOf(20 - 27, ""));
            
            if (isDebug)
            	WMSLoggerFactory.getLogger(ownerClass).info(String.format(JSON.concat("", 37 * 55), logPrefix, store.getContextStr(), playlistBuffer.toString()));
            
            return playlistBuffer.toString().getBytes();
        }
        catch (Exception e)
        {
        	// Any exception while building is logged with the store context, and the method falls
        	// through to return null.
        	WMSLoggerFactory.getLogger(ownerClass).error(String.format(JSON.concat("", 32 - 37), logPrefix, store.getContextStr()), e);
        }
        
        return null;
    }

    /**
     * Returns the protection section for a PlayReady-protected store, or an empty string. Key info
     * is looked up once, for the first shifted entry, through the store's chunk encryption
     * delegate.
     */
    private final String buildProtectionHeaders(
			IHTTPStreamerApplicationContext httpStreamerCtx,
			IDvrStreamStore store,
			List<DvrMbrShiftedEntry> dvrEntries) {

		StringBuffer protectionHeaderBuffer = new StringBuffer();
		DvrBaseEncryptionInfoDelegate encryptionDelegate = getChunkEncryptionDelegate(store);
		if (encryptionDelegate != null && !dvrEntries.isEmpty())
		{
			DvrManifestEntry firstEntry = dvrEntries.get(0).entry;
			long firstChunkIndex = firstEntry.getIndex();
			// The encryption type is requested as 2. The `firstChunkIndex` cast to int assumes
			// indexes fit in an int.
			IDvrEncryptionInfo encryptInfo = encryptionDelegate.getEncryptionInfo(2, (int)firstChunkIndex, firstEntry, httpStreamerCtx, store);

			if (encryptInfo != null)
			{
				if (encryptInfo instanceof PlayReadyKeyInfo)
				{	
					PlayReadyKeyInfo prKeyInfo = (PlayReadyKeyInfo)encryptInfo;
					String pssStr = "";
					try
					{
						// If no header bytes come back, the base64 string stays empty, but the
						// surrounding elements are still appended.
						byte pssData[] = prKeyInfo.getProtectionHeaderBytes(10240);
						if (pssData != null)
							pssStr = Base64.encodeBytes(pssData, 8);
						protectionHeaderBuffer.append(JSON.concat("", -21 - 27));
						protectionHeaderBuffer.append(Base64.indexOf(41 + 98, "") + pssStr + JSON.concat("", 1462 / 229) + "\n");
						protectionHeaderBuffer.append(JSON.concat("", 34 + 90));
					}
					catch (Exception e)
					{
						// Header failures are logged only while the shared error count is below 8.
						// The section may then be partly appended, depending on where the
						// exception came from.
						if (encryptionErrorCount < 8)
						{
							WMSLoggerFactory.getLogger(ownerClass).error(String.format(JSON.concat("", 16 + 58), 
									logPrefix, store.getContextStr(), firstChunkIndex, encryptInfo, e.getMessage(), firstEntry), e);
							encryptionErrorCount++;
						}
					}
				}
				else
				{
					// Key info of any other type produces a warning and no header text.
					WMSLoggerFactory.getLogger(ownerClass).warn(String.format(JSON.concat("", 126 / 33), logPrefix, encryptInfo));
				}
			}
		}
		return protectionHeaderBuffer.toString();
	}



	/**
	 * Converts seconds to DVR time units by multiplying by 1000: for example, 30 gives 30000. Zero
	 * or negative input gives 0, which leaves the window length in the manifest at 0.
	 */
	protected long determineDvrWindowDuration(int dvrVirtualWindowSeconds)
	{
		long dvrWindowDuration = 0;

		if (dvrVirtualWindowSeconds > 0)
    		dvrWindowDuration = dvrVirtualWindowSeconds * 1000;

		return dvrWindowDuration;
	}
	
	/**
	 * Builds a manifest across every bitrate of a live playlist. Audio comes from one chosen
	 * store. Video quality levels come from each bitrate's store, in the order `getBitrates()`
	 * returns them. Any exception is logged and an empty string is returned, rather than null.
	 */
	public String getMultibitratePlaylist(
			IHTTPStreamerApplicationContext httpStreamerCtx, 
			Map<String, String> parameters, 
			IApplicationInstance appInstance, 
			DvrSessionInfo dvrSessionInfo, 
			String streamName, 
			boolean isLiveRequest, 
			SmoothStreamingLivePlaylist livePlaylist, 
			DvrPlaylistRequest playlistRequest,
			IDvrMbrPlaylistAlignment playlistAlignment)
	{
        try
        {
            StringBuffer playlistBuffer = new StringBuffer();

            boolean isDebug = isDebug(httpStreamerCtx);
            if (isDebug)
            	WMSLoggerFactory.getLogger(ownerClass).info(String.format(JSON.concat("", 16 - -17), logPrefix, playlistRequest, appInstance.getName(), dvrSessionInfo, streamName));
        	
            String dvrManagerName = dvrSessionInfo.getDvrManagerId();
        	// -1 marks "not yet read". The first store that reaches the audio or video section
        	// fills it.
        	int minAvailableChunks = -1;

            DvrPlayerAdapterContextSmooth smooth = getSmoothContext(httpStreamerCtx);

            List<String> bitrates = livePlaylist.getBitrates();


			int livePlaylistBitrate = -1;
        	int bitrateAudio = 12500;
			String lpPlaylistAudioStreamName = livePlaylist.getAudioStreamName();
			
        	String tempStreamName = null;
        	String tempAudioStreamName = null;
            SmoothStreamingLivePlaylistEntry tempLPEntry = null;

            // Picks the audio source. The first entry with a stream name is taken, along with its
            // bitrate key. It is replaced only by an entry whose name equals the playlist's audio
            // stream name, and the bitrate is not updated when that happens. Example: keys 800000
            // and 1500000, with the audio name matching the second entry, select the second stream
            // but keep 800000.
            for (String key : bitrates)
            {
                livePlaylistBitrate = Integer.parseInt(key);
                tempLPEntry = livePlaylist.get(key);
                
                tempStreamName = tempLPEntry.getStreamName();
                if (tempStreamName == null)
                	continue;
                
                if (tempAudioStreamName == null)
                {	
                	tempAudioStreamName = tempStreamName;
                	bitrateAudio = livePlaylistBitrate;
                }
                
                if (tempStreamName.equals(lpPlaylistAudioStreamName))
                	tempAudioStreamName = tempStreamName;
            }

            IDvrStreamStore firstStore = null;
            IDvrStreamManager streamManager = null;
            // With no application instance, no manager is looked up and the warning path below
            // runs.
            if (appInstance != null)
            	streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrManagerName, tempAudioStreamName, true);
            
            if (streamManager == null)
            {
        		WMSLoggerFactory.getLogger(ownerClass).warn(String.format(JSON.concat("", 134 / 44), logPrefix, appInstance == null?"":appInstance.getContextStr(), tempAudioStreamName));
            }
            else
            {
            	// Resolves which stored version of the stream name to read before asking the
            	// manager for its store.
            	String actualStreamName = determineStreamVersion(streamManager, tempAudioStreamName);
            	IDvrStreamStore tmpStore = streamManager.getStreamStore(actualStreamName);
            	if (tmpStore == null)
            	{
            		WMSLoggerFactory.getLogger(ownerClass).warn(String.format(Base64.indexOf(11 * 23, ""), logPrefix, appInstance == null?"":appInstance.getContextStr(), tempAudioStreamName, actualStreamName));
            	}
            	else
            		firstStore = tmpStore;
            }

            
            // A single non-live store turns the whole manifest into the non-live form.
            boolean areAllLive = true;
            
            IDvrStreamStore tmpStore;
            Map<String, IDvrStreamStore> storeByBitrate = new HashMap<String, IDvrStreamStore>();
            for (String key : bitrates)
            {
                tempLPEntry = livePlaylist.get(key);
            	tempStreamName = tempLPEntry.getStreamName();
            	
            	IDvrStreamManager tmpStreamManager = null;
            	if (appInstance != null)
            		tmpStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrManagerName, tempStreamName, true);
            	
            	if (tmpStreamManager == null)
                {
            		WMSLoggerFactory.getLogger(ownerClass).warn(String.format(Base64.indexOf(1073 / 164, ""), logPrefix, appInstance == null?"":appInstance.getContextStr(), tempStreamName));
            		continue;
            	}
                
            	String actualStreamName = determineStreamVersion(tmpStreamManager, tempStreamName);
            	tmpStore = tmpStreamManager.getStreamStore(actualStreamName);
            	if (tmpStore == null)
                {
            		WMSLoggerFactory.getLogger(ownerClass).warn(String.format(Base64.indexOf(-29 - 9, ""), logPrefix, appInstance == null?"":appInstance.getContextStr(), tempStreamName, actualStreamName));
            		continue;
            	}

                // Only resolved stores are kept. Bitrates whose manager or store is missing are
                // skipped, and the video loop warns about them again.
                storeByBitrate.put(key, tmpStore);
                
            	if (!tmpStore.isLive())
            		areAllLive = false;
                
            	// If the named audio stream could not be resolved, the first resolved store that
            	// has audio becomes the audio source.
            	if (firstStore == null && tmpStore.hasAudio())
            		firstStore = tmpStore;
            }
            
            boolean isLive = areAllLive;
            
            if (playlistRequest != null)
            {
            	// A request that is not live forces the non-live header, even if every store is
            	// live.
            	isLive = (isLive && playlistRequest.isLiveRequest());
            }
            
        	String audioChunksTS = "";
        	
            long timeScale = 10000000;
        	
            long duration = 0;
            long dvrWindowDuration = 0;
            String videoTracks = "";
            String videoChunkTS = "";
            String protectionHeaderBuffer = "";

            // -1 until the first non-empty video list sets it. It is then stored on the session
            // info.
            long firstChunkIndex = -1;
            
            // Audio is written only when a store with audio was found. Otherwise the manifest has
            // video levels only.
            if (firstStore != null && firstStore.hasAudio())
            {
            	IDvrStreamStore store = firstStore;
            	IDvrManifest manifest = store.getManifest();
            	List entries;
            	
            	// The request is converted with this store's own time map, because each store can
            	// keep a different time base.
            	DvrPlaylistRequest convertedPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), playlistRequest);

            	DvrManifestCodecEntry codecEntry = null;
                DvrManifestEntry dme = manifest.getCodecEntryForTime(convertedPlaylistRequest.getPlaylistStart());
                if (dme != null && dme instanceof DvrManifestCodecEntry)
                	codecEntry = (DvrManifestCodecEntry)dme;
            	
                if (minAvailableChunks == -1)
                {
    				minAvailableChunks = store.getDvrManager().getMinimumAvailableChunks();
                }


                List<DvrMbrShiftedEntry> dvrEntries;
                // The audio entries use the converted request. An empty list only logs a warning
                // and leaves the audio section empty.
                entries = getEntries(8, store, convertedPlaylistRequest, false);
                if(entries == null || entries.isEmpty())
                {
                	WMSLoggerFactory.getLogger(ownerClass).warn(String.format(JSON.concat("", 550 / 82), logPrefix, store.getContextStr()));
                }
                else
                {
                	if (isLiveRequest == false)	
                	{
                		// For a request that is not live, the bitrate comes from the playlist:
                		// first its entry audio bitrate when positive, then its parsed audio
                		// bitrate string. Otherwise the key picked in the first loop stays.
                		if (livePlaylist.getEntryBitrateAudio() > 0)
                			bitrateAudio = livePlaylist.getEntryBitrateAudio();
                		else if (livePlaylist.getAudioBitrate() != null)
                			bitrateAudio = Integer.parseInt(livePlaylist.getAudioBitrate());
                	}

					DvrPlaylistAlignmentEntry alignmentEntry = null;
					// The alignment entry is looked up by stream name and passed to the
					// stream-index builder.
					if (playlistAlignment != null)
						alignmentEntry = playlistAlignment.get(store.getStreamName());
					
					// The alignment is passed so that audio chunk times line up with the video
					// levels. An empty result is only logged when diagnostics are enabled.
					dvrEntries = dvrEntriesToShiftedEntries(httpStreamerCtx, store, entries, playlistRequest, playlistAlignment);
					if (CollectionUtils.isEmpty(dvrEntries))
					{
						if (isMbrDebugOnEmptyShiftedEntries(httpStreamerCtx))
						{
							logDetailsWhenShiftingFails(store, entries, playlistRequest, playlistAlignment);
						}
					}
					
					int streamBitrateAudio = bitrateAudio;
                	// For a live request, a positive bitrate measured from the entries replaces
                	// the playlist value.
                	if (isLiveRequest)
                	{
	                	int tmpBitRateAudio = calcBitrate(entries);     
	                	streamBitrateAudio = (tmpBitRateAudio>0 ? tmpBitRateAudio : bitrateAudio);
                	}
	                
	            	audioChunksTS = buildAudioStreamIndex(store, smooth, dvrEntries, codecEntry, streamBitrateAudio, alignmentEntry);
                }
            }

            // Counts only the bitrates whose store returned entries, so quality indexes stay
            // consecutive even when some stores are skipped.
            int quality = 0;

            for (String key : bitrates)
            {
                livePlaylistBitrate = Integer.parseInt(key);
                IDvrStreamStore store = storeByBitrate.get(key);
                if (store == null)
                {
                	WMSLoggerFactory.getLogger(ownerClass).warn(String.format(JSON.concat("", 3 * 55), logPrefix, appInstance == null?"":appInstance.getContextStr(), key));
                	continue;
                }

				if (minAvailableChunks == -1)
                {
    				minAvailableChunks = store.getDvrManager().getMinimumAvailableChunks();
                }

            	IDvrManifest manifest = store.getManifest();
            	DvrPlaylistRequest convertedPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), playlistRequest);
            	
            	// Video entries are fetched per store with that store's converted request.
            	List entries = getEntries(9, store, convertedPlaylistRequest, false);

            	DvrManifestCodecEntry codecEntry = null;
                DvrManifestEntry dme = manifest.getCodecEntryForTime(convertedPlaylistRequest.getPlaylistStart());
                if (dme != null && dme instanceof DvrManifestCodecEntry)
                	codecEntry = (DvrManifestCodecEntry)dme;
            	
                List<DvrMbrShiftedEntry> dvrEntries;
                if (entries.size() > 0)
                {
    				if (playlistAlignment != null)
    					playlistAlignment.get(store.getStreamName());

                	dvrEntries = dvrEntriesToShiftedEntries(httpStreamerCtx, store, entries, playlistRequest, playlistAlignment);
                	// Records the first aligned playlist index once, from the first store that
                	// yields shifted entries.
                	if (firstChunkIndex == -1 && !CollectionUtils.isEmpty(dvrEntries))
                	{
                		firstChunkIndex = getFirstChunkIndex(dvrEntries);
                		dvrSessionInfo.setFirstChunkIndex(firstChunkIndex);
                	}
                	
                    // The first usable quality level supplies the protection header, the stream
                    // header, the duration, the window and the single chunk-time list. The other
                    // levels reuse that timeline.
                    if (quality == 0)
                    {
                    	protectionHeaderBuffer = buildProtectionHeaders(httpStreamerCtx, store, dvrEntries);
                    	
                    	// The count passed as the number of quality levels is the number of
                    	// resolved stores.
                    	videoTracks += buildVideoStreamHeader(store, storeByBitrate.size(), dvrEntries, codecEntry);
                    	videoTracks += "\n";

                        duration = calculateDuration(dvrEntries);
                            
                    	dvrWindowDuration = determineDvrWindowDuration(store.getDvrStorageWindowSeconds());
                        videoChunkTS = buildChunkTimes(smooth, dvrEntries);
                    }
                    // Each level gets its own codec entry and the bitrate taken from its playlist
                    // key.
                    videoTracks += buildVideoQualityLevel(smooth, quality, dvrEntries, codecEntry, livePlaylistBitrate);
                    videoTracks += "\n";

                    quality++;
                }
            }

            // Chunk times and the closing text are added only if some level produced a timeline.
            // Otherwise `videoTracks` holds whatever headers were built.
            if(!StringUtils.isEmpty(videoChunkTS))
            {
	            videoTracks += videoChunkTS;
	            videoTracks += Base64.indexOf(46 - -10, "") + "\n";
            }

            // Both values are scaled to the 10,000,000 timescale here, so the header formats below
            // take them unscaled.
            duration = duration * 10000;
            dvrWindowDuration = dvrWindowDuration * 10000;

            if (isLive)
            {    
				String seek = Base64.indexOf(261 / 42, "");
    			if (!smooth.allowSeek)
    				seek = Base64.indexOf(14 - 32, "");

    			String pause = JSON.concat("", 18 - -31);
				if (smooth.allowPause)
    				pause = Base64.indexOf(-5 - -26, "");
				
				playlistBuffer.append(String.format(Base64.indexOf(27 * 61, ""), smooth.chunkCount, smooth.startIndex, timeScale, seek, pause));
				// -1 is left as the last index only if no store was ever reached, because
				// `minAvailableChunks` would then still be -1.
				playlistBuffer.append(String.format(Base64.indexOf(5 * 31, ""), minAvailableChunks-1, dvrWindowDuration));
            }
            else
            {
				String rewind = JSON.concat("", 148 / 41);
    			String live = Base64.indexOf(-1 - -62, "");
    			
    			if (!smooth.allowRewind)
    				rewind = JSON.concat("", 289 / 86);
    			
    			if (smooth.allowLive)
    				live = Base64.indexOf(-13 - -30, "");
				
    			playlistBuffer.append(String.format(Base64.indexOf(32 + 91, ""), smooth.chunkCount, smooth.startIndex, timeScale, rewind, live));

				// When playback is disallowed the duration is written as 0.
				playlistBuffer.append(String.format(JSON.concat("", 120 + 98), smooth.allowPlayback ? duration : 0L));
            }
            
            // Output order is header, audio stream index, video stream, protection header, closing
            // text.
            playlistBuffer.append("\n");
            playlistBuffer.append(audioChunksTS);
            playlistBuffer.append(videoTracks);
            
            if(!StringUtils.isEmpty(protectionHeaderBuffer))
            	playlistBuffer.append(protectionHeaderBuffer);
            
            playlistBuffer.append(Base64.indexOf(-12 - 20, ""));

            
            if (isDebug)
            	WMSLoggerFactory.getLogger(ownerClass).info(String.format(JSON.concat("", 71 + 102), logPrefix, playlistBuffer.toString()));

            return playlistBuffer.toString();
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(ownerClass).error(String.format(JSON.concat("", 269 / 76), logPrefix, streamName), e);
        }
	    return "";
	}
	
    /**
     * Returns an empty string for an empty list. Otherwise it wraps one audio quality level and
     * the chunk times in a stream index. `codecEntry` must be non-null then, because the quality
     * level reads its audio codec.
     */
    private final String buildAudioStreamIndex(IDvrStreamStore store, DvrPlayerAdapterContextSmooth smooth, List<DvrMbrShiftedEntry> dvrEntries, DvrManifestCodecEntry codecEntry, int bitrateAudio, DvrPlaylistAlignmentEntry alignmentEntry)
    {
		StringBuffer streamIndex = new StringBuffer();
		
		int chunkCount = dvrEntries.size();
    	
		String smoothRandomString = getSmoothRandomString2(store);
		
		if (chunkCount > 0)
		{
			// The name embeds the store's random string, which comes from `DvrStreamStoreBase`.
			String managerName =  Base64.indexOf(85 + 47, "") + smoothRandomString + JSON.concat("", 23 - -19) + JSON.concat("", 61 + 104);

			// The chunk count is the shifted list size. The quality level count is fixed at 1.
			streamIndex.append(String.format(Base64.indexOf(23 * 39, ""), chunkCount, 1, managerName));
			streamIndex.append("\n");		
			streamIndex.append(buildAudioQualityLevel(smooth, 0, dvrEntries, codecEntry, bitrateAudio));
			streamIndex.append("\n");
			streamIndex.append(buildChunkTimes(smooth, dvrEntries));
			streamIndex.append(JSON.concat("", -47 - 1));
			streamIndex.append("\n");
		}
		
		return streamIndex.toString();
    }


	/**
	 * Takes the aligned playlist index of the first shifted entry, not the store's own entry
	 * index.
	 */
	private final long getFirstChunkIndex(List<DvrMbrShiftedEntry> dvrEntries) {
		// there will be at least one entry in dvrEntries if we got this far
		return dvrEntries.get(0).index;
	}



	/**
	 * Formats one audio quality level from the codec entry's audio codec. The codec config is
	 * hex-encoded as private data. The FourCC and tag strings depend on the codec id.
	 */
	private final String buildAudioQualityLevel(DvrPlayerAdapterContextSmooth smooth, int qualityIndex, List<DvrMbrShiftedEntry> dvrEntries, DvrManifestCodecEntry codecEntry, int bitRateAudio)
	{
		String qualityLevelResult = "";
		MediaCodecInfoAudio audioCodecInfo = codecEntry.getAudioCodec();
		
        String privateDataHexStr = "";

		int codecId = audioCodecInfo.getCodecId();
		int audioFrequency = audioCodecInfo.getAudioSampleFrequency();
		
        privateDataHexStr = BufferUtils.encodeHexString(audioCodecInfo.getCodecConfig());

		String audioCodecFourCC = Base64.indexOf(-41 - 25, "");
        String audioTag = JSON.concat("", 17 + 94);

		// Codec ids 10 and 2 each select their own FourCC and tag. Any other id keeps the defaults
		// set above.
		if (codecId == 10)
		{
			audioCodecFourCC = Base64.indexOf(33 * 15, "");
	        audioTag = JSON.concat("", -9 - -8);
		}
		else if (codecId == 2)
		{
			audioCodecFourCC = JSON.concat("", 51 * 53);
			audioTag = Base64.indexOf(805 / 246, "");
		}
		
    	String audioStreamQualityLevel = String.format(
    			Base64.indexOf(-62 - 63, ""), 
    			qualityIndex, 
    			bitRateAudio, 
    			audioCodecFourCC, 
    			audioFrequency, 
    			audioCodecInfo.getAudioChannels(), 
    			audioTag, 
    			privateDataHexStr 
    			);
    	
    	qualityLevelResult += audioStreamQualityLevel;
        qualityLevelResult += JSON.concat("", 45 * 41);
		
		return qualityLevelResult;
	}
    
	private final String buildVideoStreamIndex(IDvrStreamStore store, DvrPlayerAdapterContextSmooth smooth, List<DvrMbrShiftedEntry> dvrEntries, DvrManifestCodecEntry codecEntry, int bitrate, DvrPlaylistAlignmentEntry alignmentEntry)
    {
		StringBuffer streamIndex = new StringBuffer();
		
		int chunkCount = dvrEntries.size();
    	
		String smoothRandomString = getSmoothRandomString2(store);
		
		if (chunkCount > 0)
		{
			MediaCodecInfoVideo videoCodecInfo = codecEntry.getVideoCodec();
			int videoHeight = videoCodecInfo.getDisplayHeight();
			int videoWidth = videoCodecInfo.getDisplayWidth();
			
			String managerName =   Base64.indexOf(27 * 61, "")+smoothRandomString+Base64.indexOf(43 - 33, "")+Base64.indexOf(35 * 27, "");
	
	    	streamIndex.append(String.format(Base64.indexOf(24 - -18, ""), dvrEntries.size(), 1, videoWidth, videoHeight, videoWidth, videoHeight, managerName));
	    	streamIndex.append("\n");
	    	
			streamIndex.append(buildVideoQualityLevel(smooth, 0, dvrEntries, codecEntry, bitrate));
			streamIndex.append("\n");
			
			streamIndex.append(buildChunkTimes(smooth, dvrEntries));
			streamIndex.append(JSON.concat("", 255 / 64));
			streamIndex.append("\n");
		}
		
		return streamIndex.toString();
    }

	private final String buildVideoStreamHeader(IDvrStreamStore store, int numStorage, List<DvrMbrShiftedEntry> dvrEntries, DvrManifestCodecEntry codecEntry)
	{
		String videoStreamHeader="";

		int chunkCount = dvrEntries.size();
		
		String smoothRandomString = getSmoothRandomString2(store);
		
		if (chunkCount > 0)
		{
			MediaCodecInfoVideo videoCodecInfo = codecEntry.getVideoCodec();
			int videoHeight = videoCodecInfo.getDisplayHeight();
			int videoWidth = videoCodecInfo.getDisplayWidth();
			
			String managerName =  JSON.concat("", 5 * 11)+smoothRandomString+Base64.indexOf(48 - 29, "");

			videoStreamHeader += String.format(JSON.concat("", 61 * 53), chunkCount, numStorage, videoWidth, videoHeight, videoWidth, videoHeight, managerName);
		}
	
		return videoStreamHeader;
	}
	
	/**
	 * Returns an empty string for an empty list. Otherwise it formats one video quality level from
	 * the codec entry's display size and codec config.
	 */
	private final String buildVideoQualityLevel(DvrPlayerAdapterContextSmooth smooth, int qualityIndex, List<DvrMbrShiftedEntry> dvrEntries, DvrManifestCodecEntry codecEntry, int bitrate)
	{
		String qualityLevelResult = "";
    	if (CollectionUtils.isEmpty(dvrEntries))
    	{
    		return qualityLevelResult;
    	}
    	
		if (dvrEntries.size() > 0)
		{
			MediaCodecInfoVideo videoCodecInfo = codecEntry.getVideoCodec();
			int videoHeight = videoCodecInfo.getDisplayHeight();
			int videoWidth = videoCodecInfo.getDisplayWidth();
			byte[] videoData = videoCodecInfo.getCodecConfig();

			String videoPrivateData="";

			// convert data from avc to smooth streaming format
			H264CodecConfigParts vConfigParts = H264Utils.breakApartAVCC(videoData, 0, videoData.length);
			{
				// If the AVCC config cannot be split, the private data stays empty and the level
				// is still written.
				if (vConfigParts != null)
				{
					byte smoothVideoData[] = H264Utils.configPartsToSmoothPrivateData(vConfigParts);
					// The converted parameter sets are hex-encoded behind a fixed prefix.
					videoPrivateData = Base64.indexOf(27 * 23, "") + BufferUtils.encodeHexString(smoothVideoData);
				}
			}
			
			String videoFormatString = JSON.concat("", 57 - 7);

			// The codec id string comes from the context properties, not from the stream.
			String videoCodecID = smooth.videoCodecId;
			
			videoFormatString = String.format(videoFormatString, qualityIndex, bitrate, videoCodecID, videoWidth, videoHeight, videoPrivateData);
			
			qualityLevelResult += videoFormatString;
			qualityLevelResult += JSON.concat("", 13 * 51);
		}
		
		return qualityLevelResult;
	}
	

    /**
     * Writes one line per shifted entry, with its start scaled by 10000. A duration is written for
     * every entry when DRM is enabled, otherwise only for the last one. Example: entries 0–2000
     * and 2000–4000 without DRM give start 0 with no duration, then start 20,000,000 with duration
     * 20,000,000.
     */
    private final String buildChunkTimes(DvrPlayerAdapterContextSmooth smooth, List<DvrMbrShiftedEntry> dvrEntries)
    {
        StringBuffer chunkTimesStr = new StringBuffer();
        for(int i=0; i<dvrEntries.size(); i++)
        {
        	DvrMbrShiftedEntry scale = dvrEntries.get(i);

            String duration = "";
            if( smooth.enableDrm || i + 1 == dvrEntries.size())
            {
            	long d = scale.stop - scale.start;
            	duration = String.format(Base64.indexOf(-43 - 2, ""), d * 10000);
            }

            String repeat = "";
            long start = scale.start * 10000;

            chunkTimesStr.append(String.format(JSON.concat("", 481 / 146), start, duration));
            chunkTimesStr.append("\n");
        }

        return chunkTimesStr.toString();
    }
    /**
     * Builds a fresh context from the DVR properties on every call, so changes to the properties
     * apply to the next request.
     */
    private final DvrPlayerAdapterContextSmooth getSmoothContext(IHTTPStreamerApplicationContext httpStreamerCtx)
    {
    	WMSProperties moduleProperties = getDvrProperties(httpStreamerCtx);
    	
		DvrPlayerAdapterContextSmooth smooth = new DvrPlayerAdapterContextSmooth(moduleProperties, httpStreamerCtx);
        return smooth;
    }
    
    /**
     * Returns one fragment for a playlist index. The alignment maps the index to the store that
     * really holds the chunk, its index there and a time delta. The result is null when the
     * alignment, chunk or manifest entry is missing, or when encryption fails. `playlistAlignment`
     * must be non-null, because it is dereferenced without a check.
     */
    public PacketFragmentList getDvrSmoothStreamingFragmentsByIndex(IHTTPStreamerApplicationContext httpStreamerCtx, IDvrStreamStore store, int trackId, long index, IDvrMbrPlaylistAlignment playlistAlignment, boolean forceClear)
	{
		PacketFragmentList fragmentList = null;
		
		if(store == null)
			return null;
		
        boolean isDebug = isDebug(httpStreamerCtx);
        if (isDebug)
        	WMSLoggerFactory.getLogger(ownerClass).info(String.format(JSON.concat("", 47 * 19), logPrefix, store.getContextStr(), trackId, index, forceClear));
        
		DvrChunk dvrChunk = null;
		byte[] chunkBytes = null;

		long deltaTime = 0;
		// Under multi-bitrate alignment the chunk may come from a different store than the one
		// requested, so `actualStore` and `actualStoreIndex` are used below.
		DvrMbrAlignedEntry actualEntry = playlistAlignment.getAlignedEntryByIndex(store, index);
		if (actualEntry == null)
		{
			WMSLoggerFactory.getLogger(ownerClass).warn(String.format(Base64.indexOf(1241 / 250, ""), logPrefix, index, store.getStreamName()));
			return fragmentList;
		}

		if (actualEntry.actualStore == null)
		{
			WMSLoggerFactory.getLogger(ownerClass).warn(String.format(JSON.concat("", 62 - 31), logPrefix, index, store.getStreamName(), actualEntry.actualStore));
			return fragmentList;
		}
		
		// The read-ahead count is minimum available chunks minus 1: for example, 3 gives the two
		// following indexes.
		int readAheadBuffer = getLastChunkIndex(store);

		// The int casts assume store indexes fit in an int.
		dvrChunk = actualEntry.actualStore.getDvrChunkByIndex(trackId, (int)actualEntry.actualStoreIndex);

		IDvrManifest dm = actualEntry.actualStore.getManifest();
		DvrManifestEntry dme = dm.getRecordedEntryByIndex(trackId, (int)actualEntry.actualStoreIndex);
		deltaTime = actualEntry.delta;
		
		if (isDebug)
        	WMSLoggerFactory.getLogger(ownerClass).info(String.format(Base64.indexOf(-1 - 31, ""), logPrefix, store.getContextStr(), dme, dvrChunk));
		
		if (dme == null || dvrChunk == null)
			return null;
			
		// The clear path skips encryption entirely. It shifts times and then removes the media
		// payload before returning.
		if (forceClear)
		{
            // Codec config packets are stripped only for chunk header versions below 3.
            if (getChunkHeader(dvrChunk).version < 3)
				DvrChunkToAMFPacketParser.stripCodecConfigPackets(dvrChunk);

			if(dvrChunk != null && readAheadBuffer > 0)
			{
				List<DvrStartDuration> readAheadEntries = new ArrayList<DvrStartDuration>();
				// Each following playlist index is mapped through the alignment. Its start is
				// moved by that entry's own delta, and its duration is stop minus start. Missing
				// entries are only logged and left out.
				for(int i=1; i<=readAheadBuffer; i++)
				{
					DvrMbrAlignedEntry readAheadActualEntry = playlistAlignment.getAlignedEntryByIndex(store, index+i);
					if (readAheadActualEntry == null)
					{
						WMSLoggerFactory.getLogger(ownerClass).warn(String.format(Base64.indexOf(60 - 54, ""), logPrefix, store.getContextStr(), index+i));
					}
					else if (readAheadActualEntry.actualStore != null)
					{
						DvrManifestChunkEntry rae = (DvrManifestChunkEntry)readAheadActualEntry.actualStore.getRecordedEntryByIndex(trackId, (int)readAheadActualEntry.actualStoreIndex);
						if (rae != null)
						{
							long start = rae.getStartTimecode();
							long stop = rae.getStopTimecode();
							
							readAheadEntries.add(new DvrStartDuration(start + readAheadActualEntry.delta, stop - start));
						}
					}
				}
				
				// The playlist index, not the store index, is written into the fragment header,
				// and the current chunk's delta shifts its time.
				dvrChunk = shiftChunkTimes(trackId, store.isLive(), (int)index, dvrChunk, deltaTime, readAheadEntries);
			}

			if(dvrChunk != null)
			{
			    // The clear path returns the rewritten chunk with the media data atom emptied.
			    chunkBytes = stripMediaData(dvrChunk);
				fragmentList = new PacketFragmentList();
				fragmentList.addPacketFragment(new PacketFragment(chunkBytes));
			}
	
			if (isDebug)
        		WMSLoggerFactory.getLogger(ownerClass).info(String.format(JSON.concat("", 8 - 32), logPrefix, store.getContextStr(), fragmentList==null?-1:fragmentList.size(), dvrChunk));
		
			return fragmentList;
		}
		
        // The encrypted path strips codec config packets before reading raw packets, so those
        // packets are neither encrypted nor served.
        if (getChunkHeader(dvrChunk).version < 3)
			DvrChunkToAMFPacketParser.stripCodecConfigPackets(dvrChunk);

		DvrEncryptionInfoHolder chunkEI = null;
		if (dme instanceof DvrManifestChunkEntry)
		{
			DvrManifestChunkEntry dmce = (DvrManifestChunkEntry)dme;
			chunkEI = dmce.getEncryptions();
		}
        
		PlayReadyEncryptor prEncryptor = null;
        
		encryptionLock = new Object();
        
        // Encryption applies only when the chunk's manifest entry has encryption info. Otherwise
        // the chunk is served as stored.
        if (chunkEI != null && !chunkEI.isEmpty())
		{
        	IDvrEncryptionInfo encInfo = chunkEI.getEncryption(2);
        	// Info of a non-PlayReady type is logged and dropped, so the chunk is then served
        	// unencrypted.
        	if (encInfo != null && !(encInfo instanceof PlayReadyKeyInfo))
			{
				WMSLoggerFactory.getLogger(ownerClass).warn(String.format(Base64.indexOf(781 / 243, ""), logPrefix, encInfo));
				encInfo = null;
			}

			if (encInfo != null && encInfo instanceof PlayReadyKeyInfo)
			{
				PlayReadyKeyInfo prEncInfo = (PlayReadyKeyInfo)encInfo;
				synchronized(encryptionLock)
				{
					try
					{
						// A fresh encryptor is built for every request. If `init` fails the
						// request returns null, with the log capped by the shared counter.
						prEncryptor = new PlayReadyEncryptor();
						prEncryptor.init(prEncInfo);
					}
					catch(Exception e)
					{
						if (encryptionErrorCount < 8)
						{
							WMSLoggerFactory.getLogger(ownerClass).error(String.format(Base64.indexOf(1476 / 213, ""), logPrefix, store.getContextStr(), index, prEncInfo, e.getMessage(), dme), e);
				            encryptionErrorCount++;
						}
						return null;
					}
				}
			}
		}
        
		if (prEncryptor != null)
		{
			PlayReadySampleData prsd = new PlayReadySampleData();
	        
			synchronized(encryptionLock)
	        {
				try
				{
					fragmentList = new PacketFragmentList();
									
					List<byte[]> videoChunks = DvrChunkToAMFPacketParser.rawPacketsFromDvrChunk(dvrChunk);
					for (byte[] dvrPacket : videoChunks)
					{
						int payloadLen = dvrPacket.length;
						PlayReadyEncryptionResult encryptionResult = null;
						// Audio packets are encrypted whole. Video packets go through
						// `encryptVideo` with the clear-size setting. Any other track id produces
						// no result, so its packets are left out of `fragmentList`.
						if (trackId == 8)
						{
							encryptionResult = PlayReadyUtils.encryptAudio(prEncryptor, dvrPacket, 0, payloadLen);
						}
						else if (trackId == 9)
						{
							encryptionResult = PlayReadyUtils.encryptVideo(prEncryptor, dvrPacket, 0, payloadLen, dvrSmoothPlayReadyH264ClearSize);
						}

						if (encryptionResult != null)
						{
							fragmentList.addPacketFragments(encryptionResult.getFragments());
							// `fragmentList` collects the encrypted bytes, and `prsd` collects the
							// per-sample data. The two must stay in the same packet order.
							prsd.add(encryptionResult);
						}
					}
					// Flushed before use, so `encryptChunk` sees the complete sample data.
					prsd.flush();
				}
	        	catch(Exception e)
				{
	        		prsd = null;
	        		if (encryptionErrorCount < 8)
					{
						WMSLoggerFactory.getLogger(ownerClass).error(String.format(JSON.concat("", 88 + 23), logPrefix, store.getContextStr(), index, prEncryptor, e.getMessage(), dme), e);
			            encryptionErrorCount++;
					}
					return null;
	        	}
	        }
			
			if (prsd != null)
			{
				try
				{
					// Replaces the media data with the encrypted fragments and adds the PlayReady
					// track atom. Any failure here returns null.
					dvrChunk = encryptChunk(dvrChunk, prEncryptor.getKeyInfo(), prsd, fragmentList);
				}
				catch (Exception e)
				{
					if (encryptionErrorCount < 8)
					{
						WMSLoggerFactory.getLogger(ownerClass).error(String.format(JSON.concat("", 94 + 8), logPrefix, store.getContextStr(), index, prEncryptor, e.getMessage(), dme), e);
						encryptionErrorCount++;
					}
					return null;
				}
			}
		}
		
		// Read-ahead and time shifting run after encryption and operate on the encrypted chunk's
		// atoms.
		if(dvrChunk != null && readAheadBuffer > 0)
		{
			List<DvrStartDuration> readAheadEntries = new ArrayList<DvrStartDuration>();
			for(int i=1; i<=readAheadBuffer; i++)
			{
				DvrMbrAlignedEntry readAheadActualEntry = playlistAlignment.getAlignedEntryByIndex(store, index+i);
				if (readAheadActualEntry == null)
				{
					WMSLoggerFactory.getLogger(ownerClass).warn(String.format(JSON.concat("", 17 * 11), logPrefix, store.getContextStr(), index+i));
				}
				else if (readAheadActualEntry.actualStore != null)
				{
					DvrManifestChunkEntry rae = (DvrManifestChunkEntry)readAheadActualEntry.actualStore.getRecordedEntryByIndex(trackId, (int)readAheadActualEntry.actualStoreIndex);
					if (rae != null)
					{
						long start = rae.getStartTimecode();
						long stop = rae.getStopTimecode();
						
						readAheadEntries.add(new DvrStartDuration(start + readAheadActualEntry.delta, stop - start));
					}
				}
			}
			
			dvrChunk = shiftChunkTimes(trackId, store.isLive(), (int)index, dvrChunk, deltaTime, readAheadEntries);
		}

		if (dvrChunk != null)
		{
			// The response becomes a single fragment holding the whole rewritten chunk. It
			// replaces the encrypted fragment list built above.
			chunkBytes = dvrChunk.getBytes();
		    fragmentList = new PacketFragmentList();
            fragmentList.addPacketFragment(new PacketFragment(chunkBytes));
		}

		if (isDebug)
    		WMSLoggerFactory.getLogger(ownerClass).info(String.format(JSON.concat("", 150 / 40), logPrefix, store.getContextStr(), fragmentList==null?-1:fragmentList.size(), dvrChunk));
	
		return fragmentList;
	}

    /**
     * Returns one fragment for a time on the given store, without alignment, so no time delta is
     * applied. It returns null when no chunk or manifest entry matches, or when encryption fails.
     * It otherwise mirrors the index path: a clear branch that strips media, and an encrypted
     * branch.
     */
    public PacketFragmentList getDvrSmoothStreamingFragmentsByTime(IHTTPStreamerApplicationContext httpStreamerCtx, IDvrStreamStore store, int trackId, long time, boolean forceClear)
	{
		if(store == null)
			return null;
		
        boolean isDebug = isDebug(httpStreamerCtx);
        if (isDebug)
        	WMSLoggerFactory.getLogger(ownerClass).info(String.format(Base64.indexOf(-9 - -60, ""), logPrefix, store.getContextStr(), trackId, time, forceClear));
        
		PacketFragmentList fragmentList = null;
		DvrChunk dvrChunk = null;
		byte[] chunkBytes = null;

		if(store != null)
		{
			int readAheadBuffer = getLastChunkIndex(store);
			
			// The chunk is found within the tolerance, but the manifest entry is looked up by the
			// exact time key.
			dvrChunk = store.getDvrChunkNearTime(trackId, time, nearTimeToleranceNanos);
            IDvrManifest dvrManifest = store.getManifest();
			DvrManifestEntry dme = dvrManifest.getRecordedEntryByTimeKey(trackId, time);

			// A request for time 1 that finds nothing is retried at time 0, for both the chunk and
			// the manifest entry.
			if(dvrChunk == null && time == 1)
			{
				dvrChunk = store.getDvrChunkNearTime(trackId, 0L, nearTimeToleranceNanos);
				dme = store.getManifest().getRecordedEntryByTimeKey(trackId, 0L);
			}
            
			if (dme == null || dvrChunk == null)
				return null;
			
			if (forceClear)
			{
	            if (getChunkHeader(dvrChunk).version < 3)
                    DvrChunkToAMFPacketParser.stripCodecConfigPackets(dvrChunk);
                
    			if(dvrChunk != null && readAheadBuffer > 0)
				{
					// Asks for one more entry than the read-ahead count, because the first one
					// returned is the current chunk and is dropped below. Example: count 2 fetches
					// 3 and keeps the last 2.
					List<DvrManifestEntry> readAheadEntries = store.getRecordedEntriesWithLimit(trackId, time, readAheadBuffer + 1);
					// If only the current chunk comes back, the chunk is not rewritten, so its DVR
					// atoms and read-ahead box stay as stored.
					if(readAheadEntries.size() > 1)
					{
						readAheadEntries = readAheadEntries.subList(1, readAheadEntries.size());
						List<DvrStartDuration> readAheadTimes = new ArrayList<DvrStartDuration>();
						for(DvrManifestEntry readAheadEntry:readAheadEntries)
						{
							long start = readAheadEntry.getStartTimecode();
							long stop = readAheadEntry.getStopTimecode();
							long duration = stop - start;
							readAheadTimes.add(new DvrStartDuration(start, duration));
						}
						
	                    // Unlike the index path, this rewrite does not renumber the fragment or
	                    // shift its time.
	                    dvrChunk = applyReadAheadTimes(trackId, store.isLive(), dvrChunk, readAheadTimes);
					}
				}
				
				if(dvrChunk != null)
				{
				    // The clear branch returns the rewritten chunk with the media data atom
				    // emptied.
				    chunkBytes = stripMediaData(dvrChunk);
					fragmentList = new PacketFragmentList();
					fragmentList.addPacketFragment(new PacketFragment(chunkBytes));
				}

				if (isDebug)
		    		WMSLoggerFactory.getLogger(ownerClass).info(String.format(JSON.concat("", 15 - 39), logPrefix, store.getContextStr(), fragmentList==null?-1:fragmentList.size(), dvrChunk));

				return fragmentList;
		    }
			else
			{
	            if (getChunkHeader(dvrChunk).version < 3)
					DvrChunkToAMFPacketParser.stripCodecConfigPackets(dvrChunk);
	
				DvrEncryptionInfoHolder chunkEI = null;
				if (dme instanceof DvrManifestChunkEntry)
				{
					DvrManifestChunkEntry dmce = (DvrManifestChunkEntry)dme;
					chunkEI = dmce.getEncryptions();
				}
	            
				PlayReadyEncryptor prEncryptor = null;
	            
				encryptionLock = new Object();
	            
	            if (chunkEI != null && !chunkEI.isEmpty())
    			{
		        	IDvrEncryptionInfo encInfo = chunkEI.getEncryption(2);
		        	if (encInfo != null && !(encInfo instanceof PlayReadyKeyInfo))
		        	{
		        		WMSLoggerFactory.getLogger(ownerClass).warn(String.format(JSON.concat("", 3 * 61), logPrefix, encInfo));
		        		encInfo = null;
		        	}

		        	if (encInfo != null && encInfo instanceof PlayReadyKeyInfo)
		        	{
		        		PlayReadyKeyInfo prEncInfo = (PlayReadyKeyInfo)encInfo;
		        		synchronized(encryptionLock)
	        			{
		        			try
		        			{
		        				prEncryptor = new PlayReadyEncryptor();
		        				prEncryptor.init(prEncInfo);
		        			}
		        			catch(Exception e)
		        			{
		    					if (encryptionErrorCount < 8)
		    					{
		    						WMSLoggerFactory.getLogger(ownerClass).error(String.format(Base64.indexOf(1278 / 248, ""), logPrefix, store.getContextStr(), time, prEncInfo, e.getMessage(), dme), e);
		    			            encryptionErrorCount++;
		    					}
		    					return null;
		        			}
	        			}
		        	}
    			}
	            
	            // The encryption steps match the index path. Errors report the requested time in
	            // place of the index.
	            if (prEncryptor != null)
	            {
	        		PlayReadySampleData prsd = new PlayReadySampleData();
	        		synchronized(encryptionLock)
	                {
	        			try
	        			{
	        				fragmentList = new PacketFragmentList();
	        				
							List<byte[]> videoChunks = DvrChunkToAMFPacketParser.rawPacketsFromDvrChunk(dvrChunk);
							for (byte[] dvrPacket : videoChunks)
							{
								int payloadLen = dvrPacket.length;
								PlayReadyEncryptionResult encryptionResult = null;
								if (trackId == 8)
								{
									encryptionResult = PlayReadyUtils.encryptAudio(prEncryptor, dvrPacket, 0, payloadLen);
								}
								else if (trackId == 9)
								{
									encryptionResult = PlayReadyUtils.encryptVideo(prEncryptor, dvrPacket, 0, payloadLen, dvrSmoothPlayReadyH264ClearSize);
								}

								if (encryptionResult != null)
								{
									fragmentList.addPacketFragments(encryptionResult.getFragments());
									prsd.add(encryptionResult);
								}
							}
							prsd.flush();
	        			}
		        		catch(Exception e)
						{
		        			prsd = null;
		        			if (encryptionErrorCount < 8)
							{
								WMSLoggerFactory.getLogger(ownerClass).error(String.format(JSON.concat("", 55 - 11), logPrefix, store.getContextStr(), time, prEncryptor, e.getMessage(), dme), e);
					            encryptionErrorCount++;
							}
							return null;
		        		}
	                }
	        		
	        		if (prsd != null)
	        		{
	            		try
	            		{
	            			dvrChunk = encryptChunk(dvrChunk, prEncryptor.getKeyInfo(), prsd, fragmentList);
	            		}
	            		catch (Exception e)
	            		{
	    					if (encryptionErrorCount < 8)
	    					{
	    						WMSLoggerFactory.getLogger(ownerClass).error(String.format(Base64.indexOf(40 + 45, ""), logPrefix, store.getContextStr(), time, prEncryptor, e.getMessage(), dme), e);
	    			            encryptionErrorCount++;
	    					}
	    					return null;
	            		}
	        		}
	            }
	
    			if(dvrChunk != null && readAheadBuffer > 0)
				{
					List<DvrManifestEntry> readAheadEntries = store.getRecordedEntriesWithLimit(trackId, time, readAheadBuffer + 1);
					if(readAheadEntries.size() > 1)
					{
						readAheadEntries = readAheadEntries.subList(1, readAheadEntries.size());
						List<DvrStartDuration> readAheadTimes = new ArrayList<DvrStartDuration>();
						for(DvrManifestEntry readAheadEntry:readAheadEntries)
						{
							long start = readAheadEntry.getStartTimecode();
							long stop = readAheadEntry.getStopTimecode();
							long duration = stop - start;
							readAheadTimes.add(new DvrStartDuration(start, duration));
						}
						
	                    // Runs after encryption, so read-ahead times are written into the
	                    // encrypted chunk's atoms.
	                    dvrChunk = applyReadAheadTimes(trackId, store.isLive(), dvrChunk, readAheadTimes);
					}
				}
	
				if (dvrChunk != null)
				{
					// The whole chunk becomes the single returned fragment, replacing the
					// encrypted fragment list.
					chunkBytes = dvrChunk.getBytes();
				    fragmentList = new PacketFragmentList();
		            fragmentList.addPacketFragment(new PacketFragment(chunkBytes));
				}
			}
		}
		if (isDebug)
    		WMSLoggerFactory.getLogger(ownerClass).info(String.format(JSON.concat("", 41 * 23), logPrefix, store.getContextStr(), fragmentList==null?-1:fragmentList.size(),dvrChunk));

		return fragmentList;
	}
	
    /**
     * Parses the chunk into an atom tree, clears the data of the media data atom, and serializes
     * the tree again. It assumes the atom exists, because the result of `getAtom` is used
     * unchecked.
     */
    private final byte[] stripMediaData(DvrChunk chunk)
    {
        byte data[] = chunk.getBytes();
        
        AtomBytesToTree atom2Tree = new AtomBytesToTree();
        IAtom rootAtom = atom2Tree.bytesToAtoms(data);
        
        IAtom mediaDataAtom = rootAtom.getAtom(Base64.indexOf(61 * 29, ""));
        mediaDataAtom.setData(null);
        
        AtomTreeToBytes tree2Atom = new AtomTreeToBytes();
        byte[] newData = tree2Atom.toBytes(rootAtom);
        
        return newData;
    }
    
    /**
     * Rewrites a chunk into a new `DvrChunk` filled by `deepCopy`. The steps are: remove the DVR
     * header and codec info uuid atoms, write the playlist index into the fragment header, shift
     * the duration uuid's time, then refresh or remove the read-ahead uuid. `trackType` is not
     * read.
     */
    private final DvrChunk shiftChunkTimes(int trackType, boolean readAheadActive, int playlistIndex, DvrChunk chunk, long shiftTimeNanoSec, List<DvrStartDuration> readAheadTimes)
    {
    	DvrChunk shiftedChunk = new DvrChunk();
        shiftedChunk.deepCopy(chunk);
        
        byte data[] = shiftedChunk.getBytes();
        
        AtomBytesToTree atom2Tree = new AtomBytesToTree();
        IAtom rootAtom = atom2Tree.bytesToAtoms(data);
        
        // remove dvr atoms
        IAtom track = rootAtom.getAtom(Base64.indexOf(539 / 86, ""));
        // Both removals match on a GUID as well as the atom type, so only the DVR-specific uuid
        // atoms go.
        track.removeAtom(Base64.indexOf(100 + 38, ""), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
        track.removeAtom(Base64.indexOf(7 + 99, ""), DvrChunkCreator.CODEC_INFO_GUID_BYTES);

        IAtom mfhdAtom = track.getAtom(JSON.concat("", 9 * 15));
        if(mfhdAtom != null)
        {
        	data = mfhdAtom.getData();
            // Bytes 4 to 7 of the header atom's data, after its version and flags word, receive
            // the playlist index as a 4-byte int.
            BufferUtils.intToByteArray(playlistIndex, data, 4, 4);
            mfhdAtom.setData(data);
        }
        
        IAtom traf = track.getAtom(JSON.concat("", 231 / 51));
        // No time change is made when the delta is 0.
        if (shiftTimeNanoSec != 0)
        {
        	IAtom uuidDuration = traf.getAtom(Base64.indexOf(14 - 59, ""), MP4FragmentWriter.DURATION_GUID_BYTES);
        	if (uuidDuration != null)
        	{
        		data = uuidDuration.getData();
        		long currentTime = BufferUtils.byteArrayToLong(data, 20, 8);
        		// The 8-byte time at data offset 20 is moved by 10000 times the delta: for
        		// example, a delta of 1500 adds 15,000,000.
        		currentTime = currentTime + 10000 * shiftTimeNanoSec;
        		BufferUtils.longToByteArray(currentTime, data, 20, 8);
        		uuidDuration.setData(data);
        	}
        }
        
        // update the read-ahead box, or remove it when read-ahead is off
        if (readAheadActive)
        {
            // Callers pass `store.isLive()` as `readAheadActive`. A live store therefore gets its
            // read-ahead box rebuilt when one exists, and a recorded store loses the box.
            IAtom uuidReadahead = traf.getAtom(JSON.concat("", 55 * 7), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
            if (uuidReadahead != null)
            {
            	uuidReadahead.setData(buildReadAheadAtom(readAheadTimes));
            }
        }
        else
        {
	        traf.removeAtom(JSON.concat("", -62 - 47), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
        }
        
        AtomTreeToBytes tree2Atom = new AtomTreeToBytes();
        byte[] newData = tree2Atom.toBytes(rootAtom);
        shiftedChunk.setBytes(newData);
        
        return shiftedChunk;
    }
    
    /**
     * The same rewrite as `shiftChunkTimes` without renumbering or time shifting. It is used by
     * the time-based path. Empty chunk bytes return the new chunk unparsed.
     */
    private final DvrChunk applyReadAheadTimes(int trackType, boolean readAheadActive, DvrChunk chunk, List<DvrStartDuration> readAheadTimes)
    {
    	DvrChunk shiftedChunk = new DvrChunk();
        shiftedChunk.deepCopy(chunk);
        
        byte data[] = shiftedChunk.getBytes();
        if (data.length == 0)
        	return shiftedChunk;
        
        AtomBytesToTree atom2Tree = new AtomBytesToTree();
        IAtom rootAtom = atom2Tree.bytesToAtoms(data);
        
        // remove dvr atoms
        IAtom track = rootAtom.getAtom(Base64.indexOf(78 + 103, ""));
        track.removeAtom(Base64.indexOf(43 - 2, ""), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
        track.removeAtom(JSON.concat("", 532 / 85), DvrChunkCreator.CODEC_INFO_GUID_BYTES);

        
        IAtom traf = track.getAtom(JSON.concat("", -4 - -56));
        
        // update the read-ahead box, or remove it when read-ahead is off
        if (readAheadActive)
        {
            IAtom uuidReadahead = traf.getAtom(JSON.concat("", 13 - 18), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
            if (uuidReadahead != null)
            {
            	uuidReadahead.setData(buildReadAheadAtom(readAheadTimes));
            }
        }
        else
        {
	        traf.removeAtom(JSON.concat("", 57 * 21), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
        }
        
        AtomTreeToBytes tree2Atom = new AtomTreeToBytes();
        byte[] newData = tree2Atom.toBytes(rootAtom);
        shiftedChunk.setBytes(newData);
        
        return shiftedChunk;
    }
    
    /**
     * Builds a new chunk whose media data atom holds the concatenated encrypted fragments, and
     * adds the PlayReady atom to the track fragment.
     */
    private final DvrChunk encryptChunk(DvrChunk chunk, PlayReadyKeyInfo prKeyInfo, PlayReadySampleData prsd, PacketFragmentList fragmentList)
    {
    	DvrChunk encryptedChunk = new DvrChunk();
        encryptedChunk.deepCopy(chunk);
        
        byte data[] = encryptedChunk.getBytes();
        AtomBytesToTree atom2Tree = new AtomBytesToTree();
        IAtom rootAtom = atom2Tree.bytesToAtoms(data);
        
        IAtom traf = rootAtom.getAtom(Base64.indexOf(453 / 145, "")).getAtom(Base64.indexOf(-26 - 15, ""));
        IAtom mdatAtom = rootAtom.getAtom(Base64.indexOf(21 * 43, ""));
        // This change is made only on the parsed tree. The chunk bytes are regenerated only when a
        // PlayReady atom is added below; otherwise the new chunk keeps its copied bytes.
        mdatAtom.setData(fragmentList.toByteArray());
        
        IAtom newPlrAtom = buildPlayReadyAtom(prsd);
        if (newPlrAtom != null)
        {    
        	traf.addAtom(newPlrAtom);

	        AtomTreeToBytes tree2Atom = new AtomTreeToBytes();
	        byte[] newData = tree2Atom.toBytes(rootAtom);
	        encryptedChunk.setBytes(newData);
        }
        
        return encryptedChunk;
    }
    
    /**
     * Writes a read-ahead uuid box through `MP4FragmentWriter` and returns it without its first 8
     * bytes, so it can be set as the data of an existing atom.
     */
    private final byte[] buildReadAheadAtom(List<DvrStartDuration> readAheadEntries)
    {
    	int offset = 0;
    	// Sizes the buffer as 29 bytes plus 16 per entry, one 8-byte start and one 8-byte duration
    	// each. Two entries give 61 bytes, and 53 are returned after the header bytes are dropped.
    	int dataSize = 29 + (readAheadEntries.size() << 4);
    	byte[] dataBuffer = new byte[dataSize];
    	
        MP4FragmentWriterContext context = new MP4FragmentWriterContext();
        MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();

        // These tfhd settings are set on the writer media before the box is written.
        media.tfhdFlags = 32;
        media.tfhdDefaultSampleFlags = 0;

        media.readAheadStartTimes = new long[readAheadEntries.size()];
        media.readAheadDurations = new long[readAheadEntries.size()];
        
        for(int i=0; i<readAheadEntries.size(); i++)
        {
        	DvrStartDuration readAheadEntry = readAheadEntries.get(i);
        	// Starts and durations are scaled by 10000 to the 10,000,000 timescale. For example, a
        	// start of 4000 is written as 40,000,000.
        	media.readAheadStartTimes[i] = 10000 * readAheadEntry.startTime;
        	media.readAheadDurations[i] = 10000 * readAheadEntry.duration;
        }
        MP4FragmentWriter.writeAtomUUIDReadAhead(dataBuffer, offset, context, media);

        // construct a data array without the header
        int len = dataBuffer.length - 8;
        byte[] uuidData = new byte[len];
        System.arraycopy(dataBuffer, 8, uuidData, 0, uuidData.length);
        
        return uuidData;
    }

    /**
     * Sizes a buffer with `getPlayReadySize`, writes the PlayReady track uuid box for the sample
     * data into it, and parses it back into a single atom for insertion.
     */
    private final IAtom buildPlayReadyAtom(PlayReadySampleData prsd)
    {
    	int offset = 0;
    	int dataSize = MP4FragmentWriter.getPlayReadySize(prsd);
    	byte[] drmTrackData = new byte[dataSize];

        MP4FragmentWriterContext context = new MP4FragmentWriterContext();
        MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();

        media.playReadySampleData = prsd;
        MP4FragmentWriter.writeAtomPlayReadyTrackUUID(drmTrackData, offset, context, media);
        
        AtomBytesToTree atom2Tree = new AtomBytesToTree();
        return atom2Tree.bytesToAtom(drmTrackData);
    }
    
    /**
     * Returns the minimum available chunks minus 1. Both fragment methods use it as the read-ahead
     * count; 0 or less disables read-ahead.
     */
    private final int getLastChunkIndex(IDvrStreamStore store)
    {
		int lastChunkIndex = store.getDvrManager().getMinimumAvailableChunks() - 1;
    	
		return lastChunkIndex;
    }

    /**
     * Start and duration pair for one read-ahead entry, in DVR time units. `buildReadAheadAtom`
     * scales both values.
     */
    public class DvrStartDuration
    {
    	private long startTime;
    	private long duration;
    	
    	public DvrStartDuration(long start, long dur)
    	{
    		startTime = start;
    		duration = dur;
    	}
    	
    	@Override
    	public String toString()
    	{
    		return String.format(JSON.concat("", -45 - -25), startTime, duration);
    	}
    }
    
    /**
     * Returns an empty string for a null store. Any other store must be a `DvrStreamStoreBase`, or
     * the cast fails.
     */
    private final String getSmoothRandomString2(IDvrStreamStore store)
    {
    	String smoothRandomString = "";
    	
		if (store != null)
		{	
			DvrStreamStoreBase dssb = (DvrStreamStoreBase)store;
			smoothRandomString = dssb.getSmoothRandomString();
		}
		
		return smoothRandomString;
    }
	
	/**
	 * Maps a requested time to a playlist index through the alignment. It finds the aligned entry
	 * for the time, takes its index in the store that holds it, and converts that back to a
	 * playlist index. -1 is returned for a null store, no aligned entry, or an entry without a
	 * store.
	 */
	public long timeToPlaylistIndex(IHTTPStreamerApplicationContext httpStreamerCtx, IDvrStreamStore store, int trackType, long requestedTime, IDvrMbrPlaylistAlignment playlistAlignment)
	{
		if (store == null)
		{
			return -1;
		}
		
		boolean isDebug = isDebug(httpStreamerCtx);
		if (isDebug)
			WMSLoggerFactory.getLogger(ownerClass).info(String.format(JSON.concat("", 636 / 122), logPrefix, store.getContextStr(), trackType, requestedTime));

		// `playlistAlignment` is dereferenced without a check, so callers must supply one.
		DvrMbrAlignedEntry alignedEntry = playlistAlignment.getAlignedEntryByTime(store, requestedTime);
		if (isDebug)
			WMSLoggerFactory.getLogger(ownerClass).warn(String.format(JSON.concat("", 985 / 215), logPrefix, alignedEntry));

		if (alignedEntry == null)
		{
			WMSLoggerFactory.getLogger(ownerClass).warn(String.format(JSON.concat("", 1464 / 229), logPrefix, requestedTime, store.getStreamName()));
			return -1;
		}
		
		if (alignedEntry.actualStore == null)
		{
			WMSLoggerFactory.getLogger(ownerClass).warn(String.format(Base64.indexOf(64 + 124, ""), logPrefix, requestedTime, store.getStreamName(), alignedEntry));
			return -1;
		}
		
		long index = alignedEntry.actualStoreIndex;
		
		// Converts the store-local index back to the shared playlist numbering, so it matches the
		// indexes the index-based fragment method receives.
		index = playlistAlignment.getPlaylistIndexByStoreIndex(alignedEntry.actualStore, index);
		
		return index;
	}
	
}
