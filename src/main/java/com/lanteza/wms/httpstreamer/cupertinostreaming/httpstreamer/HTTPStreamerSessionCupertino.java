package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexFile;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexPlaylist;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoTranscoderVODDestinationIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoTranscoderVODIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoUserManifestHeaders;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionNotify;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.stream.IMediaStream;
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
import java.util.concurrent.atomic.AtomicBoolean;

public class HTTPStreamerSessionCupertino extends HTTPStreamerSessionBase implements IHTTPSessionNotify {

	private Map<String, IHTTPStreamerCupertinoIndex> indexes = new HashMap<String, IHTTPStreamerCupertinoIndex>();
	private long lastChunkIndex = -1;

	private AtomicBoolean isFirstChunk = new AtomicBoolean(true);
	private boolean autoCreateMultibitratePlaylist = true;
	private CupertinoUserManifestHeaders userManifestHeaders = new CupertinoUserManifestHeaders();
	private CupertinoUserManifestHeaders userManifestHeadersAudio = new CupertinoUserManifestHeaders();
	private CupertinoUserManifestHeaders userManifestHeadersVideo = new CupertinoUserManifestHeaders();

	public HTTPStreamerSessionCupertino() {
		super();

		connectionHolder.setConnectionType(2);

		setSessionProtocol(1);
		setSessionTimeout(20000);
	}
	
	private final void closeIndexes() {
		List<IHTTPStreamerCupertinoIndex> indexToClose = new ArrayList<IHTTPStreamerCupertinoIndex>();
		synchronized (indexes) {
			indexToClose.addAll(indexes.values());
			indexes.clear();
		}

		IHTTPStreamerApplicationContext appContext = appInstance.getHTTPStreamerApplicationContext(getHTTPStreamerAdapter().getAdapterName(), true);
		for (IHTTPStreamerCupertinoIndex indexObj : indexToClose) {
			indexObj.close();
			if(appContext!=null) ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).notifyVODListenerOnDestroy(indexObj);
		}
	}

	public void shutdown() {
		
		closeIndexes();
		
		super.shutdown();

		if (isValidated()) {
			updateLoggingValues();
	        WMSLoggerFactory.getLoggerObj(getAppInstance()).info(null, null, Base64.indexOf(1227/248,"gpvbz}cec"), "disconnect", 200, getSessionId());
	        clearLoggingValues();
		}
	}

	public boolean containsIndex(String key) {
		synchronized (indexes) {
			return indexes.containsKey(key);
		}
	}

	public IHTTPStreamerCupertinoIndex getIndex(IHTTPStreamerApplicationContext httpStreamerApplicationContext, IHTTPStreamerSession session, String streamName, String mediaName,
			String indexKey, long startTimecode, long endTimecode, long timecodeOffset, TimedTextRequest httpSchemeContext, String indexDirectory) {
		IHTTPStreamerCupertinoIndex indexObj = null;

		IApplicationInstance appInstance = httpStreamerApplicationContext.getAppInstance();
		synchronized (indexes) {
			indexObj = indexes.get(indexKey);
			if (indexObj != null && session!=null && session.isHTTPOrigin() && indexObj.isReloadMediaList()) {
				indexes.remove(indexKey);
				indexObj.close();
				indexObj = null;
			}

			if (indexObj == null) {
				boolean isOk = false;
				try {
					if (appInstance.getMediaReaderContentType(mediaName) == 2)
						indexObj = new HTTPStreamerCupertinoIndexPlaylist();
					else
						indexObj = new HTTPStreamerCupertinoIndexFile();

					((HTTPStreamerApplicationContextCupertinoStreamer)httpStreamerApplicationContext).notifyVODListenerOnCreate(indexObj, httpStreamerApplicationContext, session, streamName, mediaName, indexKey);
					
					indexObj.init(httpStreamerApplicationContext, session, streamName, mediaName, indexKey, startTimecode, endTimecode, timecodeOffset, httpSchemeContext, indexDirectory);

					((HTTPStreamerApplicationContextCupertinoStreamer)httpStreamerApplicationContext).notifyVODListenerOnInit(indexObj, httpStreamerApplicationContext, session, streamName, mediaName, indexKey);
					
					
					indexObj.open();

					((HTTPStreamerApplicationContextCupertinoStreamer)httpStreamerApplicationContext).notifyVODListenerOnOpen(indexObj, httpStreamerApplicationContext, session, streamName, mediaName, indexKey);
					
					
					indexObj.indexFile(session);

					indexes.put(indexKey, indexObj);

					// configure vod streams
					TranscoderVODSession vodSession = session.getTranscoderVODSession();
					if (vodSession != null)
						vodSession.index(httpStreamerApplicationContext, indexDirectory);
										
					((HTTPStreamerApplicationContextCupertinoStreamer)httpStreamerApplicationContext).notifyVODListenerOnIndex(indexObj, httpStreamerApplicationContext, session, streamName, mediaName, indexKey);
					
					isOk = true;
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.class).warn(Base64.indexOf(51*61,"O\\]ZXx\u007fkn}t`@qfe~wwYnlxlk)/-m# 2\u000e&-/3l"), e); 
				}

				if (!isOk) {
					indexes.remove(indexKey);
					try {
						if (indexObj != null)
							indexObj.close();
					} catch (Exception e) {
					}

					indexObj = null;
				}

			}
		}

		return indexObj;
	}

	public void updateLoggingValues() {
		super.updateLoggingValues();
		WMSLoggerFactory.putGlobalLogValue(JSON.concat("z7knrjp", 19*35), "http (cupertino)");
	}

	public void clearLoggingValues() {
		super.clearLoggingValues();
	}

	public void logLiveChunk(LiveStreamPacketizerCupertinoChunk chunk) {
		if (chunk != null) {
			synchronized (lock) {
				setStreamPosition(chunk.getStartTimecode() + chunk.getDuration());
			}
		}
	}

	public void logVODChunk(LiveStreamPacketizerCupertinoChunk chunk) {
		if (chunk != null) {
			boolean isDiscontinuity = false;
			long chunkIndex = chunk.getChunkIndex();
			long startTimecode = chunk.getStartTimecode();
			long duration = chunk.getDuration();
			IMediaStream stream = null;
			synchronized (lock) {
				stream = this.stream;
				isDiscontinuity = lastChunkIndex >= 0 && (chunkIndex != (lastChunkIndex + 1));
				lastChunkIndex = chunkIndex;
			}

			if (isDiscontinuity && stream != null) {
				setStreamPosition(startTimecode);
				updateLoggingValues();
	            WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.indexOf(886/176,"vrumhg"), "seek", 200, stream.getName());
	            clearLoggingValues();
				setStreamPosition(startTimecode + duration);
			}
		}
	}

	public void notifyHTTPSessionCreate(IApplicationInstance appInstance, IHTTPStreamerSession httpSession) {
		appInstance.getModFunctions().onHTTPCupertinoStreamingSessionCreate((HTTPStreamerSessionCupertino) httpSession);
	}
	
	public void notifyHTTPSessionDestroy(IApplicationInstance appInstance, IHTTPStreamerSession httpSession) {
		appInstance.getModFunctions().onHTTPCupertinoStreamingSessionDestroy((HTTPStreamerSessionCupertino) httpSession);
	}

	public void indexTranscoderVOD(IHTTPStreamerApplicationContext httpStreamerAppContext, String indexDirectory) {
		TranscoderVODSession vodSession = getTranscoderVODSession();
		if (vodSession != null) {
			List<TranscoderVODDestination> vodDestinations = vodSession.getVODDestinations();
			int codecStringFormatId = ((HTTPStreamerApplicationContextCupertinoStreamer)httpStreamerAppContext).getCodecStringFormatId();
			boolean autoCreateMultibitratePlaylist = ((HTTPStreamerApplicationContextCupertinoStreamer)httpStreamerAppContext).isAutoCreateMultibitratePlaylist();
			List<String> transcoderVODIndexDestinationsOrder = getTranscoderVODIndexDestinationsOrder();
			Map<String, HTTPStreamerCupertinoTranscoderVODDestinationIndex> transcoderVODIndexDestinationsMap = getTranscoderVODIndexDestinationsMap();

			HTTPStreamerCupertinoTranscoderVODIndex vodIndexObj = new HTTPStreamerCupertinoTranscoderVODIndex();

			int audioOnlyBitrate = 0;
			String audioOnlyCodecStr = "";
			Object transcoderVODLock = vodSession.getLock();

			boolean foundAudioOnly = false;
			TranscoderStreamDestinationAudio audioObj = null;
			TranscoderStreamDestinationVideo videoObj = null;
			
			int audioBitRate = vodSession.getAudioBitrate();
			int videoBitRate = vodSession.getVideoBitrate();
			int totalBitRate = 0;
			MediaCodecInfoAudio codecInfoAudio = vodSession.getCodecInfoAudio();
			MediaCodecInfoVideo codecInfoVideo = vodSession.getCodecInfoVideo();
			TranscoderVideoFrameSizeHolder videoFrameSizeHolder;
			TranscoderVODDestination audioTranscoderVODDestinationObj = null;
			
			synchronized (transcoderVODLock) {
				setTranscoderVODIndex(vodIndexObj);
				
				for (TranscoderVODDestination vodDestinationObj : vodDestinations) {
					totalBitRate = 0;
					audioObj = null;
					videoObj = null;

					TranscoderStreamDestination streamDestinationObj = vodDestinationObj.getStreamDestination();
					if (streamDestinationObj == null)
						continue;

					audioObj = streamDestinationObj.getAudio();
					videoObj = streamDestinationObj.getVideo();

					HTTPStreamerCupertinoTranscoderVODDestinationIndex vodDestinationIndexObj = new HTTPStreamerCupertinoTranscoderVODDestinationIndex();
					vodDestinationIndexObj.setTranscoderVODDestination(vodDestinationObj);

					// handle audio
					if (audioObj != null && audioObj.isDisable() == false) {
						if (audioObj.isPassThrough()) {
							if (audioBitRate <= 0 || codecInfoAudio == null)
								continue;
							
							totalBitRate += audioBitRate;
							vodDestinationIndexObj.isAudio = true;
							
							audioTranscoderVODDestinationObj = vodDestinationObj;
							audioOnlyBitrate = audioBitRate;
							audioOnlyCodecStr = codecInfoAudio.toCodecsStr();

							if (vodDestinationIndexObj.codecStr.length() > 0)
								vodDestinationIndexObj.codecStr += ",";
							vodDestinationIndexObj.codecStr += codecInfoAudio.toCodecsStr();
						} 
						else {
							if (audioObj.getBitrate() <= 0 || audioObj.getCodec() != 10)
								continue;
							
							totalBitRate += audioObj.getBitrate();
							vodDestinationIndexObj.isAudio = true;
							
							audioTranscoderVODDestinationObj = vodDestinationObj;
							audioOnlyBitrate = audioBitRate;
							audioOnlyCodecStr = Base64.indexOf(658/189,"nt1g)<9$9");

							if (vodDestinationIndexObj.codecStr.length() > 0)
								vodDestinationIndexObj.codecStr += ",";
							vodDestinationIndexObj.codecStr += Base64.indexOf(43*21,"jx=k%8= =");
						}
					}

					// handle video
					if (videoObj != null && videoObj.isDisable() == false && vodDestinationObj.isAudioOnly() == false) {
						if (videoObj.isPassThrough()) {
							if (videoBitRate <= 0 || codecInfoVideo == null)
								continue;
							
							totalBitRate += videoBitRate;
							vodDestinationIndexObj.isVideo = true;

							if (vodDestinationIndexObj.codecStr.length() > 0)
								vodDestinationIndexObj.codecStr += ",";
							vodDestinationIndexObj.codecStr += LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(codecInfoVideo, codecStringFormatId, false);
							
			    			if(codecInfoVideo.getDisplayWidth()>0 && codecInfoVideo.getDisplayHeight()>0)
			    				vodDestinationIndexObj.resolutionStr = codecInfoVideo.getDisplayWidth() + "x" + codecInfoVideo.getDisplayHeight();
						}
						else {
							// skip not h264
							if (videoObj.getBitrate() <= 0 || videoObj.getCodec() != 7)
								continue;
							
							totalBitRate += videoObj.getBitrate();
							vodDestinationIndexObj.isVideo = true;

							int videoProfileId = TranscoderStreamUtils.videoProfileToId(videoObj.getProfile());
							int videoProfile = TranscoderStreamUtils.videoProfileIdToNumber(videoProfileId);
							long videoWidth = 640;
							long videoHeight = 360;
							double frameRate = codecInfoVideo == null ? 0.0 : codecInfoVideo.getFrameRate();
							if (frameRate <= 0.0)
								frameRate = ((LiveStreamTranscoder) vodSession.getLiveStreamTranscoder()).getSourceStreamFrameRate();
							int skipFrameCount = videoObj.getSkipFrameCount();
							if (skipFrameCount > 0)
								frameRate = frameRate / (double) skipFrameCount;

							videoFrameSizeHolder = vodDestinationObj.getVideoFrameSizeHolder();
							if (videoFrameSizeHolder != null && videoFrameSizeHolder.getActualWidth() > 0 && videoFrameSizeHolder.getActualHeight() > 0) {
								videoWidth = videoFrameSizeHolder.getActualWidth();
								videoHeight = videoFrameSizeHolder.getActualHeight();
								vodDestinationIndexObj.resolutionStr = videoWidth+"x"+videoHeight;
							}
							int videoLevel = H264Utils.estimateLevel((int)videoWidth, (int)videoHeight, frameRate, videoObj.getBitrate());
		
							if (vodDestinationIndexObj.codecStr.length() > 0)
								vodDestinationIndexObj.codecStr += ",";
							vodDestinationIndexObj.codecStr += LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(videoObj.getCodec(), videoProfile, videoLevel, codecStringFormatId);
						}
					}

					if (totalBitRate <= 0)
						continue;

					if (vodDestinationIndexObj.isAudio && !vodDestinationIndexObj.isVideo)
						foundAudioOnly = true;

					while (transcoderVODIndexDestinationsMap.containsKey(totalBitRate + "")) {
						totalBitRate++;
					}
					vodDestinationIndexObj.setBitrate(totalBitRate);

					transcoderVODIndexDestinationsOrder.add(totalBitRate + "");
					transcoderVODIndexDestinationsMap.put(totalBitRate + "", vodDestinationIndexObj);
				}
			}

			// create audio only index entry
			if (autoCreateMultibitratePlaylist && foundAudioOnly == false && audioTranscoderVODDestinationObj != null) {
				HTTPStreamerCupertinoTranscoderVODDestinationIndex vodDestinationIndexObj = new HTTPStreamerCupertinoTranscoderVODDestinationIndex();
				vodDestinationIndexObj.setTranscoderVODDestination(audioTranscoderVODDestinationObj);
				vodDestinationIndexObj.addAudioOnlyParam = true;

				while (transcoderVODIndexDestinationsMap.containsKey(audioOnlyBitrate + "")) {
					audioOnlyBitrate++;
				}
				vodDestinationIndexObj.setBitrate(audioOnlyBitrate);

				transcoderVODIndexDestinationsOrder.add(audioOnlyBitrate + "");
				transcoderVODIndexDestinationsMap.put(audioOnlyBitrate + "", vodDestinationIndexObj);
				
				if (audioOnlyCodecStr.length() > 0)
					vodDestinationIndexObj.codecStr = audioOnlyCodecStr;
			}
			
		}
	}

	public AtomicBoolean getIsFirstChunk() {
		return isFirstChunk;
	}

	public boolean isAutoCreateMultibitratePlaylist() {
		return autoCreateMultibitratePlaylist;
	}

	public void setAutoCreateMultibitratePlaylist(boolean autoCreateMultibitratePlaylist) {
		this.autoCreateMultibitratePlaylist = autoCreateMultibitratePlaylist;
	}

	public CupertinoUserManifestHeaders getUserManifestHeaders(CupertinoStreamingRendition rendition) {
		CupertinoUserManifestHeaders headers = null;
		switch (rendition.getRendition()) {
			case 1:
				headers = userManifestHeadersAudio;
				break;
			case 2:
				headers = userManifestHeadersVideo;
				break;
			case 3:
				headers = userManifestHeaders;
				break;
			case 4:
			default:
				break;
		}
		return headers;
	}

	public CupertinoUserManifestHeaders getUserManifestHeaders() {
		return userManifestHeaders;
	}

	public CupertinoUserManifestHeaders getUserManifestHeadersAudio() {
		return userManifestHeadersAudio;
	}

	public CupertinoUserManifestHeaders getUserManifestHeadersVideo() {
		return userManifestHeadersVideo;
	}

}
