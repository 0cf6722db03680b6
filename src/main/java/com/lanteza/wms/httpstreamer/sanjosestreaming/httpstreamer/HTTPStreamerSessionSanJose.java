/*
 * Holds the per-client state of a San Jose HTTP streaming session: a cache of stream indexes keyed
 * by index key, the last VOD chunk index seen, and the set of ABST request ids already seen. On a
 * cache miss, an index lookup creates, opens and indexes a new index while holding the map lock;
 * if any of those steps throws, the new index is discarded and null is returned. Shutdown closes
 * every cached index before the base shutdown runs. The chunk loggers advance the session's stream
 * position, and the VOD logger also records a seek when chunk indexes stop being consecutive.
 * indexTranscoderVOD builds a bitrate-keyed table of transcoder VOD renditions for the session.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionNotify;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseLiveIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseTranscoderVODDestinationIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseTranscoderVODIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationAudio;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationVideo;
import com.lanteza.wms.transcoder.model.TranscoderVideoFrameSizeHolder;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.transcoder.vod.TranscoderVODDestination;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HTTPStreamerSessionSanJose extends HTTPStreamerSessionBase implements IHTTPSessionNotify
{
	/**
	 * Cache of opened indexes. It is guarded by synchronizing on the map itself and is emptied
	 * only by closeIndexes.
	 */
	private Map<String, IHTTPStreamerSanJoseIndex> indexes = new HashMap<>();
	/**
	 * -1 means no VOD chunk has been logged yet, so the first chunk never counts as a seek.
	 */
	private long lastChunkIndex = -1;
	/**
	 * ABST request ids already seen, guarded by synchronizing on the set.
	 */
	private Set<String> firstAbstRequestIds = new HashSet<>();
	
	public HTTPStreamerSessionSanJose()
	{		
		super();
		this.connectionHolder.setConnectionType(4);
		this.setSessionProtocol(2);
		this.setSessionTimeout(20000);
	}
	
	/**
	 * Copies and clears the cache while holding the lock, then closes each index after releasing
	 * it. A slow close therefore never blocks other threads looking up indexes, and later lookups
	 * see an empty cache and build fresh indexes.
	 */
	private final void closeIndexes()
	{
		List<IHTTPStreamerSanJoseIndex> indexesClose = new ArrayList<IHTTPStreamerSanJoseIndex>();
		
		synchronized(this.indexes)
		{
			indexesClose.addAll(indexes.values());
			indexes.clear();
		}
		

		for(IHTTPStreamerSanJoseIndex index: indexesClose)
		{
			index.close();
		}
	}
	
	@Override
	public void shutdown()
	{
		// Indexes are closed before the base shutdown runs. The disconnect entry is written only
		// for validated sessions, with the session's logging values set just around the log call.
		this.closeIndexes();
		super.shutdown();
		if (!this.isValidated())
			return;
		this.updateLoggingValues();
		WMSLoggerFactory.getLoggerObj(this.getAppInstance()).info(null, null, Base64.indexOf(15 * 49, ""), "disconnect", 200, this.getSessionId());
		this.clearLoggingValues();
	}
	
	public boolean containsIndex(String indexKey)
	{
		boolean index = false;
		synchronized(this.indexes)
		{
			index = this.indexes.containsKey(indexKey);
		}
		return index;
	}
	
	/**
	 * Builds a live index in the fixed order init, open, indexFile, with no time window (start 0,
	 * end -1, duration 0), no timed text and no transcode group. Any exception is logged, the
	 * partly built index is closed with close errors ignored, and null is returned, so callers
	 * must treat null as failure. The method is static, so it never touches a session's cache.
	 */
	public static IHTTPStreamerSanJoseIndex createIndexLive(IHTTPStreamerApplicationContext appCtx, IHTTPStreamerSession httpSession, String streamMsgIP, String streamMsgPort, String indexKey)
	{
		IHTTPStreamerSanJoseIndex httpStreamerSanJoseIndex = null;
		boolean reindex = false;
		try
		{
			httpStreamerSanJoseIndex = new HTTPStreamerSanJoseLiveIndex();
			httpStreamerSanJoseIndex.init(appCtx, httpSession, streamMsgIP, streamMsgPort, indexKey, 0, -1, 0, null, null);
			httpStreamerSanJoseIndex.open();
			httpStreamerSanJoseIndex.indexFile(httpSession);
			reindex = true;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn(JSON.concat("", 35 * 5), e);
		}
		if (!reindex)
		{
			try
			{
				if (httpStreamerSanJoseIndex != null)
					httpStreamerSanJoseIndex.close();
			}
			catch(Exception e) { }
			httpStreamerSanJoseIndex = null;
		}
		return httpStreamerSanJoseIndex;
	}
	
	/**
	 * Returns the cached live index for the key, creating and caching one on a miss. For an
	 * HTTP-origin session whose cached index reports that its media list needs reloading, the
	 * entry is removed and rebuilt, so origin requests see a fresh list. Creation runs under the
	 * map lock, so concurrent callers for the same key wait instead of building duplicates. A
	 * failed creation caches nothing and returns null.
	 */
	public IHTTPStreamerSanJoseIndex getIndexLive(IHTTPStreamerApplicationContext appCtx, IHTTPStreamerSession httpSession, String streamMsgIP, String streamMsgPort, String indexKey)
	{
		IHTTPStreamerSanJoseIndex httpStreamerSanJoseIndex = null;
		synchronized(this.indexes)
		{
			httpStreamerSanJoseIndex = this.indexes.get(indexKey);
			if (httpStreamerSanJoseIndex != null && httpSession!=null)
			{
				if (httpSession.isHTTPOrigin() && httpStreamerSanJoseIndex.isReloadMediaList()) 
				{
					httpStreamerSanJoseIndex = null;
					this.indexes.remove(indexKey);
				}
			}
			if (httpStreamerSanJoseIndex == null)
			{
				httpStreamerSanJoseIndex = createIndexLive(appCtx, httpSession, streamMsgIP, streamMsgPort, indexKey);
				if (httpStreamerSanJoseIndex != null)
					indexes.put(indexKey, httpStreamerSanJoseIndex);
			}
		}
		return httpStreamerSanJoseIndex;
	}
	
	/**
	 * Uses the same create-on-miss pattern as getIndexLive, but for a non-live index bounded by
	 * the given timecodes and duration. After indexing, the session's transcoder VOD session, if
	 * any, is indexed for the transcode group. The result is cached only when doCache is true; an
	 * uncached index is not tracked here, and a later call with the same key builds another one.
	 * On any exception the index is closed and null is returned.
	 */
	public IHTTPStreamerSanJoseIndex getIndex(IHTTPStreamerApplicationContext appCtx, IHTTPStreamerSession httpSession, String streamMsgIP, String streamMsgPort, String indexKey, long startTimecode, long endTimecode, long duration, TimedTextRequest timedTextRequest, String vodTranscodeNgrp, boolean doCache)
	{
		IHTTPStreamerSanJoseIndex httpStreamerSanJoseIndex = null;
		appCtx.getAppInstance();
		synchronized(this.indexes)
		{
			httpStreamerSanJoseIndex = this.indexes.get(indexKey);
			if (httpStreamerSanJoseIndex == null)
			{
				boolean reindex = false;
				try
				{
					httpStreamerSanJoseIndex = new HTTPStreamerSanJoseIndex();
					httpStreamerSanJoseIndex.init(appCtx, httpSession, streamMsgIP, streamMsgPort, indexKey, startTimecode, endTimecode, duration, timedTextRequest, vodTranscodeNgrp);
					httpStreamerSanJoseIndex.open();
					httpStreamerSanJoseIndex.indexFile(httpSession);
	
					TranscoderVODSession transcoderVODSession = httpSession.getTranscoderVODSession();
					if (transcoderVODSession != null)
						transcoderVODSession.index(appCtx, vodTranscodeNgrp);
					
					if (doCache)
						this.indexes.put(indexKey, httpStreamerSanJoseIndex);
					reindex = true;
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn(Base64.indexOf(31 + 115, ""), e);
				}
				if (!reindex)
				{
					try
					{
						if (httpStreamerSanJoseIndex != null)
							httpStreamerSanJoseIndex.close();
					}
					catch(Exception e) { }
					httpStreamerSanJoseIndex = null;
				}
			}
		}
		return httpStreamerSanJoseIndex;
	}
	
	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		// Adds a protocol-specific global log value on top of the base values.
		WMSLoggerFactory.putGlobalLogValue(JSON.concat("", 604 / 201), "http (sanjose)");
	}	
	
	@Override
	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}	
	
	/**
	 * Moves the stream position to the end of the chunk: a start of 10000 and a duration of 2000
	 * give 12000. This runs under the session lock so position updates from concurrent requests
	 * don't interleave.
	 */
	public void logLiveChunk(LiveStreamPacketizerSanJoseChunk chunk)
	{
		if (chunk == null)
			return;
		
		synchronized(this.lock)
		{
			
			long startTimecode = chunk.getStartTimecode();
			long duration = chunk.getDuration();
			this.setStreamPosition(startTimecode + duration);
		} 
	}
	
	/**
	 * Chunk indexes are expected to advance by one. If a previous chunk was logged and this one is
	 * not its successor (last 4, now 6 or 3), the position is first set to the chunk start and a
	 * seek is logged; last 4, now 5 logs nothing. In every case the position then moves to the
	 * chunk end and the index is remembered.
	 */
	public void logVODChunk(LiveStreamPacketizerSanJoseChunk chunk)
	{
		if (chunk == null)
			return;
		
		synchronized(this.lock)
		{
			long chunkIndex = chunk.getChunkIndex();
			long startTimecode = chunk.getStartTimecode();
			long duration = chunk.getDuration();
			if (this.lastChunkIndex >= 0 && chunkIndex != this.lastChunkIndex + 1)
			{
				this.setStreamPosition(startTimecode);
				this.updateLoggingValues();
				WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream, Base64.indexOf(704 / 207, ""), "seek", 200, this.stream.getName());
				this.clearLoggingValues();
			}
			this.lastChunkIndex = chunkIndex;
			
			this.setStreamPosition(startTimecode + duration);
		} 
	}
	
	/**
	 * Returns true for any id not yet passed to addFirstABSTRequest. The check and the add are
	 * separate locked steps, so two threads can both see true for the same id.
	 */
	public boolean isFirstABSTRequest(String abstRequestId)
	{
		boolean first = true;
		synchronized(this.firstAbstRequestIds)
		{
			first = !this.firstAbstRequestIds.contains(abstRequestId);			
		}
		return first;
	}
	
	public void addFirstABSTRequest(String abstRequestId)
	{
		synchronized(this.firstAbstRequestIds)
		{
			this.firstAbstRequestIds.add(abstRequestId);			
		}
	}

	/**
	 * Casts the session to this class, so passing another session type throws ClassCastException.
	 */
	public void notifyHTTPSessionCreate(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		appInstance.getModFunctions().onHTTPSanJoseStreamingSessionCreate((HTTPStreamerSessionSanJose)httpSession);
	}
	public void notifyHTTPSessionDestroy(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		appInstance.getModFunctions().onHTTPSanJoseStreamingSessionDestroy((HTTPStreamerSessionSanJose)httpSession);
	}

	/**
	 * Fills the session's transcoder VOD index table with one entry per usable rendition of its
	 * transcoder VOD session. Each entry is keyed by its bitrate as a string, and each key is
	 * appended to the order list in destination order. Does nothing without a transcoder VOD
	 * session. The new index is set on the session before the loop and tracks the largest frame
	 * size seen.
	 */
	public void indexTranscoderVOD(IHTTPStreamerApplicationContext appCtx, String vodTranscodeNgrp)
	{
		TranscoderVODSession transcoderVODSession = this.getTranscoderVODSession();
		if (transcoderVODSession == null)
			return;
		List<TranscoderVODDestination> vodDestinationList = transcoderVODSession.getVODDestinations();
		
		List<String> indexOrder = this.getTranscoderVODIndexDestinationsOrder();
		Map indexMap = this.getTranscoderVODIndexDestinationsMap();
		HTTPStreamerSanJoseTranscoderVODIndex transcodeVODIndex = new HTTPStreamerSanJoseTranscoderVODIndex();
		
		HTTPStreamerSanJoseTranscoderVODDestinationIndex vodDestinationIndex;
		TranscoderStreamDestination transcoderStreamDestination;
		TranscoderStreamDestinationAudio transcodeStreamAudio;
		TranscoderStreamDestinationVideo transcodeStreamVideo;
		List<TranscoderVODDestination> vodDestinations = vodDestinationList;
		
		MediaCodecInfoAudio codecInfoAudio = null;
        MediaCodecInfoVideo codecInfoVideo = null;
        int bitrateAudio = 0;
        int bitrateVideo = 0;

        
		// Source bitrates and codec info are read once and used for every pass-through
		// destination.
		bitrateAudio = transcoderVODSession.getAudioBitrate();
		bitrateVideo = transcoderVODSession.getVideoBitrate();
		codecInfoAudio = transcoderVODSession.getCodecInfoAudio();
	    codecInfoVideo = transcoderVODSession.getCodecInfoVideo();
		
		// Held for the whole walk, so the destinations and their settings are read under the
		// transcoder session's lock.
		synchronized(transcoderVODSession.getLock())
		{
			this.setTranscoderVODIndex(transcodeVODIndex);
			for(TranscoderVODDestination vodDestination : vodDestinations)
			{
				transcoderStreamDestination = vodDestination.getStreamDestination();
				if (transcoderStreamDestination == null)
					continue;
					
				
				transcodeStreamAudio = transcoderStreamDestination.getAudio();
				transcodeStreamVideo = transcoderStreamDestination.getVideo();
				
				vodDestinationIndex = new HTTPStreamerSanJoseTranscoderVODDestinationIndex();
				vodDestinationIndex.setTranscoderVODDestination(vodDestination);
				
				// Sum of the audio and video bitrates this destination contributes. A destination
				// with neither audio nor video keeps 0 and is skipped.
				int bitrate = 0;

				if (transcodeStreamAudio==null || transcodeStreamAudio.isDisable())
				{
					// no audio
				}
				else if (transcodeStreamAudio.isPassThrough())
				{
	                // A pass-through audio track needs a known source bitrate and codec info;
	                // otherwise the whole destination is skipped, not just its audio.
	                if (bitrateAudio <= 0 || codecInfoAudio == null)
	                	continue;
	                
					bitrate += bitrateAudio;
					vodDestinationIndex.isAudio = true;					
				}
				else
				{
					// Transcoded audio is kept only with a positive bitrate and codec id 10;
					// anything else drops the whole destination.
					if (transcodeStreamAudio.getBitrate() <= 0)
						continue;
					if (transcodeStreamAudio.getCodec() != 10)
						continue;
					
					bitrate += transcodeStreamAudio.getBitrate();
					vodDestinationIndex.isAudio = true;
	                vodDestinationIndex.isAudioTranscode = true;
				}

				// Audio-only destinations contribute no video even when a video track is
				// configured.
				if (transcodeStreamVideo==null || transcodeStreamVideo.isDisable() || vodDestination.isAudioOnly())
				{
					// no video
				}
				else if (transcodeStreamVideo.isPassThrough())
				{
					if (bitrateVideo <= 0 || codecInfoVideo == null)
						continue;
					
					bitrate += bitrateVideo;
					vodDestinationIndex.isVideo = true;	
					
					// The frame size is taken from the source only when both dimensions are known;
					// otherwise width and height are left unset here.
					if (codecInfoVideo.getDisplayWidth()>0 && codecInfoVideo.getDisplayHeight()>0)
					{
						vodDestinationIndex.width = codecInfoVideo.getDisplayWidth();
						vodDestinationIndex.height = codecInfoVideo.getDisplayHeight();
					}
				}
				else
				{
					// Transcoded video is kept only with a positive bitrate and codec id 7;
					// anything else drops the whole destination.
					if (transcodeStreamVideo.getBitrate() <= 0)
						continue;
					if (transcodeStreamVideo.getCodec() != 7)
						continue;
					
					bitrate += transcodeStreamVideo.getBitrate();
					vodDestinationIndex.isVideo = true;
	                vodDestinationIndex.isVideoTranscode = true;
	                
					vodDestinationIndex.profile = TranscoderStreamUtils.videoProfileIdToNumber(TranscoderStreamUtils.videoProfileToId(transcodeStreamVideo.getProfile()));

		            // The frame rate falls back to the live transcoder's source rate when the
		            // source codec info has none, then is divided by the skip count: 30 with a
		            // skip count of 2 gives 15.
		            vodDestinationIndex.frameRate = codecInfoVideo==null?0:codecInfoVideo.getFrameRate();
		            if (vodDestinationIndex.frameRate<=0)
		            	vodDestinationIndex.frameRate = ((LiveStreamTranscoder)transcoderVODSession.getLiveStreamTranscoder()).getSourceStreamFrameRate();
		            int skipCount = transcodeStreamVideo.getSkipFrameCount();
		            if (skipCount > 0)
		            	vodDestinationIndex.frameRate /= skipCount;
		            TranscoderStreamUtils.videoProfileIdToNumber(TranscoderStreamUtils.videoProfileToId(transcodeStreamVideo.getProfile()));
		            // 640x360 is used unless the frame size holder reports an actual size with
		            // both dimensions positive.
		            vodDestinationIndex.width = 640;
		            vodDestinationIndex.height = 360;
		            
					TranscoderVideoFrameSizeHolder frameSizeHolder = vodDestination.getVideoFrameSizeHolder();
					if (frameSizeHolder != null)
					{
						if (frameSizeHolder.getActualWidth() > 0 && frameSizeHolder.getActualHeight() > 0)
						{
							vodDestinationIndex.width = (int)frameSizeHolder.getActualWidth();
							vodDestinationIndex.height = (int)frameSizeHolder.getActualHeight();
						}
					}
		            // The level is estimated from the final size, the frame rate and the
		            // transcoded video bitrate only.
		            vodDestinationIndex.level = H264Utils.estimateLevel(vodDestinationIndex.width, vodDestinationIndex.height, vodDestinationIndex.frameRate, transcodeStreamVideo.getBitrate());
				}
				
				if (bitrate <= 0)
					continue;

				// Compares pixel areas, so 1280x720 (921600) replaces 960x540 (518400) as the
				// largest size.
				if (vodDestinationIndex.width*vodDestinationIndex.height > transcodeVODIndex.maxWidth*transcodeVODIndex.maxHeight)
				{
					transcodeVODIndex.maxWidth = vodDestinationIndex.width;
					transcodeVODIndex.maxHeight = vodDestinationIndex.height;
				}
				
				// find a unique id
				while(indexMap.containsKey(bitrate + ""))
					bitrate++;
				
				// The bitrate was bumped by one until it was unused as a key: two 800 renditions
				// become 800 and 801. The bumped value is also stored as the entry's bitrate.
				vodDestinationIndex.setBitrate(bitrate);
				indexOrder.add(bitrate + "");
				indexMap.put(bitrate + "", vodDestinationIndex);
			}
		}
	}	
	
}
