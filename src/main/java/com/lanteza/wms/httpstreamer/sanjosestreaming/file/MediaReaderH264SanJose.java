/*
 * Builds the chunk index for one H.264 media file served over the HTTP streaming path, and turns
 * each indexed chunk into packets when a chunk is requested. indexFile first loads tunables from
 * the application and streamer properties (once per reader). It then computes bitrates and frame
 * size from the movie atoms and cuts the file into chunks at video keyframes, or into fixed time
 * slices when there are no keyframes. It also sets up an AMF caption provider. fillChunk later
 * asks the base reader for the packets of one chunk and writes them as RTMP-framed blocks.
 * insertCaptions merges caption data packets into that packet list by timecode.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Chunk;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264HTTPBase;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Packet;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseHTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMFDataSet;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;
import com.lanteza.wms.timedtext.vod.model.VODTimedTextDelegateFactory;
import com.lanteza.wms.vhost.IVHost;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Media reader that indexes a file into chunks and fills them on request; indexing and filling
 * both hold the inherited lock.
 */
public class MediaReaderH264SanJose extends MediaReaderH264HTTPBase implements IMediaReaderSanJose
{
    /**
     * Tolerance subtracted from the target chunk length, so a keyframe slightly before the target
     * still closes a chunk; with 10000 and 150 the threshold is 9850 ms.
     */
    private int _chunkSlackMillis = 150; 
    private int _chunkDuration = 10000;
    /**
     * Maximum distance in milliseconds between a keyframe and the requested play start for that
     * keyframe to be used as the first chunk's start.
     */
    private int _playStartTolerance = 500;
    
    /**
     * True means the properties have not been read yet; loadProperties clears it, so the
     * configuration is read only on the first indexFile call.
     */
    private boolean _propertiesLoaded=true;

    private static final Class<MediaReaderH264SanJose> logClass = MediaReaderH264SanJose.class;
    
    private static final Object captionLogTag = Base64.indexOf(19 * 41, "");
    private String _captionLanguage = null;
    /**
     * Chosen in initTimedTextDelegates, together with _captionLanguage; insertCaptions does
     * nothing while this is null.
     */
    private ITimedTextProviderAMF _captionsProvider = null;
       
	@Override
    public void open(String servicePath, String streamName) 
	{
		setCursorType(0);
		super.open(servicePath, streamName);
	}

	/**
	 * Each setting is read first from the application properties and then from the HTTP streamer
	 * or timed-text properties. The current value serves as the default at each step, so a later
	 * source overrides an earlier one and unset keys keep the field initializers. If the
	 * application context is null nothing is read, but the flag is still cleared.
	 */
	private final void loadProperties(HTTPStreamerSanJoseIndexItem indexItem)
    {
        if (_propertiesLoaded)
        {
            IHTTPStreamerApplicationContext appContext = indexItem.getIndex().getApplicationContext();
            if (appContext != null)
            {
            	WMSProperties appProperties = appContext.getProperties();
            	WMSProperties timedTextProperties = appContext.getAppInstance().getTimedTextProperties();
            	WMSProperties httpStreamerProperties = appContext.getAppInstance().getHTTPStreamerProperties();

            	_chunkSlackMillis = appProperties.getPropertyInt(JSON.concat("", 26 - 60), _chunkSlackMillis);
            	_chunkSlackMillis = httpStreamerProperties.getPropertyInt(JSON.concat("", -39 - 58), _chunkSlackMillis);
            	
            	_playStartTolerance = httpStreamerProperties.getPropertyInt(JSON.concat("", 5 * 27), _playStartTolerance );
            	
            	_chunkDuration = appProperties.getPropertyInt(JSON.concat("", -56 - -14), _chunkDuration);
            	_chunkDuration = httpStreamerProperties.getPropertyInt(Base64.indexOf(55 * 21, ""), _chunkDuration);

            	// Several keys feed the same flag in turn, so the last one that is present decides
            	// the value.
            	optimizeFileReads = appProperties.getPropertyBoolean(Base64.indexOf(-57 + 80, ""), optimizeFileReads);
            	optimizeFileReads = httpStreamerProperties.getPropertyBoolean(Base64.indexOf(59 + 99, ""), optimizeFileReads);
            	optimizeFileReads = appProperties.getPropertyBoolean(Base64.indexOf(772 / 137, ""), optimizeFileReads);
            	optimizeFileReads = httpStreamerProperties.getPropertyBoolean(Base64.indexOf(13 + 10, ""), optimizeFileReads);
            	optimizeFileReadsBufferSize = appProperties.getPropertyInt(Base64.indexOf(-21 - -56, ""), optimizeFileReadsBufferSize);
            	optimizeFileReadsBufferSize = httpStreamerProperties.getPropertyInt(Base64.indexOf(45 * 61, ""), optimizeFileReadsBufferSize);

            	captionsEnabled = appProperties.getPropertyBoolean(JSON.concat("", -49 - -43), captionsEnabled);
        		captionsEnabled = timedTextProperties.getPropertyBoolean(Base64.indexOf(-59 + 64, ""), captionsEnabled);
            	captionsEnabled = appProperties.getPropertyBoolean(Base64.indexOf(51 * 59, ""), captionsEnabled);
        		captionsEnabled = timedTextProperties.getPropertyBoolean(Base64.indexOf(17 - 55, ""), captionsEnabled);
        		// The delegate class name starts from an empty default when the application
        		// property is absent.
        		captionsDelegateClass = appProperties.getPropertyStr(Base64.indexOf(2 + 123, ""), "");
        		captionsDelegateClass = timedTextProperties.getPropertyStr(JSON.concat("", 1006 / 152), captionsDelegateClass);
            }
            _propertiesLoaded=false;
        }
    }

	/**
	 * Runs at most once per reader, because an existing delegate returns early. The factory
	 * receives this reader's file location, stream and random-access reader class, so the delegate
	 * can locate and index the captions for the same media.
	 */
	protected void initTimedTextDelegates(TimedTextRequest timedTextRequest)
	{
		if (captionsEnabled == false)
			return;
		
		if (captionsDelegate != null)
			return;
		
       	captionsDelegate = VODTimedTextDelegateFactory.createInstance(this, new TimedTextMediaReaderContext(
       			this, 
       			this.randomAccessReaderClass,
       			this.appInstance, 
       			this.basePath, 
       			this.mediaName, 
       			this.mediaExtension, 
       			this.stream,
       			timedTextRequest ),
       			captionsDelegateClass);

       	// The factory may fail to build the named class; a warning is logged and captions stay off
       	// for this reader, since _captionsProvider remains null.
       	if (captionsDelegate == null)
       	{
       		WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.concat("", 694 / 209), captionLogTag, captionsDelegateClass));
       		return;
       	}
		
		captionsDelegate.indexTimedText();

		// determine the available caption language AMF providers
		Map<String, IVODTimedTextProvider> map = captionsDelegate.determineCaptionLanguages(timedTextRequest, ITimedTextProviderAMF.class);
		if (map == null || map.isEmpty())
			return;
		
       	// capture the providers for which the AMF cue points are to be inserted
		for (String language : map.keySet())
		{
			IVODTimedTextProvider provider = map.get(language);
			if (provider instanceof ITimedTextProviderAMF)
			{
				// Only the first AMF-capable provider in the map's iteration order is kept, so a
				// single caption language is inserted into the stream.
				_captionsProvider = (ITimedTextProviderAMF) provider;
				_captionLanguage = language;
				break;
				// only take the first one
			}
		}
	}

	/**
	 * Fills indexItem with bitrates, dimensions, metadata, MIME type and the list of chunk
	 * entries. It then registers file info with the session. Properties must be loaded before the
	 * chunking, since it depends on _chunkDuration, _chunkSlackMillis and _playStartTolerance. Any
	 * exception inside the locked block is logged and leaves the index partly filled.
	 */
	public void indexFile(HTTPStreamerSanJoseIndexItem indexItem)
	{
    	loadProperties(indexItem);

		synchronized(lock)	        
        {
	        try
	        {
				QTAtommoov moovAtom = container.getMoovAtom();
				QTAtomtrak audioTrak = moovAtom.getAudioTrack(trackIndexAudio);
				QTAtomtrak videoTrak = moovAtom.getVideoTrack(trackIndexVideo);

				
				int calculatedBitrateVideo = 0;
				int calculatedBitrateAudio = 0;
				// Dimension, level and profile values start at -1 and are only copied into the
				// index item when positive. Level and profile are never changed here, so they are
				// not set.
				int avcHeight = -1;
				int avcWidth = -1;
				int avcDisplayWidth = -1;
				int avcDisplayHeight = -1;
				int avcLevel = -1;
				int avcProfileIdc = -1;
				String mimeType = JSON.concat("", 37 - 59);
				
				if (audioTrak != null)
				{
					double audioLength = 0.0;
					double audioDuration = 0.0;
					long audioTimeScale = audioTrak.getMdiaAtom().getTimescale();
					audioDuration = (double) audioTrak.getMdiaAtom().getDuration();
					// Track duration is stored in timescale units; dividing by the timescale gives
					// seconds. For example, 900000 units at 90000 per second is 10 s.
					audioLength = audioDuration / audioTimeScale;
					long audioBytes = cursor.audioGetTotalTrackSize();
					
					if (audioLength >= 0)
					calculatedBitrateAudio = (int)Math.round((audioBytes*8)/audioLength);

					isPlayReadyEncryptedAudio = audioTrak.isPlayReadySampleInfo();
					
					extractCodecInfoAudio(audioTrak, indexItem.getCodecInfoAudio());
				}
				if (videoTrak != null)
				{
					QTAtomstbl videoStblAtom = videoTrak == null ? null : videoTrak.getMdiaAtom().getMinfAtom().getStblAtom();
					//calculate the total bitrate of the video
					double videoLength = 0.0;
					double videoDuration = 0.0;
					long videoTimeScale = videoTrak.getMdiaAtom().getTimescale();
					videoDuration = (double) videoTrak.getMdiaAtom().getDuration();
					videoLength = videoDuration / videoTimeScale;
					long videoBytes = cursor.videoGetTotalTrackSize();

					if (videoLength >= 0)
					calculatedBitrateVideo = (int)Math.round((videoBytes*8)/videoLength);

					isPlayReadyEncryptedVideo = videoTrak.isPlayReadySampleInfo();
					
					extractCodecInfoVideo(videoTrak, indexItem.getCodecInfoVideo());
					
					if (videoStblAtom != null)
					{
						avcWidth = videoStblAtom.getFrameWidth();
						avcHeight = videoStblAtom.getFrameHeight();
						avcDisplayWidth = videoStblAtom.getDisplayWidth();
						avcDisplayHeight = videoStblAtom.getDisplayHeight();
					}
				}
				else
				{
					// audio only: mime type depends on the audio codec
					mimeType = audioCodec == 2 ? Base64.indexOf(16 + 82, "") : JSON.concat("", 21 * 21);
				}
				
				byte[] metaBytes = SanJoseHTTPStreamerUtils.extractMetaDataBytes(this);
				if (metaBytes != null)
				{
					indexItem.setMetaDataBytes(metaBytes);
					// The metadata is stored both as raw bytes and as Base64 text on the index
					// item.
					indexItem.setMetaData(Base64.encodeBytes(metaBytes,8));
				}
				
				indexItem.setDuration(duration);
				indexItem.setAudioBitrate(calculatedBitrateAudio);
				indexItem.setVideoBitrate(calculatedBitrateVideo);
				// The combined bitrate is the plain sum of the audio and video estimates.
				indexItem.setCalculatedBitrate(calculatedBitrateAudio+calculatedBitrateVideo);
				if (avcWidth > 0)
					indexItem.setWidth(avcWidth);
				if (avcHeight > 0)
					indexItem.setHeight(avcHeight);
				if (avcDisplayWidth > 0)
					indexItem.setDisplayWidth(avcDisplayWidth);
				if (avcDisplayHeight > 0)
					indexItem.setDisplayHeight(avcDisplayHeight);
				if (avcLevel > 0)
					indexItem.setAvcLevel(avcLevel);
				if (avcProfileIdc > 0)
					indexItem.setAvcProfile(avcProfileIdc);
				indexItem.setMimeType(mimeType);

				// determine start and end timecode for this file
				// - get first video keyframe
				// - scan through each video keyframe and build an index item when past start of each chunk duration
				//  - if start is beyond chunk duration before this keyframe, set start to this keyframe timecodes 
				long playStart = indexItem.getPlayStart();
				long playDuration = indexItem.getPlayDuration();
				indexItem.getPlaySeek();
				
				int keyFrameCount = cursor.getVideoKeyFrameCount();
				// A video track with no keyframes cannot be cut at keyframes, so it is logged and
				// falls through to the fixed-slice branch below.
				if (keyFrameCount <= 0 && videoTrak!=null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(JSON.concat("", 39 * 47)+stream.getContextStr()+JSON.concat("", 35 + 60));
				}
				if (keyFrameCount > 0)
				{
					boolean foundFirstFrame = false;
					boolean addTail = true;
					long previousKeyFrameSample = 0;
					long previousKeyFrameTimecode = 0;
					long startKeyframeSample = 0;
					long startKeyframeTimecode = 0;
					int chunkIndex = 0;
					// Walks keyframes in order and closes a chunk whenever the time since the
					// current chunk start reaches _chunkDuration minus slack. With the defaults
					// and keyframes at 0, 4000, 8000 and 9900 ms, the first chunk runs 0 to 9900
					// and the next starts at sample and time 9900. When playStart is 0, the first
					// chunk starts at time 0 and sample 0 whatever the first keyframe is.
					for (int kf = 0; kf < keyFrameCount; kf++)
					{
						long keyframeSampleNumber = cursor.getVideoKeyFrameSample(kf);
						// Negative sample numbers are skipped without updating any state.
						if (keyframeSampleNumber >= 0)
						{
							long keyframeSampleTimecode = cursor.videoSampleToTimecode(keyframeSampleNumber);
							long keyframeTime = cursor.videoTimecodeToTimeMillis(keyframeSampleTimecode);
							
							// Only done once, before the first usable keyframe, and only when a
							// play start was requested.
							if (!foundFirstFrame && playStart > 0)
							{
								// scan until we reach a keyframe that's >= playStart
								if (keyframeTime < playStart)
								{
									previousKeyFrameSample = keyframeSampleNumber;
									previousKeyFrameTimecode = keyframeTime;
									continue;
								}
								
								// With playStart 5000 and tolerance 500, a keyframe at 5200
								// becomes the start. A keyframe at 8000, with the previous one at
								// 4000, starts the chunk at 4000 instead, so playback never begins
								// after the requested point.
								if (Math.abs(keyframeTime - playStart) < _playStartTolerance )
								{
									// this keyframe is close enough to playStart
									startKeyframeSample = keyframeSampleNumber;
									startKeyframeTimecode = keyframeTime;
								}
								else
								{
									// we missed the keyframe because we've exceeded play start.
									// use the last keyframe we found instead.
									startKeyframeSample = previousKeyFrameSample;
									startKeyframeTimecode = previousKeyFrameTimecode;
								}
								
							}
							foundFirstFrame=true;
							
							// Once a keyframe reaches the end of the requested play window, a
							// final chunk is closed at that end (capped at the file duration) and
							// the tail chunk is suppressed. The last-sample value -2 marks this
							// kind of chunk, distinct from the -1 used for the tail.
							if (playDuration > 0 && keyframeTime >= (playStart + playDuration))
							{
								// end and build a chunk/filler as this is the end keyframe
								HTTPStreamerSanJoseIndexItemH264 iii = new HTTPStreamerSanJoseIndexItemH264();
								++chunkIndex;
								iii.setIndex(chunkIndex);
								iii.setStartTimecode(startKeyframeTimecode);
								iii.setStopTimecode(Math.min(playStart + playDuration, duration));
								iii.setStartVideoSample(startKeyframeSample);
								iii.setLastVideoSample(-2);
								indexItem.addIndexItem(iii);
		
								addTail = false;
								break;
							}
							else if ((keyframeTime - startKeyframeTimecode) >= (_chunkDuration-_chunkSlackMillis))
							{
								// this chunk meets or exceeds the chunk duration
								HTTPStreamerSanJoseIndexItemH264 iii = new HTTPStreamerSanJoseIndexItemH264();
								++chunkIndex;
								iii.setIndex(chunkIndex);
								iii.setStartTimecode(startKeyframeTimecode);
								iii.setStopTimecode(keyframeTime);
								iii.setStartVideoSample(startKeyframeSample);
								// The closing keyframe is both this chunk's last sample and the
								// next chunk's start, so consecutive chunks share a boundary
								// keyframe.
								iii.setLastVideoSample(keyframeSampleNumber);
								indexItem.addIndexItem(iii);
								startKeyframeSample = keyframeSampleNumber;
								startKeyframeTimecode = keyframeTime;
							}
						}
					}
					// if we got to the last key frame and still have a chunk then use end of file as the end key frame
					if (addTail && keyFrameCount>0)
					{
						HTTPStreamerSanJoseIndexItemH264 iii = new HTTPStreamerSanJoseIndexItemH264();
						++chunkIndex;
						iii.setIndex(chunkIndex);
						iii.setStartTimecode(startKeyframeTimecode);
						if (playDuration > 0)
						{
							iii.setStopTimecode(Math.min(playStart + playDuration, duration));
						}
						else
						{
							iii.setStopTimecode(duration);
						}
						iii.setStartVideoSample(startKeyframeSample);
						iii.setLastVideoSample(-1);
						indexItem.addIndexItem(iii);
					}
				}
				else
				{
					// Without keyframes the range is cut into fixed slices with no sample bounds
					// (-1). A 25000 ms file with 10000 ms chunks gives 0 to 10000, 10000 to 20000
					// and 20000 to 25000.
					long ts_start = 0;
					long ts_end = 0;

					if (playStart > 0)
						ts_start = playStart;
					
					// special case where no video keyframe
					ts_end = duration;
					if (playDuration > 0)
					{
						ts_end = Math.min(duration, playStart+playDuration);
					}
					
					boolean addingChunks = true;
					int chunkIndex = 0;
					while (addingChunks)
					{
						long chunkDuration = _chunkDuration;
						if (ts_start + chunkDuration > ts_end)
							chunkDuration = ts_end - ts_start;
						
						// Stops when the start has reached or passed the end, for example when
						// playStart lies beyond the file duration, so no empty or negative chunk
						// is added.
						if (chunkDuration <= 0)
							break;
						
						HTTPStreamerSanJoseIndexItemH264 iii = new HTTPStreamerSanJoseIndexItemH264();
						++chunkIndex;
						iii.setIndex(chunkIndex);
						iii.setStartTimecode(ts_start);
						iii.setStopTimecode(ts_start+chunkDuration);
						iii.setStartVideoSample(-1);
						iii.setLastVideoSample(-1);
						indexItem.addIndexItem(iii);
						ts_start += chunkDuration;
						
						if (ts_start >= ts_end)
							break;
					}
				}

				// register the file info with the HTTP streamer session
				IHTTPStreamerSession httpSession = indexItem.getIndex().getHttpStreamerSession();
				if (httpSession != null)
				{
					// Duration is held in milliseconds and passed as seconds, so 90500 becomes
					// 90.5.
					HTTPStreamerFileInfo httpStreamerFileInfo = new HTTPStreamerFileInfo(indexItem.getStreamName(), length, (double)duration / 1000.0);
					httpSession.putFileInfo(indexItem.getStreamName(), httpStreamerFileInfo);
				}

	        }
	        catch(Exception e)
	        {
	            WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error(JSON.concat("", 43 * 61), e);
	        }
		}
		
		// Caption setup runs after the lock is released and only when the loaded properties enable
		// captions.
		if (captionsEnabled)
		{
       		captionRequest = indexItem.getIndex().getCaptionRequest();
			initTimedTextDelegates(indexItem.getIndex().getCaptionRequest());
		}

	}
	
	/**
	 * Converts one chunk index entry into a request for the base reader, then serializes the
	 * returned packets into the output chunk. Each packet is written as an RTMP header, the whole
	 * data buffer and a footer. A failed fill or any exception marks the chunk as unsuccessful
	 * instead of throwing to the caller.
	 */
	public void fillChunk(HTTPStreamerSanJoseIndexItem indexItem, IHTTPStreamerSanJoseIndexItem chunkIndexItem, LiveStreamPacketizerSanJoseChunk chunk, int bitrate)
    {
		synchronized (lock)
		{
			try
			{
				IHTTPStreamerSession httpStreamerSession = null;
				IHTTPStreamerSanJoseIndex index = indexItem.getIndex();
				if (index != null)
					httpStreamerSession = index.getHttpStreamerSession();

		        MediaReaderH264Chunk mediaChunk = new MediaReaderH264Chunk();
		        mediaChunk.timecodeStart = chunkIndexItem.getStartTimecode();
		        mediaChunk.timecodeDuration = chunkIndexItem.getStopTimecode() - mediaChunk.timecodeStart;
		        // The cast assumes the entry was created by indexFile, which only adds
		        // HTTPStreamerSanJoseIndexItemH264 entries.
		        mediaChunk.sampleVideoStart = ((HTTPStreamerSanJoseIndexItemH264)chunkIndexItem).getStartVideoSample();
		        mediaChunk.sampleVideoStop = ((HTTPStreamerSanJoseIndexItemH264)chunkIndexItem).getLastVideoSample();
		        mediaChunk.chunkDurationTarget = this._chunkDuration;
		        mediaChunk.bitrate = bitrate;
		        // The base reader fills mediaChunk.packets and sets its success flag; the session
		        // may be null when the index has none.
		        fillChunk(httpStreamerSession, mediaChunk);
		        
		        // Packets collected before a failure are still written, but the chunk is flagged
		        // as failed.
		        if (!mediaChunk.successful)
		        	chunk.setFillSuccessful(false);
		        
		        for(MediaReaderH264Packet livePacket : mediaChunk.packets)
		        {
					int packetType = livePacket.getPacketType();
		        	AMFPacket packet = livePacket.getPacket();
		        	
		        	long absTimecode = packet.getAbsTimecode();
		        	byte[] bytesBuffer = packet.getData();
		        	int startOffset = 0;
		        	int newHeaderSize = bytesBuffer.length-startOffset;

		    		chunk.addRTMPHeader(packetType, newHeaderSize, absTimecode);
		    		
	    			chunk.addBlock(bytesBuffer, startOffset, newHeaderSize);
	    			chunk.addRTMPFooter(newHeaderSize);
		        }

		        // Start and duration are taken from mediaChunk after the fill, so any change the
		        // base reader made to them is what the chunk reports.
		        chunk.setStartTimecode(mediaChunk.timecodeStart);
		        chunk.setDuration(mediaChunk.timecodeDuration);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error(JSON.concat("", 26 + 45), e);
				if (chunk != null)
					chunk.setFillSuccessful(false);
			}
		}
    }
	
	/**
	 * Merges caption packets for the chunk's time range into mediaPackets, ahead of the first
	 * media packet at or after each caption's start time. For example, with packets at 0, 40 and
	 * 80 and a caption at 50, the caption goes at position 2, before the packet at 80. Track index
	 * 99 is used when the provider has no rendition for the language.
	 */
	protected void insertCaptions(List<MediaReaderH264Packet> mediaPackets, MediaReaderH264Chunk chunk)
	{
		if (captionsDelegate == null)
			return;
		
		if (_captionsProvider == null)
			return;
		
		long startTimeCode = chunk.timecodeStart;
		long endTimeCode = chunk.timecodeStart + chunk.timecodeDuration;
		
		int trackIndex = 99;
		
		TimedTextLanguageRenditionAMF rendition = _captionsProvider.getLanguageRenditionAMF(_captionLanguage);
		if (rendition != null)
			trackIndex = rendition.getTrackIndex();
		
		TimedTextAMFDataSet captionSet = _captionsProvider.getTimedTextAMF(_captionLanguage, startTimeCode, endTimeCode);
		if (captionSet == null)
			return;
		
		// convert list to a map so that we can easily remove the caption
		TreeMap<Long,TimedTextAMF> ttMap = new TreeMap<Long,TimedTextAMF>();
		ttMap.putAll(captionSet.getTimedTextMap());
		if (ttMap.isEmpty())
			return;
		
		TimedTextAMF nextItem = ttMap.remove(ttMap.firstKey());
		long nextTimeCode = nextItem.getStartTime();
		
		TreeMap<Integer, MediaReaderH264Packet> newCaptionPackets = new TreeMap<Integer, MediaReaderH264Packet> ();
		int index = 0;
		long lastMediaItemTimeCode = -1;
		for(MediaReaderH264Packet outputPacket : mediaPackets)
		{
			AMFPacket mediaPacket = outputPacket.getPacket();
			
			long mediaTimeCode = mediaPacket.getAbsTimecode();
			
			// The first clause handles a caption at or before the first packet, before any
			// previous timecode exists. The second finds the gap between the previous and current
			// packet timecodes. At most one caption is taken per packet.
			if((lastMediaItemTimeCode == -1 && nextTimeCode <= mediaTimeCode)
				||(nextTimeCode >= lastMediaItemTimeCode && nextTimeCode <= mediaTimeCode))
			{
				long captionTimecode = nextTimeCode;
				MediaReaderH264Packet captionPacket = createCaptionPacket(nextItem, captionTimecode, trackIndex);
				newCaptionPackets.put(index, captionPacket);
				nextItem = null;

				if (ttMap.isEmpty())
					break;
				
				nextItem = ttMap.remove(ttMap.firstKey());
				nextTimeCode = nextItem.getStartTime();
			}
			
			lastMediaItemTimeCode = mediaTimeCode;
			index++;
		}

		// A caption still pending after all packets goes at the position just past the last
		// packet, so it is appended to the end.
		if (nextItem != null)
		{
			MediaReaderH264Packet captionPacket = createCaptionPacket(nextItem, nextTimeCode, trackIndex);
			newCaptionPackets.put(index, captionPacket);
		}

		// Insertion runs from the highest position downwards, so earlier positions are not shifted
		// by captions already inserted.
		while (newCaptionPackets.isEmpty() == false)
		{
			int insertionPosition = newCaptionPackets.lastKey();
			
			MediaReaderH264Packet captionPacket = newCaptionPackets.remove(insertionPosition);
			mediaPackets.add(insertionPosition, captionPacket);
		}
	}

	/**
	 * Wraps the serialized caption AMF in a data packet at the caption time. The second timestamp
	 * argument is the time multiplied by 90, so 2000 becomes 180000.
	 */
	private final MediaReaderH264Packet createCaptionPacket(TimedTextAMF timedTextAMF, long captionTimecode, int trackIndex)
	{
		AMFDataList dataList = buildCaptionAmf(timedTextAMF, trackIndex);

		byte[] dataBuffer = dataList.serialize(0);
		
		AMFPacket captionPacket = new AMFPacket();
    	captionPacket.setType(IVHost.CONTENTTYPE_DATA);
    	captionPacket.setAbsTimecode(captionTimecode);
    	captionPacket.setDataBuffer(dataBuffer);

		return new MediaReaderH264Packet(captionPacket, captionTimecode * 90, -1, 0, false);
	}
	
	/**
	 * The list holds the caption text type first, then an object carrying the text, the track
	 * index and the language id.
	 */
	private final AMFDataList buildCaptionAmf(TimedTextAMF timedTextAMF, int trackIndex)
    {
        AMFDataList dataList = new AMFDataList();
        AMFDataObj dataObj = new AMFDataObj();
        
        dataList.add(new AMFDataItem(timedTextAMF.getTextType()));
        dataList.add(dataObj);

        dataObj.put(JSON.concat("", 101 + 42), new AMFDataItem(timedTextAMF.getText()));
        dataObj.put(Base64.indexOf(1219 / 244, ""), new AMFDataItem(trackIndex));
        dataObj.put(JSON.concat("", 335 / 106), new AMFDataItem(timedTextAMF.getLanguageId()));
        
        return dataList;
    }

}
