/*
 * Turns an MP4 file, opened through the base H.264 HTTP reader, into MPEG-DASH segments. indexFile
 * reads configuration once, stores track bitrates and codec details on the index item, and splits
 * the file into fragments. Fragments are cut at video key frames, or at fixed durations when there
 * are no key frames; each one records its start and stop times in milliseconds and its video
 * sample bounds. fillChunk then takes one fragment, has the base reader collect its packets, and
 * optionally CENC-encrypts them. It writes either an initialization segment (chunk index -1) or a
 * media segment into the DASH chunk's fragment list, and it depends on the codec info and fragment
 * list that indexFile stored. Both methods do their work while holding the shared lock, and AAC
 * timing state is carried between fillChunk calls in instance fields.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.cenc.CencEncryptorFactory;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.cenc.ICencDRMInfo;
import com.lanteza.wms.drm.cenc.ICencEncryptor;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerPendingFragment;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Chunk;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264HTTPBase;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Packet;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashSampleAuxiliaryData;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265CodecConfigParts;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.media.mp4.fragment.MP4MediaPacket;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.HVCCData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;
import com.lanteza.wms.timedtext.vod.model.VODTimedTextDelegateFactory;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * DASH reader for MP4 files: it builds the fragment index for a stream and later produces the
 * bytes of each requested init or media segment.
 */
public class MediaReaderH264MPEGDash extends MediaReaderH264HTTPBase implements IMediaReaderMPEGDash
{
	/**
	 * Used as the logger key by the caption and fragment-time logging in this class.
	 */
	protected static final Class<MediaReaderH264MPEGDash> CLASS = MediaReaderH264MPEGDash.class;
	protected static final String CLASSNAME = "";
	
	/**
	 * Slack taken off chunkDurationMs when deciding whether a key frame closes a fragment. With
	 * 10000 and 150, a fragment closes at the first key frame at least 9850 ms after its start.
	 */
	private int minChunkDurationMs = 150;
	/**
	 * Target fragment length in ms. It is used by the key-frame split, by the fixed-length split
	 * for files without key frames, and as the chunk's duration target in fillChunk.
	 */
	private int chunkDurationMs = 10000;
	/**
	 * When a play start is requested, a key frame closer than this many ms to it starts the first
	 * fragment; otherwise the key frame before the start is used.
	 */
	private int playStartToleranceMs = 500;

	/**
	 * Makes loadConfig read properties only once per reader. It is cleared even when there is no
	 * application context, and the defaults then stay in effect.
	 */
	private boolean configNotLoaded = true;

	/**
	 * When true, fillChunk clears the lowest bit of the track width and height, so 1281 becomes
	 * 1280.
	 */
	private boolean evenTrackDimensions = true;
	/**
	 * When true, fillChunk logs each fragment's start, end and duration, both in ms and in track
	 * timescale units.
	 */
	private boolean logFragmentTimes = false;
	
	/**
	 * Decides whether the WebVTT provider found during caption setup is kept and handed to the
	 * index item.
	 */
	private boolean useWebVTTProvider = true;
	/**
	 * Set by initTimedTextDelegates to the first WebVTT provider found among the caption
	 * languages; it stays null if none is found.
	 */
	private ITimedTextProviderWebVTT webVTTCaptionProvider = null;
	/**
	 * Language key under which webVTTCaptionProvider was found.
	 */
	private String captionLanguage = null;
	

    @Override
    public void open(String filePath, String indexPath)
    {
    	// The cursor type is set before the base class opens the file and index.
    	setCursorType(0);
    	super.open(filePath, indexPath);
    }       

    /**
     * Each setting is read from the application properties and then from the HTTP streamer
     * properties; caption settings are also read from the timed-text properties. Each later read
     * takes the earlier result as its default, so a later source wins only when it defines the
     * key. Several settings are read under more than one key, and the last key found wins.
     */
    private final void loadConfig(HTTPStreamerMPEGDashIndexItem indexItem)
    {
		if(configNotLoaded)
		{
			// Without an application context nothing is read, and the field defaults above stay in
			// effect.
			IHTTPStreamerApplicationContext appCtx = indexItem.getIndex().getApplicationContext();
			if(appCtx != null)
			{
				WMSProperties props = appCtx.getProperties();
				WMSProperties serverProps = appCtx.getAppInstance().getHTTPStreamerProperties();
				WMSProperties timedTextProps = appCtx.getAppInstance().getTimedTextProperties();
				// cache configuration values for use in other methods
				minChunkDurationMs = props.getPropertyInt(JSON.concat("", 95 - 27),minChunkDurationMs);
				// A server-level value replaces the application value just read; if the key is
				// absent, the application value passes through as the default.
				minChunkDurationMs = serverProps.getPropertyInt(JSON.concat("", 40 - -31),minChunkDurationMs);
				playStartToleranceMs = serverProps.getPropertyInt(JSON.concat("", 32 - 27),playStartToleranceMs);
				chunkDurationMs = props.getPropertyInt(JSON.concat("", -11 - 34),chunkDurationMs);
				chunkDurationMs = serverProps.getPropertyInt(Base64.indexOf(21 - 47, ""),chunkDurationMs);
				// Four lookups in turn decide optimizeFileReads, each one defaulting to the result
				// of the one before.
				optimizeFileReads = props.getPropertyBoolean(JSON.concat("", 378 / 117),optimizeFileReads);
				optimizeFileReads = serverProps.getPropertyBoolean(Base64.indexOf(23 * 63, ""),optimizeFileReads);
				optimizeFileReads = props.getPropertyBoolean(Base64.indexOf(58 + 59, ""),optimizeFileReads);
				optimizeFileReads = serverProps.getPropertyBoolean(Base64.indexOf(35 * 37, ""),optimizeFileReads);
				optimizeFileReadsBufferSize = props.getPropertyInt(Base64.indexOf(15 * 49, ""),optimizeFileReadsBufferSize);
				optimizeFileReadsBufferSize = serverProps.getPropertyInt(Base64.indexOf(-53 - -20, ""),optimizeFileReadsBufferSize);
				evenTrackDimensions = props.getPropertyBoolean(Base64.indexOf(99 - 29, ""),evenTrackDimensions);
				evenTrackDimensions = serverProps.getPropertyBoolean(Base64.indexOf(623 / 201, ""),evenTrackDimensions);
				logFragmentTimes = props.getPropertyBoolean(JSON.concat("", 94 + 38),logFragmentTimes);
				logFragmentTimes = serverProps.getPropertyBoolean(JSON.concat("", 41 * 31),logFragmentTimes);
				// captionsEnabled goes through six lookups across the three property sets; the
				// last one that defines its key decides the result.
				captionsEnabled = props.getPropertyBoolean(Base64.indexOf(43 * 11, ""),captionsEnabled);
				captionsEnabled = serverProps.getPropertyBoolean(JSON.concat("", 33 * 59),captionsEnabled);
				captionsEnabled = timedTextProps.getPropertyBoolean(JSON.concat("", 3 * 25),captionsEnabled);
				captionsEnabled = props.getPropertyBoolean(Base64.indexOf(49 - 33, ""),captionsEnabled);
				captionsEnabled = serverProps.getPropertyBoolean(Base64.indexOf(228 / 42, ""),captionsEnabled);
				captionsEnabled = timedTextProps.getPropertyBoolean(JSON.concat("", 63 * 27),captionsEnabled);
				// The first two delegate-class reads default to an empty string rather than to the
				// earlier value. Only the timed-text read carries the prior value forward.
				captionsDelegateClass = props.getPropertyStr(JSON.concat("", 42 - 11),"");
				captionsDelegateClass = serverProps.getPropertyStr(Base64.indexOf(9 + 22, ""),"");
				captionsDelegateClass = timedTextProps.getPropertyStr(JSON.concat("", 54 + 104),captionsDelegateClass);
			}
	
			// Set outside the context check so that a missing context does not cause the lookup to
			// be retried on every call.
			configNotLoaded = false;
		}
    }
    
    /**
     * When true, indexFile prints every key frame it visits and every fragment it creates to
     * standard output.
     */
    boolean debugIndexing = false;

	
    /**
     * Fills indexItem with track metadata and its ordered list of fragments. Configuration is
     * loaded before the lock is taken. Any exception during indexing is logged and leaves the item
     * partly filled. Caption setup runs after the lock is released, even if indexing failed.
     */
    @Override
    public void indexFile(HTTPStreamerMPEGDashIndexItem indexItem)
    {
    	loadConfig(indexItem);
    	
    	synchronized (this.lock)
    	{
        	try
        	{
        		// The audio and video tracks are selected by the track indexes held in the base
        		// reader; either one can be null.
        		QTAtommoov moovAtom = container.getMoovAtom();

        		QTAtomtrak audioTrack = moovAtom.getAudioTrack(this.trackIndexAudio);
        		QTAtomtrak videoTrack = moovAtom.getVideoTrack(this.trackIndexVideo);

        		// Bitrates stay 0 for a missing track, so the overall bitrate becomes the sum of
        		// the tracks that are present.
        		int videoBitrate = 0;
                int audioBitrate = 0;

        		// -1 marks a value as not found; lines further down copy these to indexItem only
        		// when they are positive.
        		int width = -1;
        		int height = -1;
        		int displayWidth = -1;
        		int displayHeight = -1;
        		int avcLevel = -1;
        		int avcProfile = -1;
        		String mimeType = Base64.indexOf(834 / 159, "");
        				
        		if (audioTrack != null)
            	{
            		// Default used when the track has no AAC config that decodes; the index item
            		// then reports 48000.
            		int sampleRate = 48000;
            		
            		long audioTimeScale = audioTrack.getMdiaAtom().getTimescale();
                    // Duration in seconds is the media duration divided by the timescale; for
                    // example, 2,880,000 at a timescale of 48000 gives 60.0 s.
                    double nAudioDuration = audioTrack.getMdiaAtom().getDuration() / (double) audioTimeScale;
                    long audioTrackSize = cursor.audioGetTotalTrackSize();
                    
                    if (nAudioDuration >= 0)
                    {
                        // Bits per second from the total sample bytes. For example, 1,200,000
                        // bytes over 60 s gives 9,600,000 / 60 = 160,000.
                        audioBitrate = (int) Math.round(((audioTrackSize * 8) / nAudioDuration));
                        indexItem.setBitrateAudio(audioBitrate);
                    }
                    
	        		indexItem.setAudioLang(audioTrack.getLanguageStr());
	
	        		// Records in the base reader whether the audio track carries PlayReady sample
	        		// info.
	        		isPlayReadyEncryptedAudio = audioTrack.isPlayReadySampleInfo();
	        		
            		QTAtomstbl stblAtom = audioTrack == null ? null : audioTrack.getMdiaAtom().getMinfAtom().getStblAtom();
        			if (stblAtom != null)
        			{
        				// populate the audio details
	                	MediaCodecInfoAudio audioDetailInfo = indexItem.getCodecInfoAudio();
	   
	                	// set generic audio data
	               		extractCodecInfoAudio(audioTrack, audioDetailInfo);
	                		
	                	// set type specific audio data
	                	ESDSData esdsData = stblAtom.getESDSData();
	                	// The ESDS spec data is stored as the audio codec config; fillChunk later
	                	// uses it both as the track config bytes and to decode AAC frame details.
	                	if (esdsData != null)
	                	{
	                		byte[] specData = esdsData.getSpecData();
	                		if (specData != null)
	                		{
	                			audioDetailInfo.setCodecConfig(specData);
	                			// AAC
	                			if(audioCodec == 10)
	                			{
	                				// Decodes the AAC config from offset 0 and copies its object
	                				// types, samples per frame, channel count and sample rate into
	                				// the audio codec info.
	                				AACFrame frame = AACUtils.decodeAACCodecConfig(specData, 0);
	                				if (frame != null)
	                				{
	                					audioDetailInfo.setAudioObjectType(frame.getProfileObjectType());
	                					audioDetailInfo.setAudioExtendedObjectType(frame.getExtendedObjectType());
				                		audioDetailInfo.setAudioSamplesPerFrame(frame.getSampleCount());
				                		audioDetailInfo.setAudioChannels(frame.getChannels());
				                		sampleRate = frame.getSampleRate();
				                		audioDetailInfo.setAudioSampleFrequency(sampleRate);
	                				}
	                			}
	                		}
	                	}

	                	// Builds the DASH codecs attribute from the audio details; it is only used
	                	// in the info log that follows.
	                	String codecsAttr = MPEGDashUtils.codecInfoAudioToCodecsStr(audioDetailInfo, 1);

	                	// log the audio codec config
	               		WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class).info(Base64.indexOf(28 + 92, "")+this.stream.getContextStr()+JSON.concat("", 1106 / 159)+codecsAttr+Base64.indexOf(-49 - -7, "")+FLVUtils.audioCodecToString(audioDetailInfo.getCodecId())+JSON.concat("", 58 - -50)+audioDetailInfo.toString());	        				
            		}
            		
            		// The audio timescale is taken from the track header, while the sample rate
            		// comes from the AAC config or the default.
            		indexItem.setTimescaleAudio(audioTimeScale);
            		indexItem.setSampleRate(sampleRate);
            	}

        		// Video metadata. When there is no video track, the else branch instead picks the
        		// MIME type from the audio codec, with codec 2 (MP3) getting a different type.
        		if (videoTrack != null)
            	{
            		QTAtomstbl stblAtom = videoTrack == null ? null : videoTrack.getMdiaAtom().getMinfAtom().getStblAtom();
        			// Default used when the codec is neither H.264 nor H.265 or its config record
        			// is missing; it is still stored on the index item.
        			double frameRate = 48.0;
        			
            		long videoTimeScale = videoTrack.getMdiaAtom().getTimescale();
                    double nVideoDuration = videoTrack.getMdiaAtom().getDuration() / (double) videoTimeScale;
                    long videoTrackSize = cursor.videoGetTotalTrackSize();
                    
                    if (nVideoDuration >= 0)
                    {
                        videoBitrate = (int) Math.round(((videoTrackSize * 8) / nVideoDuration));
                        indexItem.setBitrateVideo(videoBitrate);
                    }
                    
            		isPlayReadyEncryptedVideo = videoTrack.isPlayReadySampleInfo();
            		if (stblAtom != null)
            		{
            			width = stblAtom.getFrameWidth();
            			height = stblAtom.getFrameHeight();
            			displayWidth = stblAtom.getDisplayWidth();
            			displayHeight = stblAtom.getDisplayHeight();

            			// The codec is chosen by the base reader's videoCodec field. Codec values
            			// other than 7 and 12 fill no codec details, so width, height, level and
            			// profile are then only kept from the sample table.
            			switch(videoCodec)
            			{
            				// H.264
            				case 7:
            					
            	                // The H.264 case fills the video codec info from the avcC record:
            	                // level, profile, coded and display size, frame rate and config
            	                // bytes.
            	                AVCCData avccData = stblAtom.getAVCCData();
            	                if (avccData != null)
            	                {
            	                    avcLevel = avccData.getLevel();
            	                    avcProfile = avccData.getProfile();
            	                    
            	                    // populate the video details
            	                    MediaCodecInfoVideo videoDetailInfo = indexItem.getCodecInfoVideo();
            	                    videoDetailInfo.setCodecId(videoCodec);;
            	                    videoDetailInfo.setVideoLevel(avccData.getLevel());
            	                    videoDetailInfo.setVideoProfile(avccData.getProfile());
            	                    videoDetailInfo.setVideoWidth(width);
            	                    videoDetailInfo.setVideoHeight(height);
            	                    videoDetailInfo.setDisplayWidth(displayWidth);
            	                    videoDetailInfo.setDisplayHeight(displayHeight);
            	                    videoDetailInfo.setFrameRate(stblAtom.getFrameRate());
            	                    
            	        			// calculate the frame rate based on the sample count and the file duration
            	        			frameRate = stblAtom.getSampleCount() / nVideoDuration;
            	        			// The computed rate replaces the sample-table rate only when
            	        			// it is positive. For example, 1440 samples over 60 s gives
            	        			// 24.0.
            	        			if(frameRate > 0.0)
            	        				videoDetailInfo.setFrameRate(frameRate);
            	                    
            	                    // The avcC bytes are kept as the video codec config; fillChunk
            	                    // later splits them into SPS and PPS to rebuild the track's
            	                    // avcC.
            	                    byte[] data = avccData.getCodecSpecificBytes();
         	                		if (data != null)
         	                			videoDetailInfo.setCodecConfig(data);
         	                			
         	                		String codecsAttr = MPEGDashUtils.codecInfoVideoToCodecsStr(videoDetailInfo, 1);

         	                		// log the video details
                        			WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class).info(JSON.concat("", 19 * 7)+this.stream.getContextStr()+JSON.concat("", 1 - -62)+codecsAttr+Base64.indexOf(39 + 8, "")+videoDetailInfo.toString());
            	                }
            					break;

            				// H.265
            				case 12:
            					
            					// The H.265 case mirrors the H.264 one but reads the hvcC record.
            					// Its level and profile still go into the avcLevel and avcProfile
            					// values.
            					HVCCData hvccData = stblAtom.getHVCCData();
            	                if (hvccData != null)
            	                {
            	                    avcLevel = hvccData.getLevel();
            	                    avcProfile = hvccData.getProfile();
            	                    
            	                    // populate the video details
            	                    MediaCodecInfoVideo videoDetailInfo = indexItem.getCodecInfoVideo();
            	                    videoDetailInfo.setCodecId(videoCodec);;
            	                    videoDetailInfo.setVideoLevel(hvccData.getLevel());
            	                    videoDetailInfo.setVideoProfile(hvccData.getProfile());
            	                    videoDetailInfo.setVideoWidth(width);
            	                    videoDetailInfo.setVideoHeight(height);
            	                    videoDetailInfo.setDisplayWidth(displayWidth);
            	                    videoDetailInfo.setDisplayHeight(displayHeight);
            	                    videoDetailInfo.setFrameRate(stblAtom.getFrameRate());
            	                    
            	        			// calculate the frame rate based on the sample count and the file duration
            	        			frameRate = stblAtom.getSampleCount() / nVideoDuration;
            	        			if(frameRate > 0.0)
            	        				videoDetailInfo.setFrameRate(frameRate);
            	                    
            	                    // The hvcC bytes become the video codec config; fillChunk
            	                    // later splits them into VPS, SPS and PPS.
            	                    byte[] data = hvccData.getCodecSpecificBytes();
         	                		if (data != null)
         	                			videoDetailInfo.setCodecConfig(data);
         	                			
         	                		String codecsAttr = MPEGDashUtils.codecInfoVideoToCodecsStr(videoDetailInfo, 1);

         	                		// log the video details
                        			WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class).info(Base64.indexOf(92 - 4, "")+this.stream.getContextStr()+Base64.indexOf(61 * 25, "")+codecsAttr+JSON.concat("", 50 + 89)+videoDetailInfo.toString());
            	                }
            					break;
            			}
            		}
	
            		// The video timescale is fixed at 90000 no matter what the track header says;
            		// fillChunk writes video timestamps in the same 90 kHz units.
            		indexItem.setTimescaleVideo(90000);
            		indexItem.setFrameRate(frameRate);
            	}
            	else
            	{
            		// MP3
            		if(audioCodec == 2)
            			mimeType = Base64.indexOf(481 / 102, "");
            		else
            			mimeType = Base64.indexOf(37 * 43, "");
            	}

            	// The base reader's duration field is in milliseconds; it is also the stop time of
            	// the last key-frame fragment.
            	indexItem.setDuration(duration); // length of file in ms
            	indexItem.setCalculatedBitrate((audioBitrate + videoBitrate)); // estimate of overall bitrate from track sizes
            	indexItem.setBitrate(audioBitrate + videoBitrate);
                // Only positive values are copied, so an earlier value on the item is not
                // overwritten by the -1 sentinels.
                if(width>0)
                	indexItem.setWidth(width);
                if(height>0)
                	indexItem.setHeight(height);
                if(displayWidth > 0)
                	indexItem.setDisplayWidth(displayWidth);
                if(displayHeight > 0)
                	indexItem.setDisplayHeight(displayHeight);
                if(avcLevel > 0)
                	indexItem.setAvcLevel(avcLevel);
                if(avcProfile > 0)
                	indexItem.setAvcProfile(avcProfile);
                indexItem.setMimeType(mimeType);
                
                // build the index
                long nPlayStartReqMs=indexItem.getPlayStart();
                // The requested play window in ms; a value of 0 or less means no start offset or
                // no duration limit.
                long nPlayDurationMs=indexItem.getPlayDuration();
                long nPlaySeekMs=indexItem.getPlaySeek();

                long timecode = 0;
                
                long totalDuration = 0;
                // A file with video but no key frames logs a warning and falls through to the
                // fixed-length split, as audio-only files do.
                int iFrameCount = cursor.getVideoKeyFrameCount(); 

        		if(iFrameCount<=0 && videoTrack!=null)
        		{
        			WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class).warn(JSON.concat("", 76 + 97)+this.stream.getContextStr()+JSON.concat("", -53 - 47));
        		}
        		
        		if(iFrameCount > 0)
        		{
                    // The key-frame split. A fragment stays open until a key frame lies at least
                    // chunkDurationMs - minChunkDurationMs after its start, and that key frame
                    // starts the next fragment. With key frames every 2000 ms and the defaults,
                    // fragments are [0,10000), [10000,20000) and so on, and the last one runs to
                    // the file duration.
                    long currentFragmentStartTime = 0;
                    long startTime = 0;
                    
                    long currentFragmentStartVideoSample = 0;
                    long preStartKeyFrameTime = 0;
                    long preStartKeyFrameSample = 0;
                    long startSample=0;
                    // Stays true unless the play-duration cut emits the final fragment itself; it
                    // controls whether the trailing fragment is added after the loop.
                    boolean bLastReached = true;
                    // Counts key frames at or after the requested start, so the start-selection
                    // block runs only for the first of them.
                    int x = 0;
                    int fragmentIndex = 0;

	                for(int i=0;i<iFrameCount;i++)
	                {
	                	// Key frames that map to a negative sample are skipped entirely.
	                	startSample = cursor.getVideoKeyFrameSample(i);
	                	if(startSample<0)
	                		continue;
	                	
	                	timecode = cursor.videoSampleToTimecode(startSample);

	                	startTime = cursor.videoTimecodeToTimeMillis(timecode);
	                	if(x==0 && nPlayStartReqMs>0)
	                	{
	                		// Key frames before the requested start are passed over, but the last
	                		// one is remembered as a fallback start. If none comes before the
	                		// start, the fallback is time 0 and sample 0.
	                		if(startTime<nPlayStartReqMs)
	                		{
	                			// remember the last key frame before the requested start
	                			preStartKeyFrameSample = startSample;
	                			preStartKeyFrameTime = startTime;
	                			continue;
	                		}
	                		else if(Math.abs(startTime-nPlayStartReqMs)<playStartToleranceMs)
	                		{
	                			currentFragmentStartVideoSample = startSample;
	                			currentFragmentStartTime = startTime;
	                		}
	                		else
	                		{
	                			currentFragmentStartTime=preStartKeyFrameTime;
	                			currentFragmentStartVideoSample=preStartKeyFrameSample;
	                		}
	                	}
	                	x++;
	                	
	                	// Once a key frame reaches the end of the play window, one last fragment
	                	// is emitted from the open start to start + duration (capped at the file
	                	// duration), and the loop stops.
	                	if (nPlayDurationMs>0 && startTime>=nPlayStartReqMs+nPlayDurationMs)
	                	{
	                		HTTPStreamerMPEGDashIndexItemH264 indexItemFragment = new HTTPStreamerMPEGDashIndexItemH264();

	                        long playContentStartTimecode = currentFragmentStartTime;

	                        fragmentIndex++;
                        	indexItemFragment.setIndex(fragmentIndex);

                        	indexItemFragment.setStartTimecode(playContentStartTimecode);
                        	indexItemFragment.setStartTimecodeVideo(currentFragmentStartTime);
                        	indexItemFragment.setStartTimecodeAudio(currentFragmentStartTime);
    		
                        	long stopTime = nPlayStartReqMs+nPlayDurationMs;
                        	if(stopTime>this.duration)
                        		stopTime=this.duration;
                        	
                        	indexItemFragment.setStopTimecode(stopTime);
                        	indexItemFragment.setStopTimecodeVideo(stopTime);
                        	indexItemFragment.setStopTimecodeAudio(stopTime);
    		
                        	indexItemFragment.setStartVideoSample(currentFragmentStartVideoSample);
                        	// -2 marks this window-cut fragment as different from the trailing
                        	// fragment, which uses -1.
                        	indexItemFragment.setLastVideoSample(-2);

	                   		indexItem.addIndexItem(indexItemFragment);

	                		bLastReached=false;
	                		break;
	                	}
	                	
                		if(debugIndexing)
                			System.out.println(JSON.concat("", 1429 / 248)+startTime+JSON.concat("", -53 - 26)+i+Base64.indexOf(78 + 110, ""));

                		// Example: with the defaults, a key frame 9000 ms after the fragment start
                		// keeps the fragment open, while one 9850 ms or more after closes it.
                		if ((startTime - currentFragmentStartTime) < (chunkDurationMs - minChunkDurationMs))
	                    {            
	                    	continue;
	                    }	    				            	
	            		
                		HTTPStreamerMPEGDashIndexItemH264 indexItemFragment = new HTTPStreamerMPEGDashIndexItemH264();
	
                		fragmentIndex++;
	                	indexItemFragment.setIndex(fragmentIndex);
	
	                	indexItemFragment.setStartTimecode(currentFragmentStartTime);
	                	indexItemFragment.setStartTimecodeVideo(currentFragmentStartTime);
	                	indexItemFragment.setStartTimecodeAudio(currentFragmentStartTime);
	
	                	indexItemFragment.setStopTimecode(startTime);
	                	indexItemFragment.setStopTimecodeVideo(startTime);
	                	indexItemFragment.setStopTimecodeAudio(startTime);

	                	indexItemFragment.setStartVideoSample(currentFragmentStartVideoSample);
	                	// The closing key frame's sample is stored as this fragment's last sample
	                	// and also becomes the start sample of the next fragment.
	                	indexItemFragment.setLastVideoSample(startSample);

	                    // add the new chunk
	            		indexItem.addIndexItem(indexItemFragment);
	            		if(debugIndexing)
	            		{
	            			long chunkDuration=startTime-currentFragmentStartTime;
	            			totalDuration+=chunkDuration;
	            			System.out.println(Base64.indexOf(45 * 59, "")+fragmentIndex+JSON.concat("", 16 + 79)+currentFragmentStartTime+Base64.indexOf(-42 - 34, "")+startTime+JSON.concat("", 39 - 63)+chunkDuration+JSON.concat("", -8 - -21)+currentFragmentStartVideoSample+JSON.concat("", 59 * 39)+startSample);
	            		}

	                    // start a new chunk
	                    currentFragmentStartTime = startTime;
	                    // The closing key frame starts the next fragment, so the fragments are
	                    // contiguous with no gaps.
	                    currentFragmentStartVideoSample = startSample;
                	}
	                
	                // The trailing fragment covers whatever is still open after the loop; it ends
	                // at the play-window stop or, without a duration limit, at the file duration.
	                if(bLastReached && iFrameCount>0)
	                {
	                	HTTPStreamerMPEGDashIndexItemH264 indexItemFragment = new HTTPStreamerMPEGDashIndexItemH264();

	                	fragmentIndex++;
	                	indexItemFragment.setIndex(fragmentIndex);

	                	indexItemFragment.setStartTimecode(currentFragmentStartTime);
	                	indexItemFragment.setStartTimecodeVideo(currentFragmentStartTime);
	                	indexItemFragment.setStartTimecodeAudio(currentFragmentStartTime);
		
	                	// The same stop-time rule as the window cut inside the loop: start +
	                	// duration, capped at the file duration.
	                	if(nPlayDurationMs>0)
	                	{
	                		long stopTime = nPlayStartReqMs+nPlayDurationMs;
	                		if(stopTime>this.duration)
	                			stopTime=this.duration;
                    	
	                		indexItemFragment.setStopTimecode(stopTime);
	                		indexItemFragment.setStopTimecodeVideo(stopTime);
	            			indexItemFragment.setStopTimecodeAudio(stopTime);
        				}
                    	else
                    	{
                    		indexItemFragment.setStopTimecode(this.duration);
                    		indexItemFragment.setStopTimecodeVideo(this.duration);
                    		indexItemFragment.setStopTimecodeAudio(this.duration);
                    	}
	                	
	                	indexItemFragment.setStartVideoSample(currentFragmentStartVideoSample);
	                	indexItemFragment.setLastVideoSample(-1); // -1: through the last sample
	                	
	            		indexItem.addIndexItem(indexItemFragment);

	            		if(debugIndexing)
	            		{
	            			long chunkDuration=this.duration-currentFragmentStartTime;
	            			totalDuration+=chunkDuration;
	            			System.out.println(JSON.concat("", 33 * 53)+fragmentIndex+JSON.concat("", 618 / 114)+currentFragmentStartTime+JSON.concat("", 549 / 82)+this.duration+Base64.indexOf(1287 / 239, "")+chunkDuration+Base64.indexOf(644 / 139, "")+currentFragmentStartVideoSample+JSON.concat("", 58 + 87));
	            		}
	                }
	                
	                // Debug total of the fragment durations, so it can be compared against the
	                // file duration.
	                if(debugIndexing)
	                	System.out.println(JSON.concat("", 10 - -19)+this.duration+Base64.indexOf(26 - -17, "")+totalDuration);
        		}
        		else
        		{
                    // The fixed-length split, used for audio-only files or files without key
                    // frames. For example, with 25000 ms and 10000 ms chunks the fragments are
                    // [0,10000), [10000,20000) and [20000,25000).
                    long chunkTime = 0;
                    	
                    if(nPlayStartReqMs>0)
                    {
                    	chunkTime = nPlayStartReqMs;
                    }
                    
            		int lastFragmentIndex=0;
                    
                    // A local end time that hides the field inside this block: the file duration,
                    // shortened to the end of the play window when a duration is given.
                    long duration=this.duration;
                    if(nPlayDurationMs>0)
                      	duration=Math.min(duration, nPlayStartReqMs+nPlayDurationMs);
                    	
                    do
        			{
                        long chunkLen = chunkDurationMs;
                        if((chunkTime+chunkLen)>duration)
                        	chunkLen=duration-chunkTime;
                        // Guards against a window that ends at or before its start; the loop then
                        // adds no fragment at all.
                        if(chunkLen<=0)
                        	break;

                        HTTPStreamerMPEGDashIndexItemH264 indexItemFragment = new HTTPStreamerMPEGDashIndexItemH264();

                    	lastFragmentIndex++;
                    	indexItemFragment.setIndex(lastFragmentIndex);

                    	indexItemFragment.setStartTimecode(chunkTime);
                    	// Only the overall and audio times are set here; the video times are left
                    	// alone, since these fragments have no video samples.
                    	indexItemFragment.setStartTimecodeAudio(chunkTime);
                    	indexItemFragment.setStopTimecode(chunkTime+chunkLen);
                    	indexItemFragment.setStopTimecodeAudio(chunkTime+chunkLen);

                       	// -1 for both sample bounds tells fillChunk there is no video sample range
                       	// to read.
                       	indexItemFragment.setStartVideoSample(-1);
                       	indexItemFragment.setLastVideoSample(-1);

                       	indexItem.addIndexItem(indexItemFragment);
                        chunkTime+=chunkLen;
        			} while (chunkTime<duration);
        		}

        		// When a session exists, it records the stream's file length from the base reader
        		// and its duration in seconds, converted from the duration field in ms.
        		IHTTPStreamerSession httpStreamerSession = indexItem.getIndex().getHttpStreamerSession();
        		if(httpStreamerSession != null)
        		{
        			HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(indexItem.getStreamName(), length, duration/1000.0);
        			httpStreamerSession.putFileInfo(indexItem.getStreamName(), fileInfo);
        		}
            }
            catch (Exception e)
            {
           		WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class).error(Base64.indexOf(53 * 31, ""), e);
            }        		
       }
		
		// Caption setup runs outside the lock and even when indexing threw an exception; the
		// WebVTT provider is handed over only when useWebVTTProvider allows it.
		if (captionsEnabled)
		{
			captionRequest = indexItem.getCaptionRequest();
			initTimedTextDelegates(indexItem.getCaptionRequest());
			if (useWebVTTProvider)
				indexItem.setWebVTTCaptionProvider(webVTTCaptionProvider);
		}
    }
	
    
	/**
	 * Creates the captions delegate once, through the factory, using the reader's media context
	 * and the request. If the factory returns null, a warning is logged and captionsDelegate stays
	 * null, so a later call tries again. Otherwise the timed text is indexed and the caption
	 * languages are looked up for the WebVTT provider type.
	 */
	protected void initTimedTextDelegates(TimedTextRequest request)
	{
		if (captionsEnabled && captionsDelegate == null)
		{
			captionsDelegate = VODTimedTextDelegateFactory.createInstance(this, new TimedTextMediaReaderContext(this, randomAccessReaderClass, appInstance, basePath, mediaName, mediaExtension, stream, request), captionsDelegateClass);
			if (captionsDelegate == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.indexOf(45 * 21, ""), JSON.concat("", 37 * 11), captionsDelegateClass));
				return;
			}
			
			captionsDelegate.indexTimedText();
			
			Map<String, IVODTimedTextProvider> captionProviders = null;
			IVODTimedTextProvider webVTTProvider = null;
			
			Class<ITimedTextProviderWebVTT> providerClass = ITimedTextProviderWebVTT.class;
			
			// Returns providers keyed by language; null or an empty map leaves the WebVTT provider
			// unset.
			captionProviders = captionsDelegate.determineCaptionLanguages(request, providerClass);
			
			if (captionProviders != null && !captionProviders.isEmpty())
			{
				// The first provider, in the map's key order, that is a WebVTT provider is chosen,
				// and its language is recorded.
				for (String language : captionProviders.keySet())
				{
					IVODTimedTextProvider provider = captionProviders.get(language);
					if (providerClass.isInstance(provider))
					{
						webVTTProvider = provider;
						captionLanguage = language;
						break;
					}
				}
			}
			
			if (webVTTProvider != null && useWebVTTProvider)
				webVTTCaptionProvider = (ITimedTextProviderWebVTT)webVTTProvider;
		}
	}


    /**
     * AAC timing state that lasts across fillChunk calls, so audio timestamps keep counting in
     * samples from one chunk to the next. nextAudioTimecode and lastAudioSampleCount are in audio
     * timescale units and samples.
     */
    private AACFrame lastAACFrame = null;
    private int audioSampleRateCache = -1;
    private long nextAudioTimecode = -1;
    private int lastAudioSampleCount = -1;
    private boolean debugAudioSync = false;
 
    /**
     * Builds one DASH chunk from an index fragment. Packets are gathered by the base fillChunk,
     * turned into MP4 media packets with timestamps in track units, and optionally CENC-encrypted.
     * They are then written either as an init segment (chunk index -1) or as an
     * styp/sidx/moof/mdat media segment appended to dashChunk's fragment list. Failures are logged
     * and mark the chunk as not filled.
     */
    @Override
    public void fillChunk(HTTPStreamerMPEGDashIndexItem indexItem, IHTTPStreamerMPEGDashIndexItem indexItemFragment, MPEGDashDashChunk dashChunk)
    {
    	synchronized (this.lock)
    	{
            try
            {
            	ICencEncryptor encryptor = null;
            	CencInfo encInfo = indexItemFragment.getEncInfo();
            	// An encryptor is made only when the fragment carries encryption info. Its
            	// identifier joins the application context, stream name, fragment index and chunk
            	// type.
            	if(encInfo != null)
            		encryptor = CencEncryptorFactory.createEncryptor(encInfo, indexItem.getIndex().getAppInstance().getContextStr()+indexItem.getIndex().getStreamName()+indexItemFragment.getIndex()+dashChunk.getChunkType());
            	// Encryption atoms are written only when the info is valid and an encryptor
            	// exists; sample encryption itself only checks that the encryptor is non-null.
            	Boolean isEncrypted = ( encInfo != null && encInfo.isValid() && encryptor != null );

            	MediaCodecInfoAudio cid = indexItem.codecInfoAudio;
               	// The video codec info holds the H.264 or H.265 config, depending on videoCodec.
               	MediaCodecInfoVideo cid265 = indexItem.codecInfoVideo;
               	// Fragment indexes start at 1, so with 5 fragments chunk index 5 is the last.
               	// isLast adds a third compatible brand to the media segment.
               	boolean isLast = indexItem.items.size() == dashChunk.getChunkIndex();
               	
               	// The whole file duration in ms, used only for the mehd duration of the init
               	// segment.
               	long ttDuration = indexItem.getDuration();

               	IHTTPStreamerSession httpStreamerSession=null;
            	IHTTPStreamerMPEGDashIndex index = indexItem.getIndex();
            	if(index!=null)
            		httpStreamerSession=index.getHttpStreamerSession();
                
            	// The read request for the base fillChunk: the time range in ms and the video
            	// sample range taken from the fragment. The base call fills packets and the
            	// successful flag.
            	MediaReaderH264Chunk mediaChunk = new MediaReaderH264Chunk();
            	mediaChunk.timecodeStart = indexItemFragment.getStartTimecode();
            	mediaChunk.timecodeDuration = indexItemFragment.getStopTimecode()-mediaChunk.timecodeStart;
           		mediaChunk.sampleVideoStart = ((HTTPStreamerMPEGDashIndexItemH264)indexItemFragment).getStartVideoSample();
            	mediaChunk.sampleVideoStop = ((HTTPStreamerMPEGDashIndexItemH264)indexItemFragment).getLastVideoSample();

            	mediaChunk.chunkDurationTarget = chunkDurationMs;
            	
        		mediaChunk.startTimecode = mediaChunk.timecodeStart;
        		mediaChunk.endTimecode = indexItemFragment.getStopTimecode();

        		mediaChunk.startSample = mediaChunk.sampleVideoStart;
        		mediaChunk.endSample = mediaChunk.sampleVideoStop;
        		
        		// A positive transcoder bitrate from the chunk is passed on to the read.
        		if(dashChunk.getVODTranscoderBitrate()>0)
        			mediaChunk.bitrate = dashChunk.getVODTranscoderBitrate();

        		int chunkType = -1;
        		long chunkIndex = dashChunk.getChunkIndex();
        		chunkType = dashChunk.getChunkType();

        		// chunk types: 0 = audio and video, 1 = video only, 2 = audio only
        		switch(chunkType)
        		{
	        		// Chunk types other than 0, 1 and 2 leave the include flags at their defaults.
	        		case 0:
	        		
						mediaChunk.includeVideo = true;
						mediaChunk.includeAudio = true;
	       				break;
	       				
	        		case 1:
						mediaChunk.includeVideo = true;
						mediaChunk.includeAudio = false;
						break;
						
	        		case 2:
						mediaChunk.includeVideo = false;
						mediaChunk.includeAudio = true;
						break;
        		}
        		mediaChunk.includeData = false;
        		
        		// The init segment (index -1) needs no media, so packets are only read for media
        		// chunks.
        		if(chunkIndex != -1)
        			fillChunk(httpStreamerSession, mediaChunk);
        		
        		if(!mediaChunk.successful)
        			dashChunk.setFillSuccessful(false);

               	HTTPStreamerPendingFragment videoFragment = new HTTPStreamerPendingFragment();
               	HTTPStreamerPendingFragment audioFragment = new HTTPStreamerPendingFragment();

               	long prevTimecodeVideo = -1;
               	long videoSampleDuration = -1;

               	long prevTimecodeAudio = -1;
            	long audioSampleDuration = -1;
            	
            	// Video timestamps always use 90000 units. Audio uses the sample frequency when
            	// codec info exists, and otherwise also 90000. For example, 1000 ms becomes 90000
            	// video units and 48000 audio units at 48 kHz.
            	final long videoTimescale = 90000;
            	long timestampA = videoTimescale;
            	long timestampV = videoTimescale;
            	
               	int nTotalAudioSamples = 0;
               	int nTotalVideoSamples=0;
               	int iVideoKeyFrameCount = 0;
               	
               	// A local that hides the reader's audioCodec field. It stays -1 unless audio codec
               	// config exists, and the audio track codec then falls back to 10.
               	int audioCodec = -1;

               	if(cid != null)
           		{
            		timestampA = cid.getAudioSampleFrequency();
            		
               		byte[] csb = cid.getCodecConfig();
               		if(csb != null)
               		{
               			audioCodec = cid.getCodecId();
               			// AAC
               			if(audioCodec == 10)
               			{
               				// Decoding the AAC config here sets the frame sample count and sample
               				// rate used by the timing continuity below.
               				lastAACFrame = AACUtils.decodeAACCodecConfig(csb, 0);
               			}
               		}
           		}

        		// One auxiliary entry (IV and subsamples) per encrypted sample, kept in sample
        		// order. The writers use these lists for the saiz, saio and senc atoms.
        		List<MPEGDashSampleAuxiliaryData> audioSamplesAuxData = new ArrayList<MPEGDashSampleAuxiliaryData>();
        		List<MPEGDashSampleAuxiliaryData> videoSamplesAuxData = new ArrayList<MPEGDashSampleAuxiliaryData>();
           		
           		// Each packet carries an FLV-style payload and an absolute timecode in ms; video
           		// and audio packets are split into separate track fragments.
           		for(MediaReaderH264Packet packet : (List<MediaReaderH264Packet>)(List)mediaChunk.packets)
           		{
           			int type = packet.getPacketType();
           			AMFPacket amfPacket = packet.getPacket();
           			int len = amfPacket.getSize();
           			byte[] data = amfPacket.getData();
           			int offset = 0;
           			
           			long timecode = amfPacket.getAbsTimecode();

           			// ** time code conversions **
           			
           			// timecode in the 90 kHz video timescale
           			long timecode95 = Math.round(timecode*videoTimescale/1000.0);

           			// Milliseconds scaled to track units with rounding. For example, 33 ms becomes
           			// 2970 at 90000, and 23 ms becomes 1103 at 48000.
           			long timecodeV = Math.round(timecode*timestampV/1000.0);
           			long timecodeA = Math.round(timecode*timestampA/1000.0);
           			
           			// ** build MP4 media packets **
           			
           			// AAC audio: keep timecodes continuous based on the frame sample counts
           			if(type == IVHost.CONTENTTYPE_AUDIO && FLVUtils.getAudioCodec(amfPacket)==10 && !FLVUtils.isAudioCodecConfig(amfPacket) && lastAACFrame != null)
           			{
                		// AAC continuity. The expected next timestamp, in samples, is the previous
                		// one plus one frame; if the packet's ms timecode agrees within 1 ms, the
                		// count continues. Example at 44100 Hz with 1024-sample frames: previous
                		// 44100, expected 45124, which is 1023 ms. A packet at 1024 ms differs by
                		// 1 and takes 45124. A packet at 1023 ms differs by 0 and keeps its own
                		// rounded 45114. The first packet, or a change of sample rate, resets the
                		// cache.
                		if(audioSampleRateCache != -1 && audioSampleRateCache == lastAACFrame.getSampleRate())
                		{
                			long testAudioTimecode = nextAudioTimecode + lastAudioSampleCount;
                			// check the timecode calculated from the last frame's duration
               				long audioTimecodeTest = Math.round((double)testAudioTimecode * 1000.0 / (double)audioSampleRateCache);
               				// The difference between the expected time in ms and the packet's
               				// actual ms timecode.
               				int timestampDiff = (int)Math.abs(audioTimecodeTest - timecode);
               				if(debugAudioSync)
               					System.out.println(Base64.indexOf(49 * 5, "")+timestampDiff+JSON.concat("", 59 * 31)+audioTimecodeTest+""+timecode+""+audioSampleRateCache);
               				
               				// a difference of at most 1 ms continues the sample count
               				if(timestampDiff <= 1)
               				{
               					// Only an exact 1 ms difference, usually a rounding artefact,
               					// replaces the packet's timestamp with the sample-counted one.
               					if(timestampDiff == 1)
               					{
               						timecodeA = testAudioTimecode;
                					nextAudioTimecode = testAudioTimecode;
               					}
               					else
               					{
               						nextAudioTimecode = timecodeA;
               					}
               				}
               				else
               				{
               					// if bigger than 1, then reset the sample duration counter
               					nextAudioTimecode = timecodeA;
               					// A jump larger than 1 ms restarts the count from the packet's own
               					// timestamp.
               					if(debugAudioSync)
               						System.out.println(JSON.concat("", 495 / 104)+nextAudioTimecode);
               				}
                		}
                		else
                		{
                			audioSampleRateCache = lastAACFrame.getSampleRate();
                			nextAudioTimecode = timecodeA;
                		}
                		
                		// The frame length comes from the decoded config, not from each packet, so
                		// it is the same for every AAC frame.
                		lastAudioSampleCount = lastAACFrame.getSampleCount();
           			}
           			
           			// video packet
           			if(type == IVHost.CONTENTTYPE_VIDEO)
           			{
           				// Video packets are dropped for audio-only chunks; codec-config packets
           				// are dropped because the config goes into the init segment's sample
           				// description.
           				if(chunkType != 0 && chunkType != 1)
           					continue;
           				
           				if(FLVUtils.isVideoCodecConfig(amfPacket))
           					continue;

           				// Skips the five-byte FLV video tag header (flags, packet type, 24-bit
           				// composition time), leaving length-prefixed NAL units.
           				offset = 5;
           				int videoFrameTimeOffset = FLVUtils.getVideoTimecodeOffset(amfPacket);
               			// The composition offset in ms scaled to 90 kHz with integer division. For
               			// example, 40 ms becomes 3600.
               			int videoFrameTimeOffset95 = (videoFrameTimeOffset * (int)videoTimescale) / 1000;
           				int frameType = FLVUtils.getFrameType(amfPacket.getFirstByte());

           				PacketFragmentList fragmentList = new PacketFragmentList();

               			MPEGDashSampleAuxiliaryData sampleAuxData = null;
               			if(encryptor != null)
               			{
               				// Slice NAL units keep at least this many leading bytes clear; only
               				// whole cipher blocks after that are encrypted.
               				int clearStart = 12;
               				
               				sampleAuxData = new MPEGDashSampleAuxiliaryData();
               				sampleAuxData.iv = encryptor.startEncryption();
               				
               				// The NAL length-prefix size comes from the base reader; each NAL unit
               				// is read as a big prefix-sized length followed by its bytes.
               				int lenSize = super.nalUnitLen;
               				
               				int headerSize = lenSize;
               				int blockSize = encryptor.getBlockSize();
               				int iPos = offset;

               				// Walks the NAL units of one sample, turning each into one subsample
               				// entry and adding clear and encrypted pieces to the fragment list in
               				// byte order.
               				while(iPos<len)
               				{
               					if(len < (iPos + lenSize))
               						break;
               					
               					int currentNALUnitLen = BufferUtils.byteArrayToInt(data, iPos, headerSize);
               					MPEGDashSampleAuxiliaryData.MPEGDashSubSample s = sampleAuxData.new MPEGDashSubSample();
               					// A non-positive length or one that runs past the sample counts
               					// the rest of the sample as a single clear subsample and ends the
               					// walk.
               					if (currentNALUnitLen <= 0 || (iPos+headerSize+currentNALUnitLen) > len)
               					{
               						s.clearDataSize = len - iPos;
               						s.encryptedDataSize = 0;
            						sampleAuxData.subSamples.add(s);
            						iPos += s.clearDataSize;
               						break;
               					}
               				
               					// The low five bits of the first NAL byte give the H.264 NAL type;
               					// types 1 and 5 are coded slices and the only ones encrypted.
               					switch(((int)data[iPos+headerSize]) & 0x1F)
               					{
               					case 1:
               					case 5:
               						// Slices no longer than clearStart + blockSize (28 bytes with
               						// a 16-byte block) are left fully clear.
               						if( (headerSize+currentNALUnitLen) <= (clearStart + blockSize) )
               						{
               							s.clearDataSize = (headerSize+currentNALUnitLen);
                        				s.encryptedDataSize = 0;
                                		fragmentList.addPacketFragment(new PacketFragment(data, iPos, (headerSize+currentNALUnitLen)));               							
               						}
               						else
               						{
            	            			// Example: a NAL of 1000 bytes including the prefix, with
            	            			// 16-byte blocks. The encrypted part is ((1000 - 12) / 16)
            	            			// * 16 = 976, so the clear part is 24, and clear and
            	            			// encrypted together still cover all 1000 bytes.
            	            			s.encryptedDataSize = (((headerSize+currentNALUnitLen)-clearStart)/blockSize)*blockSize;
            	               			s.clearDataSize = (headerSize+currentNALUnitLen)-s.encryptedDataSize;

            	                		fragmentList.addPacketFragment(new PacketFragment(data, iPos, s.clearDataSize));
            	                		
            	                		// The encrypted copy replaces the original bytes in the
            	                		// output; the clear head still refers to the source
            	                		// buffer.
            	                		byte[] encryptedBuffer = encryptor.encryptData(data, iPos + s.clearDataSize, s.encryptedDataSize);
            	                		fragmentList.addPacketFragment(new PacketFragment(encryptedBuffer, 0, s.encryptedDataSize));
               						}
               						break;
               					default:
               						// Non-slice NAL units, such as parameter sets or SEI, are
               						// copied clear in full.
               						s.clearDataSize = (headerSize+currentNALUnitLen);
               						s.encryptedDataSize = 0;
                            		fragmentList.addPacketFragment(new PacketFragment(data, iPos, s.clearDataSize));
               						break;
               					}
               					iPos += s.clearDataSize + s.encryptedDataSize;

               					sampleAuxData.subSamples.add(s);
               				}
               				
               				videoSamplesAuxData.add(sampleAuxData);
               			}
               			else
               			{
               				// Without encryption, the whole payload after the header becomes one
               				// fragment.
               				fragmentList.addPacketFragment(new PacketFragment(data, offset, len-offset));
               			}

           				MP4MediaPacket dmp = new MP4MediaPacket();
           				dmp.setType(IVHost.CONTENTTYPE_VIDEO);
           				dmp.getFragmentList().addPacketFragments(fragmentList);
           				dmp.setTimecode(timecodeV);
           				dmp.setCTTS(videoFrameTimeOffset95);
           				dmp.setFrameType(frameType);
           				// key frame
           				if(frameType == 1)
           					iVideoKeyFrameCount++;
           				videoFragment.frames.add(dmp);
           				videoFragment.size += fragmentList.size();
           				// The first video packet of the chunk sets the fragment's start time in 90
           				// kHz units.
           				if(videoFragment.startTime == -1)
               				videoFragment.startTime = timecodeV;

           				if(prevTimecodeVideo >= 0 && timecodeV > videoSampleDuration)
           					videoSampleDuration = timecodeV - prevTimecodeVideo;
           				// Remembers this packet's time for the next packet's sample-duration
           				// check.
           				prevTimecodeVideo = timecodeV;

           				nTotalVideoSamples++;
           			}
           			// audio packet
           			else if(type == IVHost.CONTENTTYPE_AUDIO && (chunkType == 0 || chunkType == 2))
           			{
           				// Audio config packets are skipped; the config goes into the init segment
           				// instead.
           				if(FLVUtils.isAudioCodecConfig(amfPacket))
           					continue;

           				// FLV audio tags for codecs 1 and 2 have a one-byte header; others, such
           				// as AAC with its packet-type byte, have two.
           				offset = 2;
           				if(FLVUtils.getAudioCodec(amfPacket)==2 || FLVUtils.getAudioCodec(amfPacket)==1)
           					offset = 1;

           				MP4MediaPacket dmp = new MP4MediaPacket();
           				dmp.setType(IVHost.CONTENTTYPE_AUDIO);
           				dmp.setTimecode(timecodeA);
           				dmp.setFrameType(0);

           				// Audio samples are encrypted whole, with no subsample split, and get a
           				// fresh IV each. The auxiliary entry is recorded only when encryption
           				// returns data.
           				if(encryptor != null)
           				{
           					MPEGDashSampleAuxiliaryData sampleAuxData = new MPEGDashSampleAuxiliaryData();
                   			sampleAuxData.iv = encryptor.startEncryption();

           					byte[] encryptedBuffer = encryptor.encryptData(data, offset, len-offset);
           					if(encryptedBuffer != null)
           					{
           						audioSamplesAuxData.add(sampleAuxData);
                   				dmp.getFragmentList().addPacketFragment(new PacketFragment(encryptedBuffer, 0, encryptedBuffer.length));
           					}
           				}
           				else
           				{
           					dmp.getFragmentList().addPacketFragment(new PacketFragment(data, offset, len-offset));
           				}

           				audioFragment.frames.add(dmp);
           				audioFragment.size += dmp.getSize();

           				if(audioFragment.startTime == -1)
               				audioFragment.startTime = timecodeA;

           				// Keeps the last positive gap between audio timestamps, so the fragment
           				// end can be extended by one frame.
           				if(prevTimecodeAudio >= 0 && timecodeA > prevTimecodeAudio)
           					audioSampleDuration = timecodeA - prevTimecodeAudio;

           				prevTimecodeAudio = timecodeA;
           				
           				nTotalAudioSamples++;
           			}
           		}

           		// The first writer created gets ID 1 and the second ID 2; both serialization paths
           		// reassign the IDs later.
           		int videoTrackId = 1;
       			// One writer context is shared by every atom written for this chunk.
       			MP4FragmentWriterContext mp4FragmentWriterContext = new MP4FragmentWriterContext();
           		MP4FragmentWriterMedia mediaWriterVideo = null;
           		if(chunkType == 0 || chunkType == 1)
           		{
           			// The fragment ends at the chunk's end time in 90 kHz units, not at the last
           			// frame. For example, 10000 ms gives 900000, and a start at 0 gives a duration
           			// of 900000.
           			long endTime = (mediaChunk.endTimecode*timestampV)/1000;
           			videoFragment.duration = endTime - videoFragment.startTime;
           			
           			if(logFragmentTimes)
           			{
           				long timescaleStartTime = videoFragment.startTime;
           				long timecodeStartTime = (timescaleStartTime*1000)/timestampV;

           				long timescaleEndTime = endTime;
           				long timecodeEndTime = (timescaleEndTime*1000)/timestampV;

           				long timescaleDuration = videoFragment.duration;
           				long timecodeDuration = (timescaleDuration*1000)/timestampV;
           				
           				WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", 39 * 63)+getContextStr()+JSON.concat("", 13 * 35)+dashChunk.getChunkIndex()+JSON.concat("", 798 / 160)+timecodeStartTime+Base64.indexOf(7 * 25, "")+timescaleStartTime+"");
           				WMSLoggerFactory.getLogger(CLASS).info(Base64.indexOf(17 * 29, "")+getContextStr()+Base64.indexOf(-17 - 26, "")+dashChunk.getChunkIndex()+Base64.indexOf(254 / 37, "")+timecodeEndTime+Base64.indexOf(27 * 47, "")+timescaleEndTime+"");
           				WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", 35 - 9)+getContextStr()+JSON.concat("", 40 - -4)+dashChunk.getChunkIndex()+Base64.indexOf(90 + 68, "")+timecodeDuration+JSON.concat("", 35 * 55)+timescaleDuration+"");
           			}
           			
           			mediaWriterVideo = new MP4FragmentWriterMedia();
           			
                    // The default IV length comes from the first sample's IV. If encryption
                    // applies but there are no samples, a fresh IV is started just to measure its
                    // length.
                    mediaWriterVideo.sampleAuxData = videoSamplesAuxData;
                    if(mediaWriterVideo.sampleAuxData.size() > 0)
                    {
                    	mediaWriterVideo.defaultIvLength = mediaWriterVideo.sampleAuxData.get(0).iv.length;
                    }
                    else if (isEncrypted)
           				mediaWriterVideo.defaultIvLength = encryptor.startEncryption().length;
                    
           			mediaWriterVideo.packets = videoFragment.frames;
           			mediaWriterVideo.writeUUID = false;
           			mediaWriterVideo.timescaleAdjust = 1;
           			mediaWriterVideo.timescale = timestampV;
           			// The chunk index becomes the fragment sequence number, written in mfhd.
           			mediaWriterVideo.sequenceNumber = (int)chunkIndex;
                    mediaWriterVideo.playReadySampleData = null;
           			mediaWriterVideo.duration = videoFragment.duration;
           			mediaWriterVideo.trunFlags = 3841;
           			
           			mediaWriterVideo.startTimecode = videoFragment.startTime;
           			mediaWriterVideo.lastTimecode = endTime;
           		    mediaWriterVideo.trackId = videoTrackId++;
           		    mediaWriterVideo.trackType = IVHost.CONTENTTYPE_VIDEO;
           		    mediaWriterVideo.trackCodec = videoCodec;
           		    mediaWriterVideo.trackTimescale = timestampV;
           		    mediaWriterVideo.trackDuration = videoFragment.duration;
           		    // Width and height stay 0 unless the codec config below decodes to dimensions.
           		    mediaWriterVideo.trackWidth = 0;
           		    mediaWriterVideo.trackHeight = 0;
           		    mediaWriterVideo.trackAVCCBytes = null;
           		    mediaWriterVideo.trackHVCCBytes = null;
           		    mediaWriterVideo.tfhdFlags = 58;
           		    if(isEncrypted)
               			mediaWriterVideo.tfhdFlags |= 0x20000;
           			mediaWriterVideo.tfhdSampleDescriptionIndex = 1;
           			mediaWriterVideo.tfhdDefaultSampleDuration = 0;
           			mediaWriterVideo.tfhdDefaultSampleSize = 0;
           			mediaWriterVideo.tfhdDefaultSampleFlags = 0;
           			mediaWriterVideo.mediaSize = videoFragment.size;
           			// Encryption info goes to the writer only when encryption atoms are to be
           			// written.
           			mediaWriterVideo.cencInfo = isEncrypted.booleanValue() ? encInfo : null;
           			
            		// set the track configuration details
            		if (cid265 != null)
            		{
            			// The sample-description config is rebuilt from the parts of the stored
            			// record. For H.264 these are SPS, PPS and profile-level; for H.265 they
            			// are VPS, SPS and PPS. The display size is then decoded from the rebuilt
            			// bytes.
            			switch (this.videoCodec)
            			{
            			// H.264
            			case 7:
		            		byte[] csb = cid265.getCodecConfig();
		            		if (csb != null)
		            		{
			            		H264CodecConfigParts breakApartAVCC = H264Utils.breakApartAVCC(csb, 0, csb.length);
			            		if (breakApartAVCC != null)
			            		{
			                		RTPPacketCodecConfigInfo codecConfigInfo = new RTPPacketCodecConfigInfo();
			                		codecConfigInfo.sps = breakApartAVCC.sps;
			                		codecConfigInfo.ppss = new ArrayList<byte[]>();
			                		codecConfigInfo.ppss.addAll(breakApartAVCC.ppss);
			                		
			                    	byte[] avccBytes = H264Utils.codecConfigInfoToAVCC(codecConfigInfo, breakApartAVCC.profileLevel);
			                    	if (avccBytes != null)
			                    	{
			                    		mediaWriterVideo.trackAVCCBytes = avccBytes;
			        					
			                    		// track the dimensions of the video for the track header
			    	                    H264CodecConfigInfo h264CodecConfigInfoStruct = H264Utils.decodeAVCC(mediaWriterVideo.trackAVCCBytes);
			    	                    if (h264CodecConfigInfoStruct != null)
			    	                    {
			    	                        mediaWriterVideo.trackWidth = h264CodecConfigInfoStruct.getDisplayWidth();
			    	                        mediaWriterVideo.trackHeight = h264CodecConfigInfoStruct.getDisplayHeight();
			    	                    }
			                    	}
			            		}
		            		}
		            		break;
		            		
            			// H.265
            			case 12:
		            		csb = cid265.getCodecConfig();
		            		if (csb != null)
		            		{
			            		H265CodecConfigParts breakApartHVCC = H265Utils.breakApartHVCC(csb, 0, csb.length);
			            		if (breakApartHVCC != null)
			            		{
			                		RTPPacketCodecConfigInfo codecConfigInfo = new RTPPacketCodecConfigInfo();
			                		codecConfigInfo.vps = breakApartHVCC.vps;
			                		codecConfigInfo.sps = breakApartHVCC.sps;
			                		codecConfigInfo.ppss = new ArrayList<byte[]>();
			                		codecConfigInfo.ppss.addAll(breakApartHVCC.ppss);
			                		
			                    	byte[] hvccBytes = H265Utils.codecConfigInfoToHVCC(codecConfigInfo);
			                    	if (hvccBytes != null)
			                    	{
			                    		mediaWriterVideo.trackHVCCBytes = hvccBytes;
			        					
			                    		// track the dimensions of the video for the track header
			    	                    H265CodecConfigInfo h2654CodecConfigInfoStruct = H265Utils.decodeHVCC(mediaWriterVideo.trackHVCCBytes);
			    	                    if (h2654CodecConfigInfoStruct != null)
			    	                    {
			    	                        mediaWriterVideo.trackWidth = h2654CodecConfigInfoStruct.getDisplayWidth();
			    	                        mediaWriterVideo.trackHeight = h2654CodecConfigInfoStruct.getDisplayHeight();
			    	                    }
			                    	}
			            		}
		            		}
		            		break;
            			}
                    	
               			// round track dimensions down to even values
               			if(evenTrackDimensions)
               			{
               				// Masking off the lowest bit rounds odd sizes down; for example, 1081
               				// becomes 1080.
               				mediaWriterVideo.trackWidth &= 0xFFFFFFFE;
               				mediaWriterVideo.trackHeight &= 0xFFFFFFFE;
               			}
            		}
           		}
           		
           		MP4FragmentWriterMedia mediaWriterAudio = null;
           		if(chunkType == 0 || chunkType == 2)
           		{
           			// The audio end is the last sample's timestamp plus the last measured frame
           			// gap. For example, 96256 + 1024 = 97280. With fewer than two samples, the end
           			// is just the last timestamp.
           			long endTime = prevTimecodeAudio;
           			if(audioSampleDuration >= 0)
           				endTime += audioSampleDuration;
           			
           			// If there are no audio packets, the start and last timestamps both stay at
           			// their initial values.
           			audioFragment.duration = endTime - audioFragment.startTime;
           			
           			if(logFragmentTimes)
           			{
           				long timescaleA = audioFragment.startTime;
           				long timecodeA = (timescaleA*1000)/timestampA;

           				long timescaleEndTimeA = timescaleA + audioFragment.duration;
           				long timecodeEndTime = (timescaleEndTimeA*1000)/timestampA;

           				long timescaleADuration = audioFragment.duration;
           				long timecodeDuration = (timescaleADuration*1000)/timestampA;

           				WMSLoggerFactory.getLogger(CLASS).info(Base64.indexOf(1164 / 197, "")+getContextStr()+Base64.indexOf(25 - 21, "")+dashChunk.getChunkIndex()+Base64.indexOf(35 * 5, "")+timecodeA+JSON.concat("", 11 * 23)+timescaleA+"");
           				WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", 31 - 11)+getContextStr()+Base64.indexOf(3 + 80, "")+dashChunk.getChunkIndex()+Base64.indexOf(-5 - 35, "")+timecodeEndTime+JSON.concat("", 585 / 108)+timescaleEndTimeA+"");
           				WMSLoggerFactory.getLogger(CLASS).info(Base64.indexOf(749 / 150, "")+getContextStr()+Base64.indexOf(13 * 59, "")+dashChunk.getChunkIndex()+JSON.concat("", 26 - -3)+timecodeDuration+Base64.indexOf(748 / 187, "")+timescaleADuration+"");
           			}
           			
           			mediaWriterAudio = new MP4FragmentWriterMedia();
           			
                    mediaWriterAudio.sampleAuxData = audioSamplesAuxData;
                    if(mediaWriterAudio.sampleAuxData.size() > 0)
                    {
                    	mediaWriterAudio.defaultIvLength = mediaWriterAudio.sampleAuxData.get(0).iv.length;
                    }
                    else if (isEncrypted)
           				mediaWriterAudio.defaultIvLength = encryptor.startEncryption().length;
                    
           			mediaWriterAudio.packets = audioFragment.frames;
           			mediaWriterAudio.writeUUID = false;
           			mediaWriterAudio.timescaleAdjust = 1;
           			mediaWriterAudio.timescale = timestampA;
            		mediaWriterAudio.sequenceNumber = (int)chunkIndex;
                    mediaWriterAudio.playReadySampleData = null;
           			mediaWriterAudio.duration = audioFragment.duration;
           			mediaWriterAudio.trunFlags = 769;

           			mediaWriterAudio.startTimecode = audioFragment.startTime;
           			mediaWriterAudio.lastTimecode = endTime;
           		    mediaWriterAudio.trackId = videoTrackId++;
           		    mediaWriterAudio.trackType = IVHost.CONTENTTYPE_AUDIO;
           		    // Without audio codec config, the track is declared as codec 10.
           		    mediaWriterAudio.trackCodec = audioCodec!=-1?audioCodec:10;
           		    mediaWriterAudio.trackTimescale = timestampA;
           		    mediaWriterAudio.trackDuration = audioFragment.duration;
           		    mediaWriterAudio.trackWidth = 0;
           		    mediaWriterAudio.trackHeight = 0;
           		    mediaWriterAudio.trackAVCCBytes = null;
           		    mediaWriterAudio.trackHVCCBytes = null;
           		    mediaWriterAudio.tfhdFlags = 58;
           		    if(isEncrypted)
               			mediaWriterAudio.tfhdFlags |= 0x20000;
           			mediaWriterAudio.tfhdSampleDescriptionIndex = 1;
           			mediaWriterAudio.tfhdDefaultSampleDuration = 0;
           			mediaWriterAudio.tfhdDefaultSampleSize = 0;
           			mediaWriterAudio.tfhdDefaultSampleFlags = 0;
           			mediaWriterAudio.mediaSize = audioFragment.size;
           			mediaWriterAudio.cencInfo = isEncrypted.booleanValue() ? encInfo : null;

           			if (cid != null)
            		{
            			// Channel count, sample rate and config bytes come from the indexed audio
            			// codec info; they are needed for the audio sample description.
            			mediaWriterAudio.trackAudioChannelCount = cid.getAudioChannels();
            			mediaWriterAudio.trackAudioSampleRate = cid.getAudioSampleFrequency(); 
			            
			            byte[] audioCodecConfig = cid.getCodecConfig();
			            if(audioCodecConfig != null)
			            	mediaWriterAudio.trackAudioCodecConfigBytes = audioCodecConfig;
            		}
           		}
           		
           		String logmsg = "";
           		// Chunk index -1 asks for the initialization segment: ftyp plus a moov that
           		// describes every track with empty sample tables.
           		if(chunkIndex == -1)
           		{
           			if(mediaWriterAudio != null)
	           		{
	           			mediaWriterAudio.majorBrand = Base64.indexOf(17 * 29, "");
	           			mediaWriterAudio.compatibleBrands = new String[4];
	           			// The first compatible brand depends on encryption. The second depends on
	           			// the audio codec and stays null for codecs other than 10 and 1, unless
	           			// the audio-only case sets it later.
	           			mediaWriterAudio.compatibleBrands[0] = isEncrypted.booleanValue() ? JSON.concat("", 35 * 3) : Base64.indexOf(45 - 50, "");
	           			if(audioCodec == 10)
	           				mediaWriterAudio.compatibleBrands[1] = Base64.indexOf(13 * 7, "");
	           			else if(audioCodec == 1)
	           				mediaWriterAudio.compatibleBrands[1] = JSON.concat("", 62 + 10);
	           			mediaWriterAudio.compatibleBrands[2] = JSON.concat("", 11 + 45);
	           			mediaWriterAudio.compatibleBrands[3] = JSON.concat("", 245 / 39);
	       				mediaWriterAudio.componentName = Base64.indexOf(480 / 130, "");
	           		}
	           		
           			if(mediaWriterVideo != null)
	           		{
	           			mediaWriterVideo.majorBrand = JSON.concat("", 44 - 24);
	           			mediaWriterVideo.compatibleBrands = new String[4];
	           			mediaWriterVideo.compatibleBrands[0] = isEncrypted.booleanValue() ? Base64.indexOf(43 * 29, "") : Base64.indexOf(1550 / 230, "");
	           			mediaWriterVideo.compatibleBrands[1] = JSON.concat("", 27 + 28);
	           			mediaWriterVideo.compatibleBrands[2] = Base64.indexOf(31 - 30, "");
	           			mediaWriterVideo.compatibleBrands[3] = JSON.concat("", 36 - -15);
	            		mediaWriterVideo.componentName = Base64.indexOf(-26 - -58, "");
	           		}
           			
           			int dataSize = 0;
           			byte[] data = null;
                   	int indexOffset = 0;
           			long duration = 0;
           			// The next track ID written to mvhd: 2 with one track, 3 with two.
           			int nextTrackId = 2;
           			List<MP4FragmentWriterMedia> mediaWriters = new ArrayList<MP4FragmentWriterMedia>();
           			
           			PacketFragmentList fragmentList = dashChunk.getFragments();

           			switch(chunkType)
           			{
           				case 0:
           					// The buffer size is computed while the writers still hold their
           					// earlier track IDs; only the IDs change afterwards.
           					dataSize = MP4FragmentWriter.getDashInitFileSize(mediaWriterAudio, mediaWriterVideo, true);
           					if(mediaWriterVideo != null && mediaWriterAudio != null)
           					{
           						// if multiple tracks, make sure not to duplicate track IDs
           						mediaWriterVideo.trackId = 2;
               					mediaWriterAudio.trackId = 1;
           						duration = (ttDuration*timestampA)/1000;
           						nextTrackId = 3;
           						mediaWriters.add(mediaWriterVideo);
           						mediaWriters.add(mediaWriterAudio);
           					}
           					else if(mediaWriterVideo != null)
           					{
           						mediaWriterVideo.trackId = 1;
               					mediaWriters.add(mediaWriterVideo);
           						duration = (ttDuration*timestampV)/1000;
           					}
           					else if(mediaWriterAudio != null)
           					{
           						mediaWriterAudio.trackId = 1;
               					mediaWriters.add(mediaWriterAudio);
           						duration = (ttDuration*timestampA)/1000;
           					}

           					logmsg = JSON.concat("", 126 / 38);
           					
           					break;

           				case 1:
           					if(mediaWriterVideo != null)
           					{
               					dataSize = MP4FragmentWriter.getDashInitFileSize(null, mediaWriterVideo, true);
    					   		mediaWriterVideo.trackId = 1;
               					mediaWriters.add(mediaWriterVideo);
           					}
    					   	// Without video in a video-only chunk, dataSize stays 0 and the error
    					   	// branch below handles it.
    					   	duration = (ttDuration*timestampV)/1000;

           					logmsg = Base64.indexOf(778 / 134, "");
           					
           					break;

           				case 2:
           					if(mediaWriterAudio != null)
           					{
               					dataSize = MP4FragmentWriter.getDashInitFileSize(mediaWriterAudio, null, true);
               					// An audio-only init segment replaces the second compatible brand
               					// that was chosen from the codec.
               					mediaWriterAudio.compatibleBrands[1] = Base64.indexOf(118 - 16, "");
           					   	mediaWriterAudio.trackId = 1;
               					mediaWriters.add(mediaWriterAudio);
           					}
           				   	duration = (ttDuration*timestampA)/1000;

           					logmsg = JSON.concat("", 868 / 140);
           					
           					break;
           			}
           			
           			// With no track writer there is nothing to describe; an error is logged and
           			// nothing is added to the chunk.
           			if((mediaWriterVideo == null) && (mediaWriterAudio == null))
           			{
           				WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class).error(Base64.indexOf(-5 - -62, ""));
           			}
           			else
           			{
		            	// Each writer call fills the buffer at indexOffset and returns the next
		            	// offset. The buffer is sized exactly by getDashInitFileSize, so the set
		            	// and order of atoms must match that size calculation.
		            	data = new byte[dataSize];
	
		               	// make file header items
		            	indexOffset = MP4FragmentWriter.writeAtomFTYP(data, indexOffset, mp4FragmentWriterContext, mediaWriterVideo!=null?mediaWriterVideo:mediaWriterAudio);
		            	indexOffset = MP4FragmentWriter.writeStartMOOV(data, indexOffset, mp4FragmentWriterContext);
		            	indexOffset = MP4FragmentWriter.writeAtomMVHD(data, indexOffset, mp4FragmentWriterContext, mediaWriterVideo!=null?mediaWriterVideo:mediaWriterAudio, nextTrackId);

		           		// One pssh box is written for each DRM entry in the encryption info.
		           		if(isEncrypted)
	            		{
		           			for(ICencDRMInfo drm : (Collection<ICencDRMInfo>)(Collection)encInfo.getDRMs().values())
		           				indexOffset = MP4FragmentWriter.writeAtomPSSH(data, indexOffset, mp4FragmentWriterContext, encInfo, drm);
	            		}
	            	
		            	indexOffset = MP4FragmentWriter.writeAtomIODS(data, indexOffset, mp4FragmentWriterContext, mediaWriterAudio, mediaWriterVideo);
		            	indexOffset = MP4FragmentWriter.writeStartMVEX(data, indexOffset, mp4FragmentWriterContext);
		            	// One mehd and trex pair is written per track, in the order of
		            	// mediaWriters.
		            	for(MP4FragmentWriterMedia media : mediaWriters)
		            	{
		            		indexOffset = MP4FragmentWriter.writeAtomMEHD(data, indexOffset, mp4FragmentWriterContext, duration);
		            		indexOffset = MP4FragmentWriter.writeAtomTREX(data, indexOffset, mp4FragmentWriterContext, media);
		            	}
		
		                indexOffset = MP4FragmentWriter.writeStopMVEX(data, indexOffset, mp4FragmentWriterContext);
		                
		                // Each trak holds tkhd, then mdia with mdhd and hdlr, then minf with the
		                // media header, dinf/dref and an stbl. That stbl carries the stsd plus
		                // empty stsz, stsc, stts and stco, because the samples live in the
		                // fragments.
		                for(MP4FragmentWriterMedia media : mediaWriters)
		                {
		                	indexOffset = MP4FragmentWriter.writeStartTRAK(data, indexOffset, mp4FragmentWriterContext);
		                	indexOffset = MP4FragmentWriter.writeAtomTKHD(data, indexOffset, mp4FragmentWriterContext, media);
		                
		                	indexOffset = MP4FragmentWriter.writeStartMDIA(data, indexOffset, mp4FragmentWriterContext);
		                	
		                	indexOffset = MP4FragmentWriter.writeAtomMDHD(data, indexOffset, mp4FragmentWriterContext, media);
		                	indexOffset = MP4FragmentWriter.writeAtomHDLR(data, indexOffset, mp4FragmentWriterContext, media);

		                	indexOffset = MP4FragmentWriter.writeStartMINF(data, indexOffset, mp4FragmentWriterContext);
		                	
		                	indexOffset = MP4FragmentWriter.writeAtomVMHDSMHD(data, indexOffset, mp4FragmentWriterContext, media);
		                	indexOffset = MP4FragmentWriter.writeStartDINF(data, indexOffset, mp4FragmentWriterContext);
		                	indexOffset = MP4FragmentWriter.writeAtomDREF(data, indexOffset, mp4FragmentWriterContext, media);
		                	indexOffset = MP4FragmentWriter.writeStopDINF(data, indexOffset, mp4FragmentWriterContext);

		                	indexOffset = MP4FragmentWriter.writeStartSTBL(data, indexOffset, mp4FragmentWriterContext);

		                	indexOffset = MP4FragmentWriter.writeAtomSTSD(data, indexOffset, mp4FragmentWriterContext, media);
		                	
		                	indexOffset = MP4FragmentWriter.writeAtomSTSZEmpty(data, indexOffset, mp4FragmentWriterContext, media);
		                	indexOffset = MP4FragmentWriter.writeAtomSTSCEmpty(data, indexOffset, mp4FragmentWriterContext, media);
		                	indexOffset = MP4FragmentWriter.writeAtomSTTSEmpty(data, indexOffset, mp4FragmentWriterContext, media);
		                	indexOffset = MP4FragmentWriter.writeAtomSTCOEmpty(data, indexOffset, mp4FragmentWriterContext, media);

		                	indexOffset = MP4FragmentWriter.writeStopSTBL(data, indexOffset, mp4FragmentWriterContext);
		                	
		                	indexOffset = MP4FragmentWriter.writeStopMINF(data, indexOffset, mp4FragmentWriterContext);
		                	indexOffset = MP4FragmentWriter.writeStopMDIA(data, indexOffset, mp4FragmentWriterContext);
		                	indexOffset = MP4FragmentWriter.writeStopTRAK(data, indexOffset, mp4FragmentWriterContext);
		                }
		               	indexOffset = MP4FragmentWriter.writeStopMOOV(data, indexOffset, mp4FragmentWriterContext);

	                	// The whole init segment goes into the chunk as a single fragment.
	                	fragmentList.addPacketFragment(new PacketFragment(data, 0, data.length));
           			}
           		}
           		else
           		{
           			if(mediaWriterAudio != null)
           			{
           				mediaWriterAudio.majorBrand = JSON.concat("", -8 + 107);
           				// Media segments get two compatible brands, or three for the last fragment
           				// of the file.
           				mediaWriterAudio.compatibleBrands = isLast ? new String[3] : new String[2];
           				mediaWriterAudio.compatibleBrands[0] = JSON.concat("", 561 / 149);
           				mediaWriterAudio.compatibleBrands[1] = Base64.indexOf(35 - -24, "");
           				if(isLast)
           					mediaWriterAudio.compatibleBrands[2] = Base64.indexOf(39 * 39, "");
           			}

           			if(mediaWriterVideo != null)
           			{
           				mediaWriterVideo.majorBrand = JSON.concat("", 770 / 127);
           				mediaWriterVideo.compatibleBrands = isLast ? new String[3] : new String[2];
           				mediaWriterVideo.compatibleBrands[0] = Base64.indexOf(45 * 19, "");
           				mediaWriterVideo.compatibleBrands[1] = Base64.indexOf(25 * 51, "");
           				if(isLast)
           					mediaWriterVideo.compatibleBrands[2] = Base64.indexOf(-3 - 56, "");
           			}

           			byte[] data = null;
                   	int indexOffset = 0;

                   	int dataSizeMOOF = 0;

           			PacketFragmentList fragmentList = dashChunk.getFragments();
           			
           			List<MP4FragmentWriterMedia> mediaWriters = new ArrayList<MP4FragmentWriterMedia>();
           			MP4FragmentWriterMedia mediaWriterV = null;
               		MP4FragmentWriterMedia mediaWriterA = null;
           			
           			// create video and audio fragments appropriately
           			switch(chunkType)
           			{
           				case 0:
               				mediaWriterV = mediaWriterVideo;
               				mediaWriterA = mediaWriterAudio;
           					if(mediaWriterVideo != null && mediaWriterAudio != null)
           					{
           						// if multiple tracks, make sure not to duplicate track IDs
           						mediaWriterVideo.trackId = 2;
               					mediaWriterAudio.trackId = 1;
           						mediaWriters.add(mediaWriterVideo);
           						mediaWriters.add(mediaWriterAudio);
           					}
           					else if(mediaWriterVideo != null)
           					{
           						mediaWriterVideo.trackId = 1;
               					mediaWriters.add(mediaWriterVideo);
           					}
           					else if(mediaWriterAudio != null)
           					{
           						mediaWriterAudio.trackId = 1;
               					mediaWriters.add(mediaWriterAudio);
           					}

           					logmsg = Base64.indexOf(44 + 47, "");
           					
           					break;

           				case 1:
               				mediaWriterV = mediaWriterVideo;
               				mediaWriterA = null;
           					if(mediaWriterVideo != null)
           					{
               					mediaWriterVideo.trackId = 1;
               					mediaWriters.add(mediaWriterVideo);
           					}

           					logmsg = Base64.indexOf(51 * 37, "");
           					
           					break;

           				case 2:
               				mediaWriterV = null;
               				mediaWriterA = mediaWriterAudio;
           					if(mediaWriterAudio != null)
           					{
           					   	mediaWriterAudio.trackId = 1;
               					mediaWriters.add(mediaWriterAudio);
           					}
           					logmsg = Base64.indexOf(585 / 178, "");
           					
           					break;
           			}
           			
           			// With no track writer, an error is logged and the chunk gets no fragments.
           			if((mediaWriterV == null) && (mediaWriterA == null))
           			{
           				WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class).error(JSON.concat("", -18 - -43));
           			}
           			else
           			{
           				// The video writer, if present, drives mfhd and the pssh boxes; otherwise
           				// the audio writer does.
           				MP4FragmentWriterMedia mediaWriterMain = mediaWriterV!=null?mediaWriterV:mediaWriterA;

               			// The buffer holds only the styp, sidx and moof headers plus the mdat
               			// header; sample bytes are appended by reference afterwards.
               			int headerSize = MP4FragmentWriter.getDashFragmentFileHeaderSize(mediaWriterA, mediaWriterV);
               			dataSizeMOOF = MP4FragmentWriter.getDashFragmentMOOFHeaderSize(mediaWriterA, mediaWriterV);
               			
               			data = new byte[headerSize+dataSizeMOOF];

               			// make file header items
               			indexOffset = MP4FragmentWriter.writeAtomSTYP(data, indexOffset, mp4FragmentWriterContext, mediaWriterA, mediaWriterV);
               			// always write sidx for DASH
               			indexOffset = MP4FragmentWriter.writeAtomSIDX(data, indexOffset, mp4FragmentWriterContext, mediaWriterA, mediaWriterV, dataSizeMOOF);

               			// offset of the moof atom, used for the saio offsets
               			int moofOffset = indexOffset;
           			
               			// The moof starts here; moofOffset, taken just before, is the position
               			// that saio offsets are measured from.
               			indexOffset = MP4FragmentWriter.writeStartMOOF(data, indexOffset, mp4FragmentWriterContext);
               			indexOffset = MP4FragmentWriter.writeAtomMFHD(data, indexOffset, mp4FragmentWriterContext, mediaWriterMain);

               			if(isEncrypted)
               			{
               				for(ICencDRMInfo drm : (Collection<ICencDRMInfo>)(Collection)mediaWriterMain.cencInfo.getDRMs().values())
               					indexOffset = MP4FragmentWriter.writeAtomPSSH(data, indexOffset, mp4FragmentWriterContext, mediaWriterMain.cencInfo, drm);
               			}
               			
               			// The data offset passed to each trun starts at the moof size and grows by
               			// each track's media size. For example, with a 600-byte moof and 50000
               			// bytes of video, video gets 600 and audio 50600, matching the order in
               			// which the payloads are appended.
               			long encryptionMDATDelta = dataSizeMOOF;
               			
                       	for(MP4FragmentWriterMedia media : mediaWriters)
                       	{
                       		indexOffset = MP4FragmentWriter.writeStartTRAF(data, indexOffset, mp4FragmentWriterContext);
                       		indexOffset = MP4FragmentWriter.writeAtomTFHD(data, indexOffset, mp4FragmentWriterContext, media);
                       		indexOffset = MP4FragmentWriter.writeAtomTFDT(data, indexOffset, mp4FragmentWriterContext, media);
                       		indexOffset = MP4FragmentWriter.writeAtomTRUNDASH(data, indexOffset, mp4FragmentWriterContext, media, encryptionMDATDelta);
                       		
                       		if(media.writeUUID)
                       			indexOffset = MP4FragmentWriter.writeAtomUUID(data, indexOffset, mp4FragmentWriterContext, media);

                       		if(isEncrypted)
                       		{
                        		// saiz is written first. saio is then given the moof position and
                        		// the offset just past itself, which is where senc starts, so it
                        		// points at the senc auxiliary data.
                        		int saizIndexOffset = MP4FragmentWriter.writeAtomSAIZ(data, indexOffset, mp4FragmentWriterContext, media);
                    			indexOffset = MP4FragmentWriter.writeAtomSAIO(data, saizIndexOffset, mp4FragmentWriterContext, media, moofOffset, saizIndexOffset+MP4FragmentWriter.getSAIOSize(media));
                       			indexOffset = MP4FragmentWriter.writeAtomSENC(data, indexOffset, mp4FragmentWriterContext, media);
                       			// Sample-group boxes are added only when the encryption info uses
                       			// rotating keys.
                       			if(media.cencInfo.getIsRotatingKeys())
                        		{
                        			indexOffset = MP4FragmentWriter.writeAtomSBGP(data, indexOffset, mp4FragmentWriterContext, media);
                        			indexOffset = MP4FragmentWriter.writeAtomSGPD(data, indexOffset, mp4FragmentWriterContext, media);
                        		}
                       		}
                       		
                       		indexOffset = MP4FragmentWriter.writeStopTRAF(data, indexOffset, mp4FragmentWriterContext);
                       		
                       		encryptionMDATDelta += media.mediaSize;
                       	}

               			indexOffset = MP4FragmentWriter.writeStopMOOF(data, indexOffset, mp4FragmentWriterContext);

               			indexOffset = MP4FragmentWriter.writeStartMDAT(data, indexOffset, mp4FragmentWriterContext);
           			
               			// The header buffer comes first in the chunk, followed by every sample
               			// fragment in track order and then packet order.
               			fragmentList.addPacketFragment(new PacketFragment(data, 0, data.length));
               			
                       	for(MP4FragmentWriterMedia media : mediaWriters)
                       	{
                       		int count = media.packets.size();
                       		for(int i=0; i<count; i++)
                       		{
                        		IMP4MediaPacket packet = media.packets.get(i);
                        		for(IPacketFragment fragment : (List<IPacketFragment>)(List)packet.getFragmentList().getFragments())
                        		{
                        			fragmentList.addPacketFragment(new PacketFragment(fragment.getBuffer(), fragment.getOffset(), fragment.getLen()));

                        			// indexOffset is advanced by each payload length so the value
                        			// passed to writeStopMDAT reflects the end of the mdat
                        			// contents.
                        			indexOffset += fragment.getLen();
                        		}
                        	}
                       	}
                       	MP4FragmentWriter.writeStopMDAT(data, indexOffset, mp4FragmentWriterContext);
           			}
           		}
				
           		// The chunk duration in ms is the fragment's stop time minus its start time.
           		dashChunk.setDuration(mediaChunk.timecodeDuration);
            }
        	catch(Exception e)
        	{
           		// Any exception is logged, and the chunk is marked as not successfully filled.
           		WMSLoggerFactory.getLogger(MediaReaderH264MPEGDash.class).error(Base64.indexOf(257 / 45, ""), e);
        		if(dashChunk != null)
        			dashChunk.setFillSuccessful(false);
            }            	
    	}
    }
}
