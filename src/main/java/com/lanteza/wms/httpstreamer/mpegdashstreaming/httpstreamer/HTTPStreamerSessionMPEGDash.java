/*
 * HTTP session for MPEG-DASH playback. It keeps a per-key map of open indexes, guarded by the
 * map's own monitor, and builds VOD or live indexes on demand. It closes them all on shutdown,
 * before the base shutdown runs. As chunks are served it advances the stream position and logs a
 * seek when a chunk index jumps. It also forwards create and destroy notifications to the module
 * functions, and builds the transcoder VOD index, registering each usable destination under a
 * unique bitrate key.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionNotify;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.HTTPStreamerMPEGDashIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.HTTPStreamerMPEGDashLiveIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.HTTPStreamerMPEGDashTranscoderVODDestinationIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.HTTPStreamerMPEGDashTranscoderVODIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.IHTTPStreamerMPEGDashIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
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
import java.util.List;
import java.util.Map;

public class HTTPStreamerSessionMPEGDash extends HTTPStreamerSessionBase implements IHTTPSessionNotify
{
	/**
	 * Indexes keyed by the caller's key; the map object itself is the lock for every access.
	 */
	private Map<String, IHTTPStreamerMPEGDashIndex> indexes;
	/**
	 * Last chunk index seen for each media type; -1 until the first chunk, so the first chunk
	 * never counts as a seek.
	 */
	private long lastAudioChunkIndex = -1;
	private long lastVideoChunkIndex = -1;

	public HTTPStreamerSessionMPEGDash()
	{
		indexes = new HashMap<String, IHTTPStreamerMPEGDashIndex>();
		connectionHolder.setConnectionType(6);
		setSessionProtocol(4);
	}

	private final void closeIndexes()
	{
		// collect and clear under the lock, close the indexes outside of it
		List<IHTTPStreamerMPEGDashIndex> deferredCloseList = new ArrayList<IHTTPStreamerMPEGDashIndex>();
		synchronized (indexes)
		{
			deferredCloseList.addAll(indexes.values());
			indexes.clear();
		}
		
		// Closing happens outside the lock so that a slow close does not hold up other threads
		// waiting on the map.
		for(IHTTPStreamerMPEGDashIndex index : deferredCloseList)
			index.close();		
	}

	@Override
	public void shutdown()
	{
		closeIndexes();
		
		super.shutdown();

		// The disconnect line is logged only for validated sessions, with the logging values set
		// just for that call.
		if (isValidated())
		{
			updateLoggingValues();			
			WMSLoggerFactory.getLoggerObj(getAppInstance()).info(null, null, Base64.indexOf(921 / 142, ""), "disconnect", 200, getSessionId());
			clearLoggingValues();
		}		
	}
	
	public boolean containsIndex(String key)
	{
		synchronized (indexes)
		{
			return indexes.containsKey(key);
		}
	}
	
	/**
	 * Creates, opens and indexes a live index without storing it. When indexFile reports failure,
	 * media of content type 2 with at least one stream is still accepted. An index judged invalid
	 * is closed, close errors are ignored, and null is returned.
	 */
	public static IHTTPStreamerMPEGDashIndex createIndexLive(IHTTPStreamerApplicationContext httpCtx, IHTTPStreamerSession httpSession, String mediaPath, String mediaName, String key)
	{
		IHTTPStreamerMPEGDashIndex index = null;
		boolean bValid = true;
		try
		{
			index = new HTTPStreamerMPEGDashLiveIndex();
			index.init(httpCtx, httpSession, mediaPath, mediaName, key, 0L, -1L, 0L, null, null);
			index.open();
			bValid = index.indexFile(httpSession, key);
			index.getNumStreams();
			
			if (!bValid)
			{
	    		int contentType = httpSession.getAppInstance().getMediaReaderContentType(mediaName);
	    		if (contentType == 2)
	    		{
	    			int numStreams = index.getNumStreams();
		    		if (numStreams > 0)
		    			bValid = true;
	    		}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterMPEGDashStreamer.class).warn(JSON.concat("", 25 * 55), e);
		}
		
		if (!bValid)
		{
			try
			{
				if (index != null)
					index.close();
			}
			catch (Exception e)
			{
			}
			index = null;
		}
		
		return index;
	}
	
	/**
	 * Unlike getIndex, this builds a fresh live index on every call and drops any entry under the
	 * key first. The new index is stored only when creation succeeds, so on failure the key is
	 * left absent. Creation runs while the map lock is held.
	 */
	public IHTTPStreamerMPEGDashIndex getIndexLive(IHTTPStreamerApplicationContext httpCtx, IHTTPStreamerSession httpSession, String mediaPath, String mediaName, String key)
	{
		IHTTPStreamerMPEGDashIndex index = null;
		synchronized (indexes)
		{
			// replace any existing live index
			indexes.remove(key);
			index = createIndexLive(httpCtx, httpSession, mediaPath, mediaName, key);
			if (index != null)
				indexes.put(key, index);
		}
		return index;
	}
	
	/**
	 * Returns the cached index for the key, or creates one from the play range, time-to-live,
	 * timed-text request and extension. Because creation happens under the map lock, concurrent
	 * requests for one key build it once. The index is stored only when indexFile succeeds, and
	 * the transcoder VOD session is indexed before that. A failed index is closed and null is
	 * returned, so a later call retries.
	 */
	public IHTTPStreamerMPEGDashIndex getIndex(IHTTPStreamerApplicationContext httpCtx, IHTTPStreamerSession httpSession, String mediaPath, String mediaName, String key, long timeToLiveMS, long startTCO, long stopTCO, TimedTextRequest timedTextRequest, String extension)
	{
		IHTTPStreamerMPEGDashIndex index = null;
		synchronized (indexes)
		{
			index = indexes.get(key);
			if (index == null)
			{
				boolean bValid = false;
				try
				{
					index = new HTTPStreamerMPEGDashIndex();
					index.init(httpCtx, httpSession, mediaPath, mediaName, key, timeToLiveMS, startTCO, stopTCO, timedTextRequest, extension);
					index.open();
					bValid = index.indexFile(httpSession, key);
					if (bValid)
					{
						TranscoderVODSession transcoderVODSession = httpSession.getTranscoderVODSession();
						if (transcoderVODSession != null)
							transcoderVODSession.index(httpCtx, extension);
						indexes.put(key, index);																		 
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerAdapterMPEGDashStreamer.class).warn(JSON.concat("", 21 + 82), e);
				}
				
				if (!bValid)
				{
					try
					{
						if (index != null)
							index.close();
					}
					catch (Exception e)
					{
					}
					index = null;
				}
			}
		}
		return index;
	}

	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		WMSLoggerFactory.putGlobalLogValue(JSON.concat("", 560 / 87), "http (mpegdash)");
	}
	
	@Override
	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}
	
	/**
	 * For live playback the position is simply the end of the chunk, timecode plus duration.
	 */
	public void logLiveChunk(MPEGDashDashChunk dashChunk)
	{
		if (dashChunk != null)
		{
			synchronized(lock)
			{
				setStreamPosition(dashChunk.getTimecode()+dashChunk.getDuration());
			}
		}
	}

	/**
	 * A seek is a chunk index other than the same or the next one. For example, after video chunk
	 * 5, chunk 5 or 6 is normal, but chunk 9 sets the position to its start and logs a seek. Type
	 * 2 chunks use the video counter and type 1 chunks the audio counter, so each track is tracked
	 * on its own.
	 */
	public void logVODChunk(MPEGDashDashChunk dashChunk)
	{
		if (dashChunk != null)
		{
			synchronized(lock)
			{
				long chunkIndex = dashChunk.getChunkIndex();
				long startTimecode = dashChunk.getTimecode();
				long duration = dashChunk.getDuration();
				
				int mediaType = dashChunk.getChunkType();
				if (mediaType == 2)
				{
					if (lastVideoChunkIndex >= 0 && (chunkIndex != lastVideoChunkIndex) && (chunkIndex != (lastVideoChunkIndex+1)))
					{
						setStreamPosition(startTimecode);
						updateLoggingValues();						
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.concat("", 31 * 63), "seek", 200, stream.getName());
						clearLoggingValues();
					}
					lastVideoChunkIndex = chunkIndex;
				}
				else if (mediaType == 1)
				{
					if (lastAudioChunkIndex >= 0 && (chunkIndex != lastAudioChunkIndex) && (chunkIndex != (lastAudioChunkIndex+1)))
					{
						setStreamPosition(startTimecode);
						updateLoggingValues();						
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.concat("", 1053 / 177), "seek", 200, stream.getName());
						clearLoggingValues();
					}
					lastAudioChunkIndex = chunkIndex;
				}
				
				// Whatever the chunk type, the position ends at the chunk's end.
				setStreamPosition(startTimecode+duration);
			}
		}
	}
	
	public void notifyHTTPSessionCreate(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		// The cast assumes the session passed in is an MPEG-DASH session; any other type throws
		// ClassCastException.
		appInstance.getModFunctions().onHTTPMPEGDashStreamingSessionCreate((HTTPStreamerSessionMPEGDash)httpSession);
	}
	
	public void notifyHTTPSessionDestroy(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		appInstance.getModFunctions().onHTTPMPEGDashStreamingSessionDestroy((HTTPStreamerSessionMPEGDash)httpSession);		
	}

	/**
	 * Builds a new transcoder VOD index for the session and lists every destination that can be
	 * streamed. A destination is skipped when enabled audio or video cannot be used. It is also
	 * skipped when it has no video bitrate, because only the video bitrate feeds the key. Entries
	 * go into the session's destination order list and map.
	 */
	public void indexTranscoderVOD(IHTTPStreamerApplicationContext httpCtx, String streamName)
	{
		TranscoderVODSession transcoderVODSession = getTranscoderVODSession();
		if (transcoderVODSession != null)
		{
			List<TranscoderVODDestination> vodDestinations = transcoderVODSession.getVODDestinations();
			List vodDestinationOrder = getTranscoderVODIndexDestinationsOrder();										
			Map vodDestinationMap = getTranscoderVODIndexDestinationsMap();										
			HTTPStreamerMPEGDashTranscoderVODIndex vodIndex = new HTTPStreamerMPEGDashTranscoderVODIndex();
			
			int srcAudioBitrate = transcoderVODSession.getAudioBitrate();
			int srcVideoBitrate = transcoderVODSession.getVideoBitrate();
			MediaCodecInfoAudio audioCodecInfo = transcoderVODSession.getCodecInfoAudio(); 
			MediaCodecInfoVideo vodVideoCodecInfo = transcoderVODSession.getCodecInfoVideo();
			
			// The source bitrates and codec info are read before taking the transcoder session
			// lock; the destinations are walked while holding it.
			synchronized(transcoderVODSession.getLock())
			{
				setTranscoderVODIndex(vodIndex);
				
				for(TranscoderVODDestination vodDestination : vodDestinations)
				{
					TranscoderStreamDestination streamDestination = vodDestination.getStreamDestination();
					if (streamDestination == null)
						continue;

					TranscoderStreamDestinationAudio audioDest = streamDestination.getAudio();
					TranscoderStreamDestinationVideo videoDest = streamDestination.getVideo();
					HTTPStreamerMPEGDashTranscoderVODDestinationIndex dest = new HTTPStreamerMPEGDashTranscoderVODDestinationIndex();
					dest.setTranscoderVODDestination(vodDestination);

					int index = 0;
					
					// Enabled audio must be pass-through with a known source bitrate and codec
					// info, or be transcoded with a positive bitrate and codec 10. Otherwise the
					// whole destination is skipped.
					if (audioDest != null && !audioDest.isDisable())
					{
						if (audioDest.isPassThrough())
						{
							if (srcAudioBitrate > 0 && audioCodecInfo != null)
								dest.isAudio = true;
							else
								continue;
						}
						else if (audioDest.getBitrate() > 0 && audioDest.getCodec() == 10)
							dest.isAudio = true;
						else
							continue;
					}

					// Video is considered only when it is enabled and the destination is not
					// audio-only.
					if (videoDest != null && (!videoDest.isDisable() && !vodDestination.isAudioOnly()))
					{
						if (videoDest.isPassThrough())
						{
							if (srcVideoBitrate > 0 && vodVideoCodecInfo != null)
							{
								// Pass-through video uses the source bitrate and copies the
								// source's codec, profile, level, size and frame rate.
								index += srcVideoBitrate;
								dest.isVideo = true;
								dest.videoCodec = vodVideoCodecInfo.getCodec();
								dest.videoProfile = vodVideoCodecInfo.getProfile();
								dest.videoLevel = vodVideoCodecInfo.getLevel();
								dest.videoWidth = vodVideoCodecInfo.getDisplayWidth();
								dest.videoHeight = vodVideoCodecInfo.getDisplayHeight();
								dest.videoFrameRate = vodVideoCodecInfo.getFrameRate();
								dest.vodVideoCodecInfo = vodVideoCodecInfo;
							}
							else
								continue;
						}
						else if (videoDest.getBitrate() > 0 && videoDest.getCodec() == 7)
						{
							index += videoDest.getBitrate();
							dest.isVideo = true;
							// The destination's profile setting is converted to an id and then to
							// the numeric profile.
							int videoProfile = TranscoderStreamUtils.videoProfileIdToNumber(TranscoderStreamUtils.videoProfileToId(videoDest.getProfile()));
							// 640x360 is used unless the frame size holder reports a positive
							// actual width and height.
							long videoWidth = 640;
							long videoHeight = 360;
							double videoFrameRate = vodVideoCodecInfo == null ? 0.0 : vodVideoCodecInfo.getFrameRate();
							if (videoFrameRate <= 0.0)
							{
								LiveStreamTranscoder lst = (LiveStreamTranscoder)transcoderVODSession.getLiveStreamTranscoder();
							  	// Without a frame rate from the source codec info, the live stream
							  	// transcoder's source frame rate is used.
							  	videoFrameRate = lst.getSourceStreamFrameRate();
							}
							int skipFrameCount = videoDest.getSkipFrameCount();
							// Frame skipping lowers the rate, e.g. 30 fps with skipFrameCount 2
							// gives 15.
							if (skipFrameCount > 0)
								videoFrameRate = videoFrameRate / (double)skipFrameCount;
							TranscoderVideoFrameSizeHolder videoFrameSizeHolder = vodDestination.getVideoFrameSizeHolder();
							if (videoFrameSizeHolder != null && (videoFrameSizeHolder.getActualWidth() > 0 && videoFrameSizeHolder.getActualHeight() > 0))
						    {
						    	videoWidth = videoFrameSizeHolder.getActualWidth();
						    	videoHeight = videoFrameSizeHolder.getActualHeight();
						    }
						    // The H.264 level is estimated from the final size, frame rate and
						    // target bitrate.
						    int videoLevel = H264Utils.estimateLevel((int)videoWidth, (int)videoHeight, videoFrameRate, videoDest.getBitrate());

							MediaCodecInfoVideo mediaCodecInfoVideo = new MediaCodecInfoVideo();
							mediaCodecInfoVideo.setCodecId(videoDest.getCodec());
							mediaCodecInfoVideo.setDisplayWidth((int)videoWidth);
							mediaCodecInfoVideo.setDisplayHeight((int)videoHeight);
							mediaCodecInfoVideo.setVideoWidth((int)videoWidth);
							mediaCodecInfoVideo.setVideoHeight((int)videoHeight);
							mediaCodecInfoVideo.setVideoProfile(videoProfile);
							mediaCodecInfoVideo.setVideoLevel(videoLevel);
							mediaCodecInfoVideo.setFrameRate(videoFrameRate);

							dest.vodVideoCodecInfo = mediaCodecInfoVideo;
							dest.videoCodec = videoDest.getCodec();
							dest.videoProfile = videoProfile;
							dest.videoLevel = videoLevel;
							dest.videoWidth = videoWidth;
							dest.videoHeight = videoHeight;
							dest.videoFrameRate = videoFrameRate;
						}
						else
							continue;																							
					}

					// The index stays zero when no video was accepted, e.g. for audio-only
					// destinations.
					if (index <= 0)
						continue;

					// bitrates serve as keys, so step past any bitrate already taken
					while (vodDestinationMap.containsKey(String.valueOf(index)))
						index++;
					
					// Example: two destinations at 800000 get keys 800000 and 800001.
					dest.setBitrate(index);				
					
					// The order list keeps destinations in the order they were accepted, alongside
					// the map lookup by key.
					vodDestinationOrder.add(String.valueOf(index));
					vodDestinationMap.put(String.valueOf(index), dest);
				}
			}
		}		
	}
	
}
