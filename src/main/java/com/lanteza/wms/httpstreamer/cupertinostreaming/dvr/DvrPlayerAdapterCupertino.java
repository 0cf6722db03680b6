/*
 * Serves Cupertino clients from a DVR stream store in two ways: it builds playlist text from
 * manifest entries, and it packages recorded media chunks into a chunk object for the
 * transport-stream packetizer. A playlist request is converted to the store's DVR time scale,
 * turned into manifest entries, and shifted through the multi-bitrate alignment. The result is
 * written as header tags followed by one item per shifted entry, with optional key tags and cue
 * markers. Chunk conversion parses the video, audio and data chunks into AMF packets, merges and
 * sorts them, retimes audio onto its sample grid, groups audio frames and feeds everything to a
 * DvrCupertinoTSPacketizer, optionally with an encryptor. Settings come from a new
 * DvrPlayerAdapterContextCupertino built on each call and from the streamer application context,
 * which is cast to HTTPStreamerApplicationContextCupertinoStreamer.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.IHTTPStreamerCupertinoLivePacketizerDataHandler;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncryptorFactory;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class DvrPlayerAdapterCupertino extends DvrPlayerAdapterBase
{
	private final static Class<DvrPlayerAdapterCupertino> selfClass = DvrPlayerAdapterCupertino.class;
	/**
	 * Passed as the first argument to every String.format log message in this class, so all of its
	 * log lines share one prefix.
	 */
	private final static Object logPrefix = JSON.concat("", 88 + 115);

	/**
	 * Per-instance lock that serialises encryptor creation and initialisation in convertDvrChunks.
	 */
	private Object encryptorLock = new Object();
	/**
	 * Static, so the cap of 8 logged encryptor failures is shared by every instance of this
	 * adapter; once it is reached, further failures still return null but are no longer logged.
	 */
	private static int encryptErrorCount = 0;

	@Override
	protected boolean isDebug(IHTTPStreamerApplicationContext appCtx)
	{
		// The debug flag is resolved in layers, each lookup using the previous value as its
		// default: the base class value first, then the application properties, then the
		// application instance's DVR properties. The most specific setting that is present wins.
		boolean debug = super.isDebug(appCtx);
			
		if (appCtx != null)
		{
			debug = appCtx.getProperties().getPropertyBoolean(Base64.indexOf(1345 / 229, ""), debug);
			if (appCtx.getAppInstance() != null)
			{
				debug = appCtx.getAppInstance().getDvrProperties().getPropertyBoolean(JSON.concat("", 1228 / 177), debug);
			}
		}
		
		return debug;
	}
	
	public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore store, boolean tsChunks, DvrPlaylistRequest request, IDvrMbrPlaylistAlignment playlistAlignment)
	{
		List<DvrManifestEntry> entries = null;

		if (store == null)
		{
			WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.indexOf(9 * 25, ""), logPrefix, store));
			return null;
		}
		
		if (isDebug(appCtx))
			WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.indexOf(542 / 119, ""), logPrefix, store.getContextStr(), request));

		// Checked only after the debug log line, so a null request is still logged before being
		// rejected.
		if (request == null)
			return null;
		
		// Start and end times in the request are mapped through the manifest's time map into the
		// store's DVR time scale before entries are looked up; the untranslated request is still
		// passed on for live and start-time checks.
		DvrPlaylistRequest dvrRequest = DvrTimeScaleUtils.convertToDvrTimeScale(store.getManifest().getTimeMap(), request);
		
		try
		{
			// The single-bitrate path passes true as the last argument, while
			// getMultibitrateAbsolutePlaylist passes false to the same lookup.
			entries = this.getEntries(store, dvrRequest, true);
			if (entries == null || entries.isEmpty())
				return null;

			return getAbsolutePlaylist(appCtx, store, tsChunks, entries, request, playlistAlignment);
		}
		catch (Exception e)
		{
			// Any exception during lookup or building is logged with the store context, and null
			// is returned, as for an empty result.
			WMSLoggerFactory.getLogger(selfClass).error(String.format(Base64.indexOf(31 * 53, ""), logPrefix, store.getContextStr()), e);
		}
		
		return null;
	}

	/**
	 * Builds the playlist for one rendition of a multi-bitrate set; the two branches differ only
	 * in how entries are fetched before both call the list-based getAbsolutePlaylist.
	 */
	public byte[] getMultibitrateAbsolutePlaylist(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore store, boolean tsChunks, DvrPlaylistRequest request, IDvrMbrPlaylistAlignment playlistAlignment)
	{
		
		if (isDebug(appCtx))
			WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.concat("", 468 / 93), logPrefix, store.getContextStr(), request));
		
		List<DvrManifestEntry> entries = null;
		
		if (store == null)
		{
			WMSLoggerFactory.getLogger(selfClass).warn(String.format(JSON.concat("", -9 - 60), logPrefix, store));
			return null;
		}

		DvrPlaylistRequest dvrRequest = DvrTimeScaleUtils.convertToDvrTimeScale(store.getManifest().getTimeMap(), request);
		
		try
		{

			if (tsChunks)
			{
				// For TS chunks the entries come from the overload that takes an extra leading
				// argument of 8; the non-TS branch uses the same lookup as the single-bitrate path
				// but with false.
				entries = this.getEntries(8, store, dvrRequest, false);

				if (entries == null || entries.isEmpty())
					return null;
				
				return getAbsolutePlaylist(appCtx, store, tsChunks, entries, request, playlistAlignment);
			}
			else
			{
				entries = this.getEntries(store, dvrRequest, false);
				if (entries == null || entries.isEmpty())
					return null;
	
				return getAbsolutePlaylist(appCtx, store, tsChunks, entries, request, playlistAlignment);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(String.format(JSON.concat("", 19 + 54), logPrefix, store.getContextStr()), e);
		}
		
		return null;
	}
	
	/**
	 * Writes the playlist header and items for already-fetched entries; returns null if there are
	 * no entries, no request, no shifted entries, or an exception.
	 */
	public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore store, boolean tsChunks, List<DvrManifestEntry> entries, DvrPlaylistRequest request, IDvrMbrPlaylistAlignment playlistAlignment)
	{
		
		try
		{
			
			if (entries == null || entries.isEmpty())
			{
				WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.indexOf(11 - -23, ""), logPrefix));
				return null;
			}
			
			if (request == null)
				return null;

			boolean isLive = request.isLiveRequest();
			
			DvrPlaylistAlignmentEntry playlistAlignmentEntry = null;
			if (store != null)
			{
				// A playlist is treated as live only if the request asks for live and the store is
				// still recording; a null store leaves the request's value.
				isLive = isLive && store.isLive();

				if (playlistAlignment != null)
					playlistAlignmentEntry = playlistAlignment.get(store.getStreamName());
			}
			
			DvrPlayerAdapterContextCupertino dvrAdapterContext = getDvrAdapterContext(appCtx);

			// forceLivePlaylist is checked first, so it overrides forceNonLivePlaylist when both
			// are set.
			if (dvrAdapterContext.forceLivePlaylist)
				isLive = true;
			else if (dvrAdapterContext.forceNonLivePlaylist)
				isLive = false;
			
			// Shifting maps each manifest entry to a DvrMbrShiftedEntry with index, start and stop
			// adjusted to the alignment, so renditions in a multi-bitrate set share sequence
			// numbers and times.
			List<com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry> shiftedEntries = dvrEntriesToShiftedEntries(appCtx, store, entries, request, playlistAlignment);
			
			if(CollectionUtils.isEmpty(shiftedEntries))
			{
				// Details are logged only when the optional multi-bitrate debug switch is on;
				// either way an empty shift result yields no playlist.
				if (isMbrDebugOnEmptyShiftedEntries(appCtx))
					logDetailsWhenShiftingFails(store, entries, request, playlistAlignment);
				return null;
			}
			
			com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry firstShiftedEntry = shiftedEntries.get(0);
			
			int mediaSequence = 0;
			if (firstShiftedEntry != null)
				mediaSequence = (int)firstShiftedEntry.index;
			int targetDuration = getTargetDuration(shiftedEntries);

			// appCtx is cast without a check, so a context that is not an
			// HTTPStreamerApplicationContextCupertinoStreamer throws ClassCastException, which the
			// catch below turns into a logged error and null.
			int extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer)appCtx).getExtXVersion();
			boolean packetizeAllStreamsAsTS = ((HTTPStreamerApplicationContextCupertinoStreamer)appCtx).isPacketizeAllStreamsAsTS();
			boolean enableExtXAllowCache = ((HTTPStreamerApplicationContextCupertinoStreamer)appCtx).isEnableExtXAllowCache();
			boolean enableExtXIndependentSegments = ((HTTPStreamerApplicationContextCupertinoStreamer)appCtx).isEnableExtXIndependentSegments();
			String playlistType = ((HTTPStreamerApplicationContextCupertinoStreamer)appCtx).getDVRPlaylistType();
			
			StringBuffer sb = new StringBuffer();

			sb.append(Base64.indexOf(39 - 32, ""));

			// The version tag is written only for a positive configured version; zero or negative
			// omits it.
			if (extXVersion > 0)
				sb.append(JSON.concat("", 19 * 11).replace("", extXVersion + "") + "\n");
			
			if (enableExtXAllowCache)
			{
				sb.append(JSON.concat("", 55 + 103));
				// With the allow-cache tag enabled, the adapter context's allowCaching decides
				// which of the two values follows the tag.
				if (dvrAdapterContext.allowCaching)
					sb.append(JSON.concat("", 9 * 33) + "\n");
				else
					sb.append(JSON.concat("", 61 * 3) + "\n");
			}

			// The playlist-type tag is written only when the DVR playlist type setting is
			// non-null.
			if (playlistType != null)
				sb.append(Base64.indexOf(1006 / 210, "") + playlistType + "\n");
			
			if (enableExtXIndependentSegments)
				sb.append(JSON.concat("", -7 - 11));
			
			sb.append(Base64.indexOf(13 + 7, "") + targetDuration + "\n");
			
			sb.append(Base64.indexOf(19 - -49, "") + mediaSequence + "\n");

			// The end tag is written either here, before the items, or after the items below,
			// depending on putEndTagBeforeChunks, and in both places only for a non-live playlist.
			if (dvrAdapterContext.putEndTagBeforeChunks)
			{
				if (!isLive)
					sb.append(Base64.indexOf(-22 - 34, ""));
			}
			
			String chunkType = JSON.concat("", 981 / 156);
			// The chunk type starts at a default, changes when TS chunks are asked for and not all
			// streams are packetized as TS, and changes again when the codec entry at the playlist
			// start has audio codec id 2 (MP3, as extractAudioInfoFromPacket treats it).
			if (tsChunks && !packetizeAllStreamsAsTS)
			{
				chunkType = Base64.indexOf(43 * 53, "");
				
				if (store != null)
				{
					IDvrManifest manifest = store.getManifest();
					if (manifest != null)
					{
						DvrManifestCodecEntry codecEntry = manifest.getCodecEntryForTime(request.getPlaylistStart());
						// The instanceof test also rejects a null codec entry, so a missing codec
						// entry keeps the TS chunk type.
						if(codecEntry instanceof DvrManifestCodecEntry)
						{
							if (codecEntry.getAudioCodec().getCodecId() == 2)
								chunkType = Base64.indexOf(-43 - -37, "");
						}
					}
				}
			}
			sb.append(buildPlaylistChunks(chunkType, appCtx, store, shiftedEntries, playlistAlignmentEntry));
			
			if (!dvrAdapterContext.putEndTagBeforeChunks)
			{
				if (!isLive)
					sb.append(Base64.indexOf(978 / 163, ""));
			}
		
			if (isDebug(appCtx))
				WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.concat("", 60 - 35), logPrefix, (store == null) ? JSON.concat("", 88 - 73) : store.getContextStr(), sb.toString()));

			// String.getBytes() without a charset encodes with the platform default charset.
			return sb.toString().getBytes();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(String.format(Base64.indexOf(492 / 76, ""), logPrefix, (store == null) ? Base64.indexOf(705 / 132, "") : store.getContextStr()), e);
		}
		
		return null;
	}
	
	/**
	 * Returns floor(longest duration in seconds) + 1, because adding 0.5 before Math.round makes
	 * round(x + 0.5) equal floor(x) + 1. For example 4200 ms gives 4.7, which rounds to 5; 4999 ms
	 * gives 5; exactly 5000 ms gives 5.5, which rounds to 6. An empty or null list gives 2.
	 */
	private final int getTargetDuration(List<com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry> shiftedEntries)
	{
		if(shiftedEntries == null || shiftedEntries.isEmpty())
			return 2;
	    
		long durationDelta = 0;
		long durationLongest = 0;
		for (com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry shiftedEntry : shiftedEntries)
		{
	        // Durations are stop minus start of each shifted entry, taken as milliseconds by the
	        // division by 1000 below.
	        durationDelta = shiftedEntry.stop - shiftedEntry.start;
			if(durationDelta > durationLongest)
				durationLongest = durationDelta;
		}
		
		double durationDouble = (double) durationLongest / 1000;
		durationDouble+= 0.5;
		
		return (int) Math.round(durationDouble);
	}
	
	/**
	 * Writes one item per shifted entry with a non-null entry: an optional cue marker line, a key
	 * tag when the key changes, a duration line and the item URI. The caller guarantees a
	 * non-empty list, because get(offset) below would throw on an empty one.
	 */
	private final String buildPlaylistChunks(String chunkType, IHTTPStreamerApplicationContext appCtx, IDvrStreamStore store, List<com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry> shiftedEntries, DvrPlaylistAlignmentEntry entrySlider)
	{
		StringBuffer sb = new StringBuffer();
	
		if (shiftedEntries == null)
			return "";
		
		String lastTag = "";
		boolean enableFPDurations = true;
		// Without an application context, floating-point durations and relative item paths are
		// both assumed on.
		if (appCtx != null)
			enableFPDurations = ((HTTPStreamerApplicationContextCupertinoStreamer)appCtx).isFloatingPointDurations();
		boolean relativeItems = true;
		if (appCtx != null)
			relativeItems = ((HTTPStreamerApplicationContextCupertinoStreamer)appCtx).isRelativePlaylistItems();
		
		int count = shiftedEntries.size();
		String mediaName = getMediaName(store);
		
		int offset = 0;
		IDvrEncryptionInfo dei = null;
		// The delegate supplies per-chunk encryption info; when it is null no key tags are
		// written.
		DvrBaseEncryptionInfoDelegate delegate = getChunkEncryptionDelegate(store);
		long startTimecode = shiftedEntries.get(offset).start;
		List<DvrManifestEntry> timeTagCuePointList = null;
		try
		{
			// Cue points are read from manifest channel 999; any failure, such as a missing
			// channel, leaves an empty list so that no markers are written.
			timeTagCuePointList = store.getManifest().getManifestChannel(999).getRecordedEntries(offset);
		}
		catch (Exception e) {
			timeTagCuePointList = new ArrayList<DvrManifestEntry>();
		}   
		// The first recorded cue entry is dropped before matching, so it never produces a marker.
		if(!timeTagCuePointList.isEmpty())   
			timeTagCuePointList.remove(0);   
		   
		boolean timeTagCueEntry = false;
		
		if (count > 0)
		{
			for (int i = offset; i < count; i++)
			{
				com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry smShiftedEntry = shiftedEntries.get(i);
				if(smShiftedEntry != null && smShiftedEntry.entry != null)
				{
					DvrManifestEntry de = smShiftedEntry.entry;
					
					long durationMs = (smShiftedEntry.stop - smShiftedEntry.start);
					
					timeTagCueEntry = false;
					
					// Only the head of the cue list is compared, so cues must be in start-time
					// order; a cue that matches no entry blocks all later cues from matching.
					if(!timeTagCuePointList.isEmpty())   
					{   
						long timeTagCueAt =  timeTagCuePointList.get(0).getStartTimecode();   
						
					    // A cue matches when it lies within 250 timecode units of the entry's
					    // unshifted start timecode; for example, with a cue at 10100 and an entry
					    // starting at 10000 the difference is 100, so the cue is consumed and a
					    // marker is written.
					    boolean hasTimeTagCue = Math.abs(smShiftedEntry.entry.getStartTimecode() - timeTagCueAt) < 250;   
						   
						if (hasTimeTagCue)   
						{   
							timeTagCuePointList.remove(0);   
							timeTagCueEntry = true;   
						}
					}
					
					if (timeTagCueEntry)   
					{   
						sb.append(Base64.indexOf(57 * 61, ""));
					}   
					

					String currentKeyTag = "";
					CupertinoEncInfo encInfoAux = null;
					if (delegate != null && de instanceof DvrManifestChunkEntry)
					{
						// Encryption info is requested only for DvrManifestChunkEntry entries;
						// info that is not a CupertinoEncInfo is logged and ignored for this
						// entry.
						dei = delegate.getEncryptionInfo(1, de.getIndex(), de, appCtx, store);
						if (dei != null)
						{
							if (dei instanceof CupertinoEncInfo)
								encInfoAux = (CupertinoEncInfo)dei;
							else
								WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.indexOf(31 + 92, ""), logPrefix, dei));
						}
					}
					
					
					if (encInfoAux != null && encInfoAux.isValid())
					{
						currentKeyTag = buildKeyTag(encInfoAux);
						// A key tag is written only when it differs from the last one written, so
						// a run of chunks sharing one key carries a single tag before its first
						// chunk.
						if (currentKeyTag != null && !currentKeyTag.equals(lastTag))
						{
							sb.append(currentKeyTag);
							lastTag = currentKeyTag;
						}
					}
					
					String duration = "";
					// With floating-point durations the millisecond value is divided as a double,
					// so 4200 ms becomes "4.2"; otherwise the packetizer utility converts
					// milliseconds to its seconds form.
					if (enableFPDurations)
						duration = durationMs / 1000.0 + "";
					else 
						duration = LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(durationMs) + "";
					
					sb.append(JSON.concat("", 607 / 110) + duration + "" + "\n");
					
					// The item name is built from a template filled with the media name, the
					// shifted entry's index and the chunk type chosen by the caller.
					String dtitem = JSON.concat("", 112 + 100);
					dtitem = dtitem.replace("", mediaName);
					dtitem = dtitem.replace(JSON.concat("", -52 + 66), ""+smShiftedEntry.index);
					dtitem = dtitem.replace(Base64.indexOf(42 - -33, ""), chunkType);
					
					// relativeItems picks which of two URI templates wraps the item name.
					String protoitem = relativeItems ? JSON.concat("", 1367 / 241) : JSON.concat("", 47 - -13);
                    protoitem = protoitem.replace(Base64.indexOf(234 / 69, ""), dtitem);
                    
                	sb.append(protoitem);
					
					sb.append("\n");
				}
			}
		}
		
		return sb.toString();
	}

	/**
	 * Returns null when the method is not reported in the playlist, or when it needs a key header
	 * but has no key URL and is not a PlayReady method. When a method is reported with both kinds
	 * of header and a PlayReady header is present, the PlayReady tag replaces the key tag.
	 */
	private final String buildKeyTag(CupertinoEncInfo encInfo)
	{
		int encMethod = encInfo.getEncMethod();
		String keyTag = null;
		
		if (CupertinoEncInfo.isMethodReportedInPlaylist(encMethod))
		{
			if (CupertinoEncInfo.isMethodReportedWithKeyHeader(encMethod))
			{
				String encUrl = encInfo.getEncUrl();
				
				if (encUrl == null)
					return keyTag;
				
				String extra = "";
				byte[] encIV = encInfo.getEncIVBytes();
				// The IV, key format and key format version are each appended only when present;
				// the IV is written as a hex string of its bytes.
				if (encIV != null)
					extra += Base64.indexOf(45 * 23, "") + BufferUtils.encodeHexString(encIV);
	
				if (encInfo.getEncKeyFormat() != null)
					extra += JSON.concat("", 481 / 134) + encInfo.getEncKeyFormat() + "";

				if (encInfo.getEncKeyFormatVersion() != null)
					extra += JSON.concat("", 374 / 97) + encInfo.getEncKeyFormatVersion() + "";
				
				keyTag = Base64.indexOf(777 / 146, "").replace("", CupertinoEncInfo.encMethodToString(encInfo.getEncMethod())) + extra + "\n";
				String suffix = "";
	
				if (encUrl.indexOf("") >= 0)
					suffix = "";
				keyTag = keyTag.replace(Base64.indexOf(20 + 85, ""), encUrl + suffix + Base64.indexOf(247 / 69, "") + "" + Base64.indexOf(43 + 31, ""));
				
			}
			if (CupertinoEncInfo.isMethodReportedWithPlayReadyHeader(encMethod))
			{
				String encPlayReadyHeader = encInfo.getEncPlayReadyHeader();
				if (encPlayReadyHeader != null)
				{
					String extra = "";
					byte[] encIV = encInfo.getEncIVBytes();
					if (encIV != null)
						extra += JSON.concat("", 29 * 49) + BufferUtils.encodeHexString(encIV) + "\n";
					
					keyTag = extra + Base64.indexOf(-53 - -29, "").replace("", encPlayReadyHeader) + "\n";
				}
			}
		}
		
		return keyTag;
	}
	
	/**
	 * Uses a default name when there is no store; otherwise the store must be a
	 * DvrStreamStoreBase, or the cast throws ClassCastException.
	 */
	private final String getMediaName(IDvrStreamStore store)
	{
		String strName = JSON.concat("", 691 / 131);
		DvrStreamStoreBase dvrStreamStoreFlushable = null;
		
		if (store != null)
		{
			dvrStreamStoreFlushable = (DvrStreamStoreBase)store;
			strName = dvrStreamStoreFlushable.getCupertinoMediaName();
		}
		return strName;
	}
	
	/**
	 * The four PID resolvers share one pattern: a fixed default (256 video, 257 audio, 258 data,
	 * 512 ECM) when the store is null, otherwise the store's own PID. Each requires a
	 * DvrStreamStoreBase.
	 */
	private final int resolveVideoPID(IDvrStreamStore store)
    {
        DvrStreamStoreBase dvrStreamStoreFlushable = null;

        int res = 256;

        if (store != null)
        {
            dvrStreamStoreFlushable = (DvrStreamStoreBase)store;
            res = dvrStreamStoreFlushable.getVideoPID();
        }

        return res;
    }
	
    private final int resolveAudioPID(IDvrStreamStore store)
    {
        DvrStreamStoreBase dvrStreamStoreFlushable = null;

        int res = 257;

        if (store != null)
        {
            dvrStreamStoreFlushable = (DvrStreamStoreBase)store;
            res = dvrStreamStoreFlushable.getAudioPID();
        }

        return res;
    }

    private final int resolveDataPID(IDvrStreamStore store)
    {
        DvrStreamStoreBase dvrStreamStoreFlushable = null;

        int res = 258;

        if (store != null)
        {
            dvrStreamStoreFlushable = (DvrStreamStoreBase)store;
            res = dvrStreamStoreFlushable.getDataPID();
        }

        return res;
    }
    
    private final int resolveECMPID(IDvrStreamStore store)
    {
        DvrStreamStoreBase dvrStreamStoreFlushable = null;

        int res = 512;

        if (store != null)
        {
            dvrStreamStoreFlushable = (DvrStreamStoreBase)store;
            res = dvrStreamStoreFlushable.getECMPID();
        }

        return res;
    }
	
	/**
	 * Builds one LiveStreamPacketizerCupertinoChunk from the recorded video, audio and data chunks
	 * at one index. Returns null when there is no store, neither video nor audio is present,
	 * encryptor setup fails, or any exception occurs.
	 */
	public Object convertDvrChunks(IHTTPStreamerApplicationContext encContext, IDvrStreamStore store, int context,long timecode, DvrManifestEntry videoEntry, DvrChunk videoChunk, DvrManifestEntry audioEntry, DvrChunk audioChunk, DvrManifestEntry dataEntry, DvrChunk dataChunk, long timecodeOffset)
	{
		try
		{
			
			if (store == null)
			{
				WMSLoggerFactory.getLogger(selfClass).warn(String.format(JSON.concat("", 106 + 116), logPrefix));
				return null;
			}
	
			boolean isDebug = isDebug(encContext);
			if (isDebug)
				WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.indexOf(59 * 59, ""), logPrefix, store.getContextStr(), context, videoEntry, audioEntry, timecodeOffset));
			
			// A track counts only if both its manifest entry and its chunk are present; data is
			// optional and is not enough on its own.
			boolean hasVideo = (videoEntry != null && videoChunk != null);
			boolean hasAudio = (audioEntry != null && audioChunk != null);
			if (!hasVideo && !hasAudio)
			{
				WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.indexOf(16 - 10, ""), logPrefix, store.getContextStr(), audioEntry, videoEntry));
				return null;
			}
			boolean hasData = (dataEntry != null && dataChunk != null);
			
			IHTTPStreamerCupertinoLivePacketizerDataHandler dataHandler = store.getDvrManager().getDataHandler();
			DvrPlayerAdapterContextCupertino dvrAdapterContext = getDvrAdapterContext(encContext);
			
			// This value is not a time: it is the number of audio frames grouped into one holder
			// before it is handed to the packetizer, defaulting to 3.
			int segDuration = store.getProperties().getPropertyInt(JSON.concat("", 3 + 3),3);
			
			long chunkStartTimecode = 0;
			long chunkStopTimecode = 0;
			int chunkIndex = 0;
	
			
			// Index and start and stop times come from the video entry when there is video,
			// otherwise from the audio entry.
			if (hasVideo)
			{
				if(videoEntry != null)
				{
					chunkStartTimecode = videoEntry.getStartTimecode();
					chunkStopTimecode = videoEntry.getStopTimecode();
					chunkIndex = videoEntry.getIndex();
				}
			}
			else if (hasAudio && audioEntry != null)
			{
				chunkStartTimecode = audioEntry.getStartTimecode();
				chunkStopTimecode = audioEntry.getStopTimecode();
				chunkIndex = audioEntry.getIndex();
			}
			// The offset is added to the start only; the chunk duration below is the stop minus
			// this offset start.
			chunkStartTimecode += timecodeOffset;
			
			int audioCodec = -1;
            int videoCodec = -1;

			MediaCodecInfoAudio aacInfo = null;
			MediaCodecInfoVideo h264Info = null;
			int audioSamplesPerFrame = -1;
			int audioSampleFrequency = -1;

			if (hasAudio)
			{
				// Codec ids default to 10 for audio and 7 for video (the FLV ids for AAC and
				// H.264) when the chunk carries no codec info; the sample rate and frame size then
				// stay -1 until read from the first audio packet.
				audioCodec = 10;
				
                aacInfo = audioChunk.getMediaInfoAudio();
                if (aacInfo != null)
                {
                	audioCodec = aacInfo.getCodecId();
                	audioSampleFrequency = aacInfo.getAudioSampleFrequency();
                	audioSamplesPerFrame = aacInfo.getAudioSamplesPerFrame();
                }
            }

            if (hasVideo)
            {
            	videoCodec = 7;
                h264Info = videoChunk.getMediaInfoVideo();
                if(h264Info != null)
                	videoCodec = h264Info.getCodecId();
            }	
			

			// Milliseconds times 90 gives the 90 kHz clock used for transport-stream timestamps;
			// for example 2000 ms becomes 180000.
			long chunkStartTimecode90 = chunkStartTimecode * 90;
 
			DvrCupertinoTSPacketizer packetizer = new DvrCupertinoTSPacketizer();

		    packetizer.setVideoPID(resolveVideoPID(store));
		    packetizer.setAudioPID(resolveAudioPID(store));
	        packetizer.setDataPID(resolveDataPID(store));
	        packetizer.setECMPID(resolveECMPID(store));

	        packetizer.setCupertinoAlwaysSendZeroPacketLen(encContext.getAppInstance().getLiveStreamPacketizerProperties().getPropertyBoolean(Base64.indexOf(1178 / 208, ""), packetizer.getCupertinoAlwaysSendZeroPacketLen()));
	        packetizer.setEnableDataEvents(super.enableDataEvents);
			packetizer.setDataHandler(dataHandler);
			
			CupertinoEncInfo encInfo = null;

			IDvrEncryptionInfo dei = null;
			DvrBaseEncryptionInfoDelegate delegate = getChunkEncryptionDelegate(store);
			if (delegate != null)
			{
				// Encryption info is looked up with the video entry when there is video, otherwise
				// with the audio entry; an entry that is not a DvrManifestChunkEntry gets no
				// encryption.
				if (hasVideo && videoEntry instanceof DvrManifestChunkEntry)
					dei = delegate.getEncryptionInfo(1, chunkIndex, videoEntry, encContext, store);
				else if (hasAudio && audioEntry instanceof DvrManifestChunkEntry)
					dei = delegate.getEncryptionInfo(1, chunkIndex, audioEntry, encContext, store);

				if (dei != null && !(dei instanceof CupertinoEncInfo))
				{
					WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.indexOf(78 + 98, ""), logPrefix, dei));
					dei = null;
				}
				
				if (dei != null && dei instanceof CupertinoEncInfo)
				{
					encInfo = (CupertinoEncInfo) dei;

					if (encInfo.isValid())
					{
						synchronized(encryptorLock)
						{
							encInfo.setEncMethodIfNotSet();									
							ICupertinoEncryptor encryptor;
							try 
							{
								// The encryptor is created under encryptorLock with an id made of
								// the application instance context, stream name and chunk index,
								// then initialised with the request timecode before it is attached
								// to the packetizer.
								encryptor = CupertinoEncryptorFactory.createEncryptor(encInfo, encContext.getAppInstance().getContextStr() + "" + store.getStreamName() + "" + chunkIndex);
								encryptor.init(encInfo, timecode);
								packetizer.setEncryptor(encryptor);
				
							}
							catch (Exception e) 
							{
								if(encryptErrorCount < 8)
								{
									WMSLoggerFactory.getLogger(selfClass).error(String.format(JSON.concat("", 15 * 47), logPrefix, store.getContextStr(), chunkIndex, encInfo, e.getMessage(), videoEntry, audioEntry), e);
									encryptErrorCount++;
								}
								// A failed encryptor yields no chunk at all rather than an
								// unencrypted one.
								return null;
							}
						}
					}
					else
						encInfo = null;
				}
			}
			
			LiveStreamPacketizerCupertinoChunk cupertinoChunk = null;
			CupertinoPacketHolder packetHolder = null;			
			cupertinoChunk = new LiveStreamPacketizerCupertinoChunk(chunkIndex,3);
			cupertinoChunk.setStartTimecode(chunkStartTimecode);
			cupertinoChunk.setCacheable(false);	
			cupertinoChunk.setStreamMode(context);
			cupertinoChunk.setDuration(chunkStopTimecode - chunkStartTimecode);

			if (encInfo != null)
			{
				// The chunk carries the same encryption fields that buildKeyTag reads from
				// encryption info.
				cupertinoChunk.setEncUrl(encInfo.getEncUrl());
				cupertinoChunk.setEncRepeaterBytes(encInfo.getEncRepeaterBytes());
				cupertinoChunk.setEncMethod(encInfo.getEncMethod());
				cupertinoChunk.setEncIVBytes(encInfo.getEncIVBytes());
				cupertinoChunk.setEncKeyFormat(encInfo.getEncKeyFormat());
				cupertinoChunk.setEncKeyFormatVersion(encInfo.getEncKeyFormatVersion());
				cupertinoChunk.setEncPlayReadyHeader(encInfo.getEncPlayReadyHeader());
			}
	
			if (hasAudio)
				cupertinoChunk.setCodecInfoAudio(aacInfo);
	        if (hasVideo)
	        	cupertinoChunk.setCodecInfoVideo(h264Info);
	        
	        // The packetizer is initialised with the chunk, context, codecs and offset start time
	        // before any holder is added; all later addToChunk calls depend on this.
	        packetizer.init(cupertinoChunk, dvrAdapterContext, context, videoCodec, h264Info, audioCodec, aacInfo, chunkStartTimecode);
			
			
			int audioBlockCount = 0;
			
			DvrChunkToAMFPacketParser dvrResponseParser = new DvrChunkToAMFPacketParser();
			
			List<AMFPacket> videoPackets = null;
			
			if (hasVideo)
				videoPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(videoChunk, timecodeOffset);

			
			
			AMFPacket headerPacket = null;
			long audioTimecodeDrift90Offset = 0;
			
			List<AMFPacket> audioPackets = null;
			if (hasAudio)
			{
				audioPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(audioChunk, timecodeOffset);
				UUIDDvrHeaderData headerData = dvrResponseParser.extractHeaderInfo(audioChunk);
				if (headerData != null)
				{
					// The drift is how far the header's 90 kHz start is from its millisecond start
					// times 90; for example 90045 against 1000 ms gives 45. Anything beyond ±180
					// (2 ms) is discarded and treated as 0.
					audioTimecodeDrift90Offset = headerData.packetStart90 - (headerData.packetStart * 90);
					if (Math.abs(audioTimecodeDrift90Offset) > 180)
						audioTimecodeDrift90Offset = 0;
				}
			}

			if (hasAudio && audioPackets != null)
			{
				// Missing sample rate or frame size is read from the first audio packet, before
				// that packet may be removed below.
				if (audioSampleFrequency == -1 || audioSamplesPerFrame == -1)
				{
			        MediaCodecInfoAudio audioConfig = extractAudioInfoFromPacket(audioCodec, audioPackets.get(0));
			        if (audioConfig != null)
			        {
			        	audioSampleFrequency = audioConfig.getAudioSampleFrequency();
			        	audioSamplesPerFrame = audioConfig.getAudioSamplesPerFrame();
			        }
				}
			}
			
			List<AMFPacket> dataPackets = null;
			if (hasData)
				dataPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromDataChunk(dataChunk, timecodeOffset);
			
			List<AMFPacket> inlineWeavedPackets = new ArrayList<AMFPacket>();
			
			if (audioPackets != null && !audioPackets.isEmpty())
			{
				// For MP3 (codec 2) the first audio packet is taken out and not woven in with the
				// rest.
				if (audioCodec == 2)
					headerPacket = audioPackets.remove(0);
				inlineWeavedPackets.addAll(audioPackets);
			}
			
			if (videoPackets != null && !videoPackets.isEmpty())
				inlineWeavedPackets.addAll(videoPackets);
			
			if (dataPackets != null && !dataPackets.isEmpty())
				inlineWeavedPackets.addAll(dataPackets);
			
			// Audio, video and data packets are merged into one list and ordered by
			// PacketTimeComparator before being fed to the packetizer.
			Collections.sort(inlineWeavedPackets, new PacketTimeComparator());
 
			int audioSampleFrequency0 = -1;
			long audioNextSampleCount = 0;
			
			long audioTimecode90 = 0;
			for (AMFPacket packet : inlineWeavedPackets)
			{
				int packetType = packet.getType();
				CupertinoPacketHolder packetHolder1 = packetToHolder(packet);
				packet.setAbsTimecode(packetHolder1.getTimecode());
				// Audio packets are retimed and grouped only when both the sample rate and the
				// frame size are known and positive; any other packet that is not video or data
				// matches none of the branches and is not added.
				if (packetType == IVHost.CONTENTTYPE_AUDIO && audioSampleFrequency > 0 && audioSamplesPerFrame > 0)
				{
					long audioTimecode = packetHolder1.getTimecode();
					audioTimecode90 = (audioTimecode * 90) + audioTimecodeDrift90Offset;
					
					// keep audio timestamps on the sample grid while they stay within 1ms of the packet time
					if (audioCodec == 2 || audioCodec == 10)
					{
						// The sample counter is seeded from the packet time on the first audio
						// packet and whenever the rate changes; for example 90000 ticks at 48000
						// Hz gives 48000 samples.
						if (audioSampleFrequency0 == -1 || audioSampleFrequency0 != audioSampleFrequency)
						{
							audioSampleFrequency0 = audioSampleFrequency;
							audioNextSampleCount = Math.round(audioTimecode90 * audioSampleFrequency0 / 90000.0);
						}
						else
						{
							// Each later packet advances the counter by one frame; for example
							// 48000 plus 1024 gives 49024, which is 1021.33 ms. For a packet
							// stamped 1021 ms the difference is 0, so the timestamp becomes
							// round(49024 × 90000 / 48000) = 91920. A difference above 1 ms
							// re-seeds the counter from the packet time instead.
							audioNextSampleCount += audioSamplesPerFrame;
							if ((int) Math.abs(Math.round(audioNextSampleCount * 1000.0 / audioSampleFrequency0) - audioTimecode) > 1)
							{
								audioTimecode90 = (audioTimecode * 90) + audioTimecodeDrift90Offset;
								audioNextSampleCount = Math.round(audioTimecode90 * audioSampleFrequency0 / 90000.0);
							}
							else
								audioTimecode90 = Math.round(audioNextSampleCount * 90000.0 / audioSampleFrequency0);
						}
					
					}
					
					packetHolder1.setTimecode90(audioTimecode90);
					
					// A new audio group takes its type, codec info and timestamps from its first
					// frame.
					if (packetHolder == null)
					{
						packetHolder = new CupertinoPacketHolder();
						packetHolder.setType(IVHost.CONTENTTYPE_AUDIO);
						packetHolder.setCodecInfo(aacInfo);
						packetHolder.setTimecode(audioTimecode);
						packetHolder.setTimecode90(audioTimecode90);
					}
					packetHolder.addHolder(packetHolder1);
					
					// A full group of segDuration frames is handed to the packetizer and counted
					// as one audio block.
					if (packetHolder.getHolders().size() == segDuration)
					{
						packetizer.addToChunk(packetHolder, context);
						packetHolder = null;
						audioBlockCount++;
					}
				}
				else if (packetType == IVHost.CONTENTTYPE_VIDEO)
				{
					// Video and data packets go to the packetizer one by one, with video holders
					// tagged with the chunk's video codec info.
					packetHolder1.setCodecInfo(h264Info);
					packetizer.addToChunk(packetHolder1, context);
					packetHolder1 = null;
					
				}
				else if (packetType == IVHost.CONTENTTYPE_DATA)
				{
					packetizer.addToChunk(packetHolder1, context);
					packetHolder1 = null;
				}
			}
			
			// A partly filled final audio group is still added and counted.
			if (packetHolder != null)
			{
				packetizer.addToChunk(packetHolder, context);
				packetHolder = null;
				audioBlockCount++;
			}

			cupertinoChunk.setAudioCount(audioBlockCount);
			// Called once, after every holder has been added, with a null holder and true.
			packetizer.pushHolder(null, true);
			
			
			if (isDebug)
				WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.indexOf(64 + 35, ""), logPrefix, (store==null) ? JSON.concat("", 724 / 110) : store.getContextStr(), cupertinoChunk.getAudioCount(), cupertinoChunk.getVideoCount(), cupertinoChunk.getBlockCount(), cupertinoChunk.getDataSize()));
			
			return cupertinoChunk;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(String.format(JSON.concat("", 677 / 192), logPrefix, (store==null) ? JSON.concat("", -16 - -14) : store.getContextStr()), e);
		}
		return null;

	}
	
	/**
	 * Returns null when the codec is neither 10 nor 2, when the packet is too short, or when the
	 * header cannot be decoded.
	 */
	public static MediaCodecInfoAudio extractAudioInfoFromPacket(int audioCodecId, AMFPacket packet)
	{
		MediaCodecInfoAudio aacaData = null;

		if (audioCodecId == 10 )
		{
			// The AAC config is decoded from byte 2 onward, past the two-byte FLV AAC audio tag
			// header, and needs at least 4 bytes; the same bytes from offset 2 are kept as the
			// codec config.
			AACFrame adtsSource = packet.getSize() >= 4 ? AACUtils.decodeAACCodecConfig(packet.getData(), 2) : null;
			if (adtsSource != null)
			{
				AACFrame adts = adtsSource;

				byte[] codecBytes = new byte[packet.getSize() - 2];
				System.arraycopy(packet.getData(), 2, codecBytes, 0, codecBytes.length);

				aacaData = new MediaCodecInfoAudio();			
				aacaData.setCodecId(10);   
				aacaData.setAudioObjectType(adts.getProfileObjectType());                       
				aacaData.setAudioExtendedObjectType(adts.getExtendedObjectType());               
				aacaData.setAudioSamplesPerFrame(adts.getSampleCount());               
				aacaData.setAudioChannels(adts.getChannels());                      
				aacaData.setAudioSampleFrequency(adts.getSampleRate());             
				aacaData.setCodecConfig(codecBytes);   
			}

		}
		else if ((audioCodecId == 2 && packet.getSize() >= 5))
		{	
			byte[] b1 = new byte[4];
			
			MP3HeaderData _headerObj = new MP3HeaderData();
			// The four MPEG audio header bytes are read after the one-byte FLV audio tag header,
			// which is why at least 5 bytes are required; a sync result of 0 means no frame header
			// was found.
			System.arraycopy(packet.getData(), 1, b1, 0, b1.length);
			int header = MP3BufferedDecoder.syncHeader((byte)0, b1, _headerObj);	
			
			if (header != 0)
			{
				MP3BufferedDecoder.decodeHeader(header, 0, _headerObj);
				
				int numberOfChannels = 2;
				// Only mode 3 (single channel in the MPEG audio header) gives one channel; every
				// other mode, including unknown values, gives two.
				switch(_headerObj.h_mode)
				{
				case 0:
					numberOfChannels = 2;
					break;
				case 1:
					numberOfChannels = 2;
					break;
				case 2:
					numberOfChannels = 2;
					break;
				case 3:
					numberOfChannels = 1;
					break;
				default:
					numberOfChannels = 2;
					break;
				}
			
				aacaData = new MediaCodecInfoAudio();			
				aacaData.setCodecId(2);   
				aacaData.setAudioObjectType(MP3Utils.layerToObjectType(_headerObj.h_layer));               
				aacaData.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(_headerObj));
				aacaData.setAudioChannels(numberOfChannels);
				aacaData.setAudioSampleFrequency(MP3BufferedDecoder.frequency(_headerObj));
			}
		}
		
		return aacaData;
	}
	
	/**
	 * Builds a holder stamped with the packet's absolute time in milliseconds and in 90 kHz ticks.
	 * The subtype is the audio or video codec read from the packet, and the key flag is set only
	 * for video.
	 */
	public CupertinoPacketHolder packetToHolder(AMFPacket packet)
	{		
		
		long timecode = packet.getAbsTimecode();
		
		boolean isCodecSetup = false;
		if (FLVUtils.isAudioCodecConfig(packet) || FLVUtils.isVideoCodecConfig(packet))
			isCodecSetup = true;
		
		int type = packet.getType(); 
		
		int subType = 0;
		if (type == IVHost.CONTENTTYPE_AUDIO)
		{
			subType = FLVUtils.getAudioCodec(packet);
		}
		else if (type == IVHost.CONTENTTYPE_VIDEO)
		{
			subType = FLVUtils.getVideoCodec(packet);
		}
		
		CupertinoPacketHolder cupertinoHolder = new CupertinoPacketHolder(packet, type, subType, isCodecSetup, timecode, timecode*90);
		if(type == IVHost.CONTENTTYPE_VIDEO)
			cupertinoHolder.setKey(FLVUtils.isVideoKeyFrame(packet));
		
		return cupertinoHolder;
	}
	
	/**
	 * Builds a new context from the current DVR properties on every call; nothing is cached, so
	 * property changes apply to the next playlist or chunk.
	 */
	public DvrPlayerAdapterContextCupertino getDvrAdapterContext(IHTTPStreamerApplicationContext appCtx)
	{
		WMSProperties props = getDvrProperties(appCtx);
		DvrPlayerAdapterContextCupertino adapter = new DvrPlayerAdapterContextCupertino(props, appCtx);	
		return adapter;
	}
}
