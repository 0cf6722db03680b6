/*
 * Holds the per-client state of a Smooth Streaming HTTP session: a cache of media indexes keyed by
 * index key, an optional live playlist and an opaque publish object. getIndex builds an index on
 * first request, choosing the playlist or file type from the application's media reader content
 * type, indexes any transcoder VOD session, then caches the result. shutdown closes every cached
 * index before the base shutdown and its closing log entry. indexTranscoderVOD turns the
 * transcoder VOD session's destinations into a VOD index holding at most one audio entry and one
 * entry per usable video destination, each under a unique bitrate key.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionNotify;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerIndexFile;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerIndexPlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerTranscoderVODIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.IHTTPStreamerSmoothStreamerIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationAudio;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationVideo;
import com.lanteza.wms.transcoder.model.TranscoderVideoFrameSizeHolder;
import com.lanteza.wms.transcoder.vod.TranscoderVODDestination;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSessionSmoothStreamer extends HTTPStreamerSessionBase implements IHTTPSessionNotify
{
	/**
	 * Cached indexes keyed by index key. Every read or write synchronizes on this map, and
	 * getIndex also builds new indexes while holding that lock, so callers asking for any key wait
	 * until a build finishes.
	 */
	private Map<String, IHTTPStreamerSmoothStreamerIndex> indexes = new HashMap<String, IHTTPStreamerSmoothStreamerIndex>();
	private SmoothStreamingLivePlaylist livePlaylist = null;
	/**
	 * Opaque object that is only stored and returned through getPublishData and setPublishData;
	 * this class never reads it.
	 */
	private Object publishData = null;

	public HTTPStreamerSessionSmoothStreamer()
	{
		super();
		this.connectionHolder.setConnectionType(3);
		setSessionProtocol(0);
		setSessionTimeout(50000);
	}

	private final void closeIndexes()
	{
		// Copies the indexes and empties the map under the lock, then closes them outside it, so a
		// slow close does not block other threads that use the map.
		List<IHTTPStreamerSmoothStreamerIndex> listValues = new ArrayList<IHTTPStreamerSmoothStreamerIndex>();
		
		synchronized(indexes)
		{
			listValues.addAll(indexes.values());
			indexes.clear();
		}
		
		for(IHTTPStreamerSmoothStreamerIndex index : listValues)
			index.close();
	}	
	
	public void shutdown()
	{
		// Indexes are closed before the base shutdown runs.
		closeIndexes();
		super.shutdown();

		// The closing log entry, with status 200 and the session id, is written only for validated
		// sessions. The session logging values are set just for that call and cleared right after.
		if (isValidated())
		{
			updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(getAppInstance()).info(null, null, Base64.indexOf(27 - -38, ""), "", 200, getSessionId());
			clearLoggingValues();
		}
	}

	public boolean containsIndex(String key)
	{
		boolean rc = false;

		synchronized(indexes)
		{
			rc = indexes.containsKey(key);
		}

		return rc;
	}

	public IHTTPStreamerSmoothStreamerIndex getIndex(IHTTPStreamerSession httpStreamerSession, IHTTPStreamerApplicationContext appContext, String finalStreamName, String indexKey, long startTime, long playCount, long playCountSign, String playMode)
	{
		IApplicationInstance appInstance = appContext.getAppInstance();
		boolean bIndexEnabled = true;

		IHTTPStreamerSmoothStreamerIndex index = null;

		synchronized(indexes)
		{
			index = indexes.get(indexKey);

			if (index != null && httpStreamerSession != null)
			{
				// HTTP origin sessions rebuild the index when the media list must be reloaded
				if (httpStreamerSession.isHTTPOrigin() && index.isReloadMediaList())
				{
					// Dropping the cached index forces the rebuild below under the same key.
					index = null;
					indexes.remove(indexKey);
				}
			}
			
			if (index == null)
			{
				// Stays false until every build step succeeds. Any exception leaves it false, so
				// the partly built index is closed and null is returned.
				bIndexEnabled = false;

				try
				{
					// Content type 2 selects the playlist index; any other value selects the file
					// index.
					if (appInstance.getMediaReaderContentType(finalStreamName) == 2)
						index = new HTTPStreamerSmoothStreamerIndexPlaylist();
					else
						index = new HTTPStreamerSmoothStreamerIndexFile();

					// The steps run in the order init, open, indexFile. The transcoder VOD
					// session, when present, is indexed only after the file index exists.
					index.init(httpStreamerSession, appContext, finalStreamName, indexKey, startTime, playCount, playCountSign, playMode);

					index.open();
					index.indexFile();

					TranscoderVODSession transcoderVODSession = httpStreamerSession.getTranscoderVODSession();
					if (transcoderVODSession != null)
						transcoderVODSession.index(appContext, playMode);

					// The index is cached only after all steps succeed, so a failed build is tried
					// again on the next call with the same key.
					indexes.put(indexKey, index);
					bIndexEnabled = true;
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionSmoothStreamer.class).warn(JSON.concat("", 764 / 123), e);
				}

				if (!bIndexEnabled)
				{
					// Errors from closing a failed index are swallowed, so the method still
					// returns null instead of throwing.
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

	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		// Adds one extra global log value on top of the base session values.
		WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(55 + 72, ""), "");
	}

	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}

	public SmoothStreamingLivePlaylist getLivePlaylist()
	{
		return livePlaylist;
	}

	public void setLivePlaylist(SmoothStreamingLivePlaylist livePlaylist)
	{
		this.livePlaylist = livePlaylist;
	}

	// empty by default; subclasses may override these to log fragment requests
	public void logLiveFragment(SmoothStreamerFragmentId fragmentId, PacketFragmentList pfList)
	{
	}
	
	public void logVODFragment(SmoothStreamerFragmentId fragmentId, PacketFragmentList pfList)
	{
	}

	@Override
	public void notifyHTTPSessionCreate(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		// The cast requires the notified session to be of this class; any other session type
		// throws ClassCastException.
		appInstance.getModFunctions().onHTTPSmoothStreamingSessionCreate((HTTPStreamerSessionSmoothStreamer)httpSession);
	}

	@Override
	public void notifyHTTPSessionDestroy(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		appInstance.getModFunctions().onHTTPSmoothStreamingSessionDestroy((HTTPStreamerSessionSmoothStreamer)httpSession);
	}
	
	/**
	 * Builds a VOD index for this session's transcoder VOD session and installs it with
	 * setTranscoderVODIndex before filling it. Entries are appended to the session's destination
	 * order list and map, keyed by bitrate string. Nothing happens when there is no transcoder VOD
	 * session.
	 */
	public void indexTranscoderVOD(IHTTPStreamerApplicationContext appContext, String playMode)
	{
		TranscoderVODSession transcoderVODSession = this.getTranscoderVODSession();
		if (transcoderVODSession != null)
		{
			List<TranscoderVODDestination> transcoderVODDestinations = transcoderVODSession.getVODDestinations();
			List<String> transcoderVODIndexDestinationsOrder = getTranscoderVODIndexDestinationsOrder();
			Map<String, HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex> transcoderVODIndexDestinationsMap = getTranscoderVODIndexDestinationsMap();
			HTTPStreamerSmoothStreamerTranscoderVODIndex transcoderVODIndex = new HTTPStreamerSmoothStreamerTranscoderVODIndex();

			// Source bitrates and codec info are read before the session lock is taken;
			// pass-through destinations use these source values.
			int audioSourceBitrate = transcoderVODSession.getAudioBitrate();
			int videoSourceBitrate = transcoderVODSession.getVideoBitrate();
			MediaCodecInfoAudio mediaCodecInfoAudio = transcoderVODSession.getCodecInfoAudio();
			MediaCodecInfoVideo mediaCodecInfoVideo = transcoderVODSession.getCodecInfoVideo();

			// The index is installed and filled while holding the transcoder VOD session's lock.
			synchronized (transcoderVODSession.getLock())
			{
				setTranscoderVODIndex(transcoderVODIndex);

				TranscoderVODDestination transcoderVODPassThroughAudioDest = null;
				int passThroughAudioBitrate = 0;

				TranscoderVODDestination audioOnlyDest = null;
				int audioOnlyBitrate = 0;

				TranscoderVODDestination transcoderVODAudioDest = null;
				int audioBitrate = 0;

				// The first pass remembers the first usable audio destination in each of three
				// slots. Pass-through audio needs a positive source bitrate and source codec info;
				// transcoded audio needs a positive bitrate and codec id 10. An audio-only
				// destination fills the audio-only slot first, and a later audio-only one falls
				// into the pass-through or transcoded slot.
				for (TranscoderVODDestination transcoderVODDestination : transcoderVODDestinations)
				{
					TranscoderStreamDestination destStream = transcoderVODDestination.getStreamDestination();
					if (destStream == null)
						continue;

					TranscoderStreamDestinationAudio destAudio = null;
					destAudio = destStream.getAudio();
					if (destAudio == null || destAudio.isDisable())
						continue;

					if (destAudio.isPassThrough())
					{
						if (audioSourceBitrate <= 0 || mediaCodecInfoAudio == null)
							continue;

						if (transcoderVODDestination.isAudioOnly() && audioOnlyDest == null)
						{
							audioOnlyDest = transcoderVODDestination;
							audioOnlyBitrate = audioSourceBitrate;
						}
						else if (transcoderVODPassThroughAudioDest == null)
						{
							transcoderVODPassThroughAudioDest = transcoderVODDestination;
							passThroughAudioBitrate = audioSourceBitrate;
						}
					}
					else
					{
						if (destAudio.getBitrate() <= 0 || destAudio.getCodec() != 10)
							continue;

						if (transcoderVODDestination.isAudioOnly() && audioOnlyDest == null)
						{
							audioOnlyDest = transcoderVODDestination;
							audioOnlyBitrate = destAudio.getBitrate();
						}
						else if (transcoderVODAudioDest == null)
						{
							transcoderVODAudioDest = transcoderVODDestination;
							audioBitrate = destAudio.getBitrate();
						}
					}
				}

				int bitrate = 0;
				TranscoderVODDestination destination = null;
				// Only one audio entry is added, chosen by priority: audio-only, then
				// pass-through, then transcoded. With none, a warning naming the stream is logged
				// and no audio entry is made.
				if (audioOnlyDest != null)
				{
					bitrate = audioOnlyBitrate;
					destination = audioOnlyDest;
				}
				else if (transcoderVODPassThroughAudioDest != null)
				{
					bitrate = passThroughAudioBitrate;
					destination = transcoderVODPassThroughAudioDest;
				}
				else if (transcoderVODAudioDest != null)
				{
					bitrate = audioBitrate;
					destination = transcoderVODAudioDest;
				}
				else
					WMSLoggerFactory.getLogger(HTTPStreamerSessionSmoothStreamer.class).warn(JSON.concat("", 1 + 49) + this.getStreamName() + Base64.indexOf(45 * 29, ""));

				if (bitrate > 0)
				{
					// find a bitrate that isn't already in use for the VOD index
					while (transcoderVODIndexDestinationsMap.containsKey(bitrate + ""))
						bitrate++;
					// For example, if the key "128000" already exists, the audio entry is stored
					// as 128001, and that adjusted value is also recorded as the index's audio
					// bitrate.
					transcoderVODIndex.audioBitrate = bitrate;
					HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex destinationIndex = new HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex();
					destinationIndex.setTranscoderVODDestination(destination);
					destinationIndex.setBitrate(bitrate);
					destinationIndex.isAudio = true;
					transcoderVODIndexDestinationsOrder.add(bitrate+"");
					transcoderVODIndexDestinationsMap.put(bitrate+"", destinationIndex);
				}

				// The second pass makes each enabled video destination that is not audio-only into
				// its own entry, so several video renditions can be listed.
				for (TranscoderVODDestination transcoderVODDestination : transcoderVODDestinations)
				{
					TranscoderStreamDestination destStream = transcoderVODDestination.getStreamDestination();
					if (destStream == null)
						continue;

					TranscoderStreamDestinationVideo destVideo = null;
					destVideo = destStream.getVideo();
					if (destVideo == null || destVideo.isDisable() || transcoderVODDestination.isAudioOnly())
						continue;

					bitrate = 0;
					int width = 0;
					int height = 0;
					boolean isVideoTranscode = false;

					if (destVideo != null && !destVideo.isDisable() && !transcoderVODDestination.isAudioOnly())
					{
						// Pass-through video uses the source bitrate and the source display size.
						// Transcoded video needs codec id 7 and a positive bitrate, and takes its
						// size from the frame size holder's actual dimensions.
						if (destVideo.isPassThrough())
						{
							if (videoSourceBitrate <= 0 || mediaCodecInfoVideo == null)
								continue;

							bitrate += videoSourceBitrate;
							if (mediaCodecInfoVideo.getDisplayWidth() > 0 && mediaCodecInfoVideo.getDisplayHeight() > 0)
							{
								width = mediaCodecInfoVideo.getDisplayWidth();
								height = mediaCodecInfoVideo.getDisplayHeight();
							}
						}
						else
						{
							if (destVideo.getBitrate() <= 0 || destVideo.getCodec() != 7)
								continue;

							bitrate += destVideo.getBitrate();
							isVideoTranscode = true;
							TranscoderVideoFrameSizeHolder frameSizeHolder = transcoderVODDestination.getVideoFrameSizeHolder();
							if (frameSizeHolder != null)
							{
								if (frameSizeHolder.getActualWidth() > 0 && frameSizeHolder.getActualHeight() > 0)
								{
									width = (int)frameSizeHolder.getActualWidth();
									height = (int)frameSizeHolder.getActualHeight();
								}
							}
						}
					}

					// A destination with no known width or height is left out of the index even
					// when it has a bitrate.
					if (bitrate <= 0 || width <= 0 || height <= 0)
						continue;

					// Same collision rule as for audio: a video rendition at 128000, arriving
					// after audio took "128000", is keyed "128001".
					while (transcoderVODIndexDestinationsMap.containsKey(bitrate + ""))
						bitrate++;
					HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex destinationIndex = new HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex();
					destinationIndex.setTranscoderVODDestination(transcoderVODDestination);
					destinationIndex.setBitrate(bitrate);
					destinationIndex.isVideo = true;
					destinationIndex.isVideoTranscode = isVideoTranscode;
					destinationIndex.width = width;
					destinationIndex.height = height;

					if (isVideoTranscode)
					{
						// For transcoded video only, the encoder's AVCC config is split into SPS
						// and PPS parts to build the codec private data. If any part is missing,
						// the field is left unset.
						byte[] avccBytes = transcoderVODSession.getVideoTranscoderAVCCBytes(transcoderVODDestination);
						if (avccBytes != null)
						{
							H264CodecConfigParts configParts = H264Utils.breakApartAVCC(avccBytes, 0, avccBytes.length);
							if (configParts != null && configParts.sps != null && configParts.ppss != null)
							{
								// Only the first PPS is used, even when the config carries
								// several.
								byte[] pps = configParts.ppss.get(0);

								// The layout is a 4-byte start code 00 00 00 01, the SPS, another
								// start code, then the PPS. The array starts zeroed, so only the
								// fourth byte of each start code is written. For example, a
								// 20-byte SPS and a 4-byte PPS give 32 bytes, with the PPS at
								// offsets 28 to 31 and a 64-character hex string.
								byte[] privateDataBytes =
										new byte[
											4 +
											configParts.sps.length + 
											4 +
											pps.length];

								int offs = 0;
								privateDataBytes[offs + 3] = 1;
								offs += 4;

								System.arraycopy(configParts.sps, 0, privateDataBytes, offs, configParts.sps.length);
								offs += configParts.sps.length;

								privateDataBytes[offs + 3] = 1;
								offs += 4;

								System.arraycopy(pps, 0, privateDataBytes, offs, pps.length);
								offs += pps.length;

								destinationIndex.codecPrivateData = BufferUtils.encodeHexString(privateDataBytes);
							}
						}
					}

					// Entries go into the order list in the order they are built: audio first,
					// then video in destination order.
					transcoderVODIndexDestinationsOrder.add(bitrate+"");
					transcoderVODIndexDestinationsMap.put(bitrate+"", destinationIndex);

					// Max width and height track the rendition with the largest pixel area, not
					// the largest of each side. For example, 1280x720 (921600) beats 960x720
					// (691200), and a later 720x1280 of equal area does not replace it.
					if ((width*height) > (transcoderVODIndex.maxWidth * transcoderVODIndex.maxHeight))
					{
						transcoderVODIndex.maxWidth = width;
						transcoderVODIndex.maxHeight = height;
					}
				}
			}
		}
	}

	public Object getPublishData()
	{
		return publishData;
	}

	public void setPublishData(Object publishData)
	{
		this.publishData = publishData;
	}
}
