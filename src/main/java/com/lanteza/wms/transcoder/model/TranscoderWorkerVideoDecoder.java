/*
 * Runs a worker that decodes a live stream's video packets through a native decoder and hands the
 * decoded frames to the video scaler. Packets come in through handlePacket, which queues them on
 * the shared session video and wakes the worker. run then picks, under the session video's lock,
 * the next packet and decoder frame slot, and drops frames the key-frame filter rejects.
 * decodePacket1 runs outside that lock: it reads codec config packets for size and frame rate,
 * creates the native decoder and encoder buffers once, and sets up every encoder before it submits
 * any frame. Each submitted frame is kept by timecode in decodedFrames, so the timecode the
 * decoder reports back can be matched to its frame. In deinterlace double-rate mode, each matched
 * frame also queues a get-frame request at the front of the packet queue.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.OnMetadataBasic;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class TranscoderWorkerVideoDecoder extends TranscoderWorkerBase
{
	/**
	 * Set once in init; sessionVideo also supplies the lock that run, handlePacket,
	 * incDecoderCurrentFrame and the scaler handoff all synchronize on.
	 */
	private TranscoderStreamSourceVideo sourceVideo = null;
	private TranscoderSessionVideo sessionVideo = null;
	private TranscoderWorkerVideoScaler videoScaler = null;
	
	/**
	 * Stays true until the first codec config arrives while at least one encoder exists; frames
	 * are not decoded before then.
	 */
	private boolean decoderPending = true;
	/**
	 * Cleared once every encoder has received the source width, height and frame rate from the
	 * first codec config packet.
	 */
	private boolean sourceParamsPending = true;
	/**
	 * Frames given to the native decoder but not yet returned, keyed by absolute timecode plus
	 * composition offset; sorted so headMap can find and drop older entries once a later timecode
	 * comes back.
	 */
	private TreeMap<Long, TranscoderDecodedFrame> decodedFrames = new TreeMap<Long, TranscoderDecodedFrame>();

	/**
	 * When decodedFrames holds this many entries at a key frame, the decoder is recreated; zero or
	 * less turns the check off. init replaces the default with the session's setting.
	 */
	private int pendingFrameMax = 150;

	/**
	 * Last codec config the decoder accepted, including its five header bytes, replayed into a
	 * recreated decoder after a reset.
	 */
	private byte[] codecConfigCopy = null;
	/**
	 * Size of the NAL length field read from the AVCC (H.264) or HVCC (H.265) config; 4 is used
	 * until a config has been parsed. Needed to split frames when searching for in-band config and
	 * SEI units.
	 */
	private int nalUnitLength = 4;
	private int hevcNalUnitLength = 4;
	/**
	 * Counts native decode and get-frame calls; shown in every context string and used to report
	 * codec usage every 100 calls.
	 */
	private long decodeCallCount = 0;
	private boolean logFrameRateMissing = true;
	private boolean logFrameRateMax = true;
	/**
	 * True until the decoder accepts a config; while true, every non-config frame is scanned for
	 * in-band parameter sets that can stand in for a config packet.
	 */
	private boolean firstCodecConfigPending = true;
	/**
	 * Set when the decoder rejects a config, so the next config attempt recreates the decoder
	 * before trying again.
	 */
	private boolean firstCodecConfigFailed = false;
	private boolean logCodecInfo = true;
	private boolean firstPacketPending = true;
	
	private boolean deinterlaceDoubleRate = false;
	/**
	 * Frame rate passed to the encoders, doubled in double-rate mode; for example 29.97 becomes
	 * 59.94.
	 */
	private double decodeFrameRate = 0;
	
	/**
	 * Last packet submitted for decoding; double-rate mode wraps it again to request the second
	 * output frame.
	 */
	private TranscoderAMFPacketHolder lastPacket = null;
	
	/**
	 * Codec id and implementation are reported to the usage tracker; the codec version is sent to
	 * the native decoder when it is created.
	 */
	private int decodeVideoCodec = -1;
	private int decodeImplementation = -1;
	private int decoderCodecVersion = 0;

	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamSourceVideo sourceVideo)
	{
		contextStr = liveStreamTranscoder.getContextStr();
		super.init(liveStreamTranscoder);
		
		// These settings come from transcodingSession, so they are read only after super.init has
		// run.
		this.pendingFrameMax = this.transcodingSession.getDecoderVideoPendingFrameMax();
		this.sessionVideo = this.transcodingSession.getSessionVideo();
		this.lock = sessionVideo.getLock();
		this.sourceVideo = sourceVideo;
		this.videoScaler = transcodingSession.getVideoScalerWorker();
		this.deinterlaceDoubleRate = sourceVideo.isDeinterlaceDoubleRate();
		this.decodeImplementation = sourceVideo.getImplementation();

		// Double-rate mode is fixed at init and logged once here.
		if(deinterlaceDoubleRate)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.indexOf(-16 - -34, "")+getContextStr()+Base64.indexOf(633 / 119, ""));
		}
	}

	@Override
	public String getContextStr()
	{
		// Adding decodeCallCount lets each log line show how many decode calls had run by then.
		return contextStr + Base64.indexOf(-1 - 6, "") + decodeCallCount;
	}

	/**
	 * Creates the native encoder buffer sets and then one buffer per encoder frame size, scaled
	 * from the decoded width and height. Called once, from decodePacket1, and only when the config
	 * gave positive dimensions.
	 */
	public void allocateEncoderBuffers(long frameWidth, long frameHeight)
	{
		long res = 0;
		try
		{
			// One buffer set per encoder frame; if the native call fails or throws, res stays
			// non-zero or zero as set and a non-zero result ends the method before any sizes are
			// added.
			long encoderTotalFrames = this.sessionVideo.getEncoderTotalFrames();
			res = this.nativeSession.videoEncoderBufferSetsCreate(nativeObj, encoderTotalFrames);
			doNativeLogging();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.indexOf(2 - -51, "")+getContextStr()+JSON.concat("", 1031 / 217), e);
		}
		if(res != 0)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.concat("", -61 - -46)+getContextStr()+JSON.concat("", 1154 / 195)+this.sessionVideo.getEncoderTotalFrames());
			return;
		}
		try
		{
			List<TranscoderVideoFrameSizeHolder> vfsList = this.sessionVideo.getEncoderFrameSizes();
			for(TranscoderVideoFrameSizeHolder vfsHolder : vfsList)
			{
				// The holder turns its configured frame size into real pixel dimensions for this
				// source before the buffer is requested.
				vfsHolder.calculateActualSize(frameWidth, frameHeight);

				TranscoderLongByReference frameIndex = new TranscoderLongByReference();
				// Preset to -1 so a native call that never writes an index counts as a failure
				// below.
				frameIndex.value = -1;

				TranscoderVideoFrameSize vfs = vfsHolder.getVideoFrameSize();
				try
				{
					res = nativeSession.videoEncoderBufferAdd(nativeObj, vfsHolder.getActualWidth(), vfsHolder.getActualHeight(), vfs.getFitMode(), vfs.getFourcc(), vfs.getScaleMode(), frameIndex);
					doNativeLogging();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.concat("", 630 / 162)+getContextStr()+Base64.indexOf(17 * 5, "")+vfsHolder.toString()+JSON.concat("", 1453 / 250), e);
				}
				// A failed size is logged and skipped; its holder keeps no frame index, and the
				// loop goes on to the other sizes.
				if(res != 0 || frameIndex.value < 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.indexOf(9 * 43, "")+getContextStr()+JSON.concat("", 45 - 14)+vfsHolder.toString()+JSON.concat("", 76 + 24));
					continue;
				}
				
				// The stored index links this frame size to the native buffer it writes into.
				vfsHolder.setFrameIndex(frameIndex.value);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.indexOf(57 - 32, "")+getContextStr()+JSON.concat("", 59 * 59), e);
		}		
	}

	/**
	 * Builds the native decoder in a fixed order: frame size limits, create, GPU id, decode
	 * parameters, apply, optional parameter dump, initialize. A non-zero result at any step is
	 * logged and the later steps still run. Called on the first config, again after a rejected
	 * config, and on each reset.
	 */
	private final void createDecoder(int codecId, int codecVersion, boolean doLogging)
	{
		try
		{
			long res = 0;
			
			TranscoderStreamSource source = liveStreamTranscoder.getTranscodingStream().getSource();
			// Size limits are only set when the transcoding stream has a source.
			if(source != null)
			{
				nativeSession.videoDecoderSetFrameSizeLimits(nativeObj, source.getDecoderFrameSizeWidthMax(), source.getDecoderFrameSizeHeightMax(),
						source.getDecoderFrameSizeWidthMin(), source.getDecoderFrameSizeHeightMin());
				doNativeLogging();
			}
			
			// The decoder implementation is chosen by the transcoder for this codec id; the
			// source's fourcc is passed as well.
			res = this.nativeSession.videoDecoderCreate(nativeObj, codecId, codecVersion, liveStreamTranscoder.getDecoderVideoImplementation(codecId), this.sourceVideo.getFourcc());
			doNativeLogging();
			if(res != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.indexOf(-16 - -31, "")+getContextStr()+JSON.concat("", -16 - -54)+res);
			}

			res = nativeSession.videoDecoderSetGPUID(nativeObj, this.sourceVideo.getGPUID());
			doNativeLogging();
			if(res != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.indexOf(86 - 53, "")+getContextStr()+JSON.concat("", 25 * 35)+res);
			}
			
			Map<String, String> decodingParameters = sourceVideo.getEncodingParameters();
			// Parameters are only resolved and sent when the source defines at least one.
			if(decodingParameters != null && decodingParameters.size() > 0)
			{
				List<TranscoderNativeParameterValue> pvList = TranscoderNativeParameterInfo.resolveVideoDecodeParameters(decodingParameters, 0);
				if(pvList != null && pvList.size() > 0)
				{
					TranscoderNativeParameterValue[] pvArray = new TranscoderNativeParameterValue[pvList.size()];
					// The native call takes an array, so the resolved list is copied into one
					// sized to match.
					pvArray = pvList.toArray(pvArray);
					res = nativeSession.videoDecoderSetParameterValues(nativeObj, pvArray);
	    			doNativeLogging();
					if(res != 0)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.indexOf(29 * 37, "")+getContextStr()+JSON.concat("", 197 / 48)+res);
					}
				}
			}
			
			// Apply runs after any parameter values were set so they take effect before
			// initialization.
			res = nativeSession.videoDecoderApplyParameters(nativeObj);
			doNativeLogging();
			if(res != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.concat("", 4 + 71)+getContextStr()+JSON.concat("", 3 * 59)+res);
			}

			// The current parameter values are dumped only on the first creation, when doLogging
			// is true, and only if the source asks for it.
			if(doLogging && sourceVideo.isLogDecodingParameters())
			{
    			List<TranscoderNativeParameterHolder> decParamList = TranscoderNativeParameterInfo.getVideoDecodeParameterListByImplementation(0, true);
    			if(decParamList != null && decParamList.size() > 0)
    			{
    				TranscoderNativeParameterValue[] decParams = new TranscoderNativeParameterValue[decParamList.size()];
    				decParams = decParamList.toArray(decParams);
    				res = nativeSession.videoDecoderGetParameterValues(nativeObj, decParams);
					doNativeLogging();
    				if(res != 0)
    				{
    					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.concat("", -10 - -20)+getContextStr()+Base64.indexOf(63 * 43, "")+res);
    				}
    				else
    				{
    					WMSLogger wmsLogger = WMSLoggerFactory.getLogger(TranscoderSession.class);
    					
		    			wmsLogger.info(Base64.indexOf(103 + 52, "")+getContextStr()+Base64.indexOf(736 / 137, ""));
		    			for (int i = 0; i < decParams.length; i++)
		    			{
		    				// The list holds parameter holders, so each array element can be cast
		    				// back to read its name, type and description.
		    				TranscoderNativeParameterHolder pi = (TranscoderNativeParameterHolder)decParams[i];
		    				wmsLogger.info(JSON.concat("", 215 / 65)+pi.dataTypeToString()+Base64.indexOf(41 * 13, "")+pi.getDescription());
		    				wmsLogger.info(pi.getGroupName()+""+pi.getVariableName()+Base64.indexOf(15 * 41, "")+pi.valueToString());
		    			}
    				}
    			}
			}
			
			// Initialization comes last, after every parameter has been applied.
			res = this.nativeSession.videoDecoderInitialize(nativeObj);
			doNativeLogging();
			if(res != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.indexOf(9 * 29, "")+getContextStr()+Base64.indexOf(270 / 75, "")+res);
			}
			
			// Codec info is logged once, on the first creation; afterwards the source's log stop
			// flag is set.
			if(doLogging)
			{
				MediaCodecInfoVideo codecInfo = sessionVideo.getCodecInfo();
				
				StringBuffer codecInfoStr = new StringBuffer();
				if(codecInfo != null)
				{
					codecInfoStr.append(Base64.indexOf(74 + 10, "")+FLVUtils.videoCodecToString(codecInfo.getCodecId())+Base64.indexOf(57 * 27, ""));
					// For codec ids 7 and 12, profile and level are printed through the H.264
					// helpers; other codecs print the raw numbers.
					codecInfoStr.append(Base64.indexOf(11 * 35, "")+((codecInfo.getCodecId() == 7 ||
							codecInfo.getCodecId() == 12) ?
								H264Utils.profileIDCToString(codecInfo.getVideoProfile()):
								codecInfo.getVideoProfile()+"")+Base64.indexOf(1002 / 146, ""));
					codecInfoStr.append(JSON.concat("", 38 + 125)+((codecInfo.getCodecId() == 7 ||
							codecInfo.getCodecId() == 12) ?
								H264Utils.levelIDCToString(codecInfo.getVideoLevel()):
								codecInfo.getVideoLevel()+"")+JSON.concat("", 893 / 149));
					codecInfoStr.append(JSON.concat("", 47 * 55)+codecInfo.getVideoWidth()+""+codecInfo.getVideoHeight()+Base64.indexOf(-31 - 50, ""));
					codecInfoStr.append(JSON.concat("", 45 - -25)+codecInfo.getDisplayWidth()+""+codecInfo.getDisplayHeight()+JSON.concat("", 651 / 100));
					codecInfoStr.append(Base64.indexOf(-57 - -54, "")+codecInfo.getFrameRate());
				}
				
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(""+codecInfoStr.toString()+"", null, JSON.concat("", 31 - -23), "", 200, liveStreamTranscoder.getStreamName());
				
				this.sourceVideo.setLogStop(true);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(JSON.concat("", 9 * 61)+getContextStr()+Base64.indexOf(994 / 237, ""), e);
		}	
	}

	/**
	 * Sizes the native decoder's frame pool to the session's decoder total frames; decodePacket1
	 * uses that same count as the modulus that picks a slot.
	 */
	private final void createDecoderBuffers()
	{
		try
		{
			long res = 0;
			
			res = this.nativeSession.videoDecoderBuffersCreate(nativeObj, this.sessionVideo.getDecoderTotalFrames());
			doNativeLogging();
			// A failure is only logged; decoding still goes ahead.
			if(res != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.concat("", 1298 / 246)+getContextStr()+Base64.indexOf(-15 + 87, "")+res);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(JSON.concat("", 8 - -12)+getContextStr()+Base64.indexOf(3 * 53, ""), e);
		}	
	}

	@Override
	protected boolean isWorkWaiting()
	{
		// Once the worker is inactive it reports no work, whatever is queued.
		synchronized (lock)
		{
			if(!active)
				return false;
			
			return this.sessionVideo.isDecoderWorkWaiting();
		}
	}

	public void handlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		// Queuing and waking happen under the session lock, so run sees either the whole change or
		// none of it.
		synchronized(lock)
		{
			this.sessionVideo.addPacket(new TranscoderAMFPacketHolder(amfPacket));
			runIfNeeded();
		}
	}

	public void incDecoderCurrentFrame()
	{
		synchronized(lock)
		{
			// Advancing the session's decoder frame counter is followed by runIfNeeded so the
			// worker checks getDecoderNextFrame again.
			this.sessionVideo.incDecoderCurrentFrame();
			runIfNeeded();
		}
	}

	/**
	 * Loops until there is nothing to do. Under the lock it checks for activity, a free decoder
	 * frame slot and a packet, and decides whether to decode. It then calls decodePacket1 outside
	 * the lock. Each exit clears isRunning and calls runIfNeeded before returning.
	 */
	@Override
	public void run()
	{
		long decoderNextFrame = -1;
		int loopCount = 0;
		
		TranscoderAMFPacketHolder packetHolder;
		
		long lastDecoderFrame = -1;
		
		boolean decodeFrame = false;
		
		while(true)
		{
			try
			{
				packetHolder = null;
				AMFPacket packet = null;
				
				// while a packet is still in process, a null holder only polls the decoder
				decodeFrame = true;
				
				synchronized(lock)
				{
					if(!active)
					{
						isRunning = false;
						runIfNeeded();
						return;
					}
					
					// A negative value means no decoder frame slot is free, so the worker stops
					// until something wakes it.
					decoderNextFrame = this.sessionVideo.getDecoderNextFrame();

					if(decoderNextFrame < 0)
					{
						isRunning = false;
						runIfNeeded();
						return;
					}
					
					boolean checkSecondTrack = false;
					
					// In double-rate mode a get-frame request at the head of the queue is popped
					// even while a packet is in process.
					if(deinterlaceDoubleRate)
					{
						TranscoderAMFPacketHolder ph = this.sessionVideo.peekPacket();
						if(ph != null)
							checkSecondTrack = ph.isDoubleRateGetFrame;
					}
					
					// Nothing is popped while a packet is in process, unless the head is a
					// get-frame request; packetHolder then stays null and decodePacket1 only polls
					// the decoder.
					if(checkSecondTrack || !this.sessionVideo.isPacketInProcess())
					{
						packetHolder = this.sessionVideo.popPacket();
						if(packetHolder == null)
						{
							isRunning = false;
							runIfNeeded();
							return;
						}
						
						packet = packetHolder.packet;
						
						if(packet != null)
						{
							// Codec config packets skip the filter and are always passed on.
							if(!FLVUtils.isVideoCodecConfig(packet))
							{
								boolean isCurrentKeyFrame = FLVUtils.isVideoKeyFrame(packet);
								boolean isLastKeyFrame = this.sessionVideo.isLastDecodeKeyFrame();
								
								if(packetHolder.isDoubleRateGetFrame)
								{
									// A get-frame request reuses a key frame's packet but is never
									// counted as a new key frame.
									isCurrentKeyFrame = false;
								}
								
								int decodeFilter = this.sessionVideo.getDecoderFilter();
								
								// Filter 255 drops every non-config frame; filter 1 keeps a frame
								// only when it or the last decoded frame is a key frame; any other
								// value keeps all frames. For example, with filter 1 and K, P, P
								// the key frame and the first P are decoded and the second P is
								// dropped.
								if(decodeFilter != 255 &&
										(decodeFilter != 1 ||
											(isCurrentKeyFrame || isLastKeyFrame)))
								{
									// While the session waits for a key frame, frames are dropped;
									// the first key frame clears the wait and is decoded.
									if(this.sessionVideo.isWaitForKeyFrame())
									{
										if(isCurrentKeyFrame)
										{
											this.sessionVideo.setWaitForKeyFrame(false);
										}
										else
										{
											decodeFrame = false;
										}
									}
								}
								else
								{
									decodeFrame = false;
								}
							}
						}
					}
					
					if(decodeFrame)
					{
						loopCount++;
					}
				}
				
				// Decoding runs outside the lock so slow native calls do not block handlePacket.
				if(decodeFrame)
					decodePacket1(packetHolder, decoderNextFrame);
			}
			catch(Exception e)
			{
				// An exception is logged and the loop goes on to the next packet.
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.indexOf(57 - -41, "")+getContextStr()+JSON.concat("", 524 / 75), e);
			}
		}
	}
	
	/**
	 * Looks for a frame rate when the codec config has none: first the RTP video track's info,
	 * then the onMetaData packet from the stream's metadata provider. Returns 0 if neither gives
	 * one.
	 */
	private final double getFrameRateFromStream()
    {
    	double frameRate = 0;
    	
    	IMediaStream stream = liveStreamTranscoder.getStream();
    	if(stream != null)
    	{
        	if(frameRate <= 0)
        	{
        		RTPStream rtpStream = stream.getRTPStream();
        		if(rtpStream != null)
        		{
        			RTPTrack videoTrack = rtpStream.getVideoTrack();
        			if(videoTrack != null)
        			{
    					String frameRateStr = videoTrack.getTrackInfo(Base64.indexOf(88 - 48, ""));
    					if(frameRateStr != null)
    					{
    						try
    						{
    							// A value that does not parse is ignored and leaves the rate at 0
    							// so the metadata is tried next.
    							frameRate = Double.parseDouble(frameRateStr);
    						}
    						catch(Exception e)
    						{
    						}
    					}
        			}
        		}
        	}
        	
        	if(frameRate <= 0)
        	{
        		IMediaStreamMetaDataProvider metaProvider = stream.getMetaDataProvider();
        		if(metaProvider != null)
        		{
        			List<AMFPacket> metaPackets = new ArrayList<AMFPacket>();
        			
        			// The metadata packets are built for the later of the stream's audio and video
        			// timecodes; only the first packet is read.
        			long sourceTS = Math.max(stream.getAudioTC(), stream.getVideoTC());
        			metaProvider.onStreamStart(metaPackets, sourceTS);
        
        			if(metaPackets.size() > 0)
        			{
        				AMFPacket metaPacket = metaPackets.get(0);
        				OnMetadataBasic meta = FLVUtils.getOnMetadataData(metaPacket);
        				if(meta != null)
        				{
        					frameRate = meta.framerate;
        				}
        			}
        		}
        	}
    	}
    	return frameRate;
    }
	
	/**
	 * Does one step of decoding. Unless the holder is a get-frame request or null, it submits the
	 * packet, handling codec config, pass-through, resets, frame info and timecode tracking. Then
	 * it polls the native decoder for output and hands matched frames to the scaler.
	 */
	private final void decodePacket1(TranscoderAMFPacketHolder packetHolder, long currentFrame)
	{
		AMFPacket packet = null;
		boolean isDoubleRateGetFrame = false;
		
		if(packetHolder != null)
		{
			packet = packetHolder.packet;
			isDoubleRateGetFrame = packetHolder.isDoubleRateGetFrame;
		}
		// Set after each native call so doNativeLogging runs once at the end, even when the
		// labeled block is left early.
		int optional_logging = 0;
		decode:
		try
		{
			long result = 0;
			// The decoder's frame pool size; output slots wrap around it.
			long totalFrames = this.sessionVideo.getDecoderTotalFrames();
			
			// Get-frame requests and null holders skip submission and go straight to polling.
			if(!isDoubleRateGetFrame && packet != null)
			{
				// only video packets are handled here
				if(packet.getType() != IVHost.CONTENTTYPE_VIDEO)
					break decode;
				
				boolean decoding = true;
				
				// Pass-through encoders get the raw packet. If every encoder is pass-through, the
				// frame counts as sent and is not decoded, but config packets are still parsed
				// below.
				if(this.sessionVideo.getPassThroughCount() > 0)
				{
					int encoderCount = 0;
					for(TranscoderWorkerVideoEncoder encoderWorker : transcodingSession.getVideoEncoderWorkers())
					{
						if(encoderWorker.isPassThrough())
						{
							encoderWorker.addPassThroughPacket(packet);
						}
						else
						{
							encoderCount++;
						}
					}
					
					if(encoderCount == 0)
					{
						decoding = false;
						this.sessionVideo.incDecoderSentFrames();
						this.sessionVideo.markEncoderAllFramesDone();
					}
				}
				
				boolean isVideoCodecConfig = FLVUtils.isVideoCodecConfig(packet);
				boolean isKeyFrame = FLVUtils.isVideoKeyFrame(packet);
				
				// Config packets leave the last key frame state alone, which run uses for filter
				// 1.
				if(!isVideoCodecConfig)
				{
					this.sessionVideo.setLastDecodeKeyFrame(isKeyFrame);
				}
				
				byte[] packetData = packet.getData();
				
				// The first five bytes are the video header read by FLVUtils; with nothing after
				// them there is no payload, so the packet is skipped. Payload offsets below all
				// start at 5.
				if(packetData.length <= 5)
					break decode;
				
				long timecode = packet.getAbsTimecode();
				long offset = FLVUtils.getVideoTimecodeOffset(packet);
				long frameType = FLVUtils.getFrameType(packetData[0]);
				
				int codecId = FLVUtils.getVideoCodec(packetData[0]);
				int codecVersion = 0;
				// The absolute timecode plus the composition offset is the key the decoder reports
				// back; for example 1000 plus 66 gives 1066.
				timecode = timecode + offset;
				
				if(isVideoCodecConfig)
				{
					int width = 0;
					int height = 0;
					double frameRate = 0;
					MediaCodecInfoVideo codecInfo = null;
					
					// Each codec branch parses the config after the header, stores it on the
					// session, and publishes a MediaCodecInfoVideo that holds a copy of the config
					// bytes. An id with no branch leaves width, height and frame rate at 0.
					switch(codecId)
					{
						case 7:
						{
							H264CodecConfigInfo avccInfo = H264Utils.decodeAVCC(packetData, 5);
							if(avccInfo != null)
							{
								this.sessionVideo.setDecoderConfigInfo(avccInfo);
								// The NAL length is kept for in-band config and SEI extraction on
								// later frames.
								this.nalUnitLength = avccInfo.getNALUnitLen();
								width = avccInfo.displayWidth;
								height = avccInfo.displayHeight;
								frameRate = avccInfo.frameRate;
								codecInfo = new MediaCodecInfoVideo();
								byte[] codecConfig = new byte[packetData.length - 5];
								System.arraycopy(packetData, 5, codecConfig, 0, codecConfig.length);
								codecInfo.setCodecId(codecId);
								codecInfo.setVideoLevel(avccInfo.levelIDC);
								codecInfo.setVideoProfile(avccInfo.profileIDC);
								codecInfo.setVideoWidth(avccInfo.width);
								codecInfo.setVideoHeight(avccInfo.height);
								codecInfo.setDisplayWidth(avccInfo.displayWidth);
								codecInfo.setDisplayHeight(avccInfo.displayHeight);
								codecInfo.setFrameRate(avccInfo.frameRate);
								codecInfo.setCodecConfig(codecConfig);
								this.sessionVideo.setCodecInfo(codecInfo);
								this.liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(codecInfo);
							}
							break;
						}
						case 12:
						{
							H265CodecConfigInfo hvccInfo = H265Utils.decodeHVCC(packetData, 5, packetData.length-5);
							if(hvccInfo != null)
							{
								this.sessionVideo.setDecoderConfigInfo(hvccInfo);
								this.hevcNalUnitLength = hvccInfo.getNALUnitLen();
								width = hvccInfo.getDisplayWidth();
								height = hvccInfo.getDisplayHeight();
								frameRate = hvccInfo.getFrameRate();
								codecInfo = new MediaCodecInfoVideo();
								byte[] codecConfig = new byte[packetData.length - 5];
								System.arraycopy(packetData, 5, codecConfig, 0, codecConfig.length);
								codecInfo.setCodecId(codecId);
								codecInfo.setVideoLevel(hvccInfo.getLevel());
								codecInfo.setVideoProfile(hvccInfo.getProfile());
								codecInfo.setVideoWidth(hvccInfo.getFrameWidth());
								codecInfo.setVideoHeight(hvccInfo.getFrameHeight());
								codecInfo.setDisplayWidth(hvccInfo.getDisplayWidth());
								codecInfo.setDisplayHeight(hvccInfo.getDisplayHeight());
								codecInfo.setFrameRate(hvccInfo.getFrameRate());
								codecInfo.setCodecConfig(codecConfig);
								this.sessionVideo.setCodecInfo(codecInfo);
								this.liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(codecInfo);
							}
							break;
						}
				        case 10:
				        {
				        	MPEG4CodecConfigInfo mpeg4Info = MPEG4Utils.decodeConfigBytes(packetData, 5, packetData.length-5);
				        	if(mpeg4Info != null)
				        	{
								this.sessionVideo.setDecoderConfigInfo(mpeg4Info);
								width = mpeg4Info.displayWidth;
								height = mpeg4Info.displayHeight;
								frameRate = mpeg4Info.frameRate;
								codecInfo = new MediaCodecInfoVideo();
								byte[] codecConfig = new byte[packetData.length - 5];
								System.arraycopy(packetData, 5, codecConfig, 0, codecConfig.length);
								codecInfo.setCodecId(codecId);
								codecInfo.setVideoLevel(mpeg4Info.level);
								codecInfo.setVideoProfile(mpeg4Info.profile);
								codecInfo.setVideoWidth(mpeg4Info.frameWidth);
								codecInfo.setVideoHeight(mpeg4Info.frameHeight);
								codecInfo.setDisplayWidth(mpeg4Info.displayWidth);
								codecInfo.setDisplayHeight(mpeg4Info.displayHeight);
								codecInfo.setFrameRate(mpeg4Info.frameRate);
								codecInfo.setCodecConfig(codecConfig);
								this.sessionVideo.setCodecInfo(codecInfo);
								this.liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(codecInfo);
				        	}
				        	break;
				        }
				        case 11:
				        {
				        	MPEG2CodecConfigInfo mpeg2Info = MPEG2Utils.decodeConfigBytes(packetData, 5, packetData.length-5);
				        	if(mpeg2Info != null)
				        	{
								this.sessionVideo.setDecoderConfigInfo(mpeg2Info);
								width = mpeg2Info.displayWidth;
								height = mpeg2Info.displayHeight;
								frameRate = mpeg2Info.frameRate;
								codecInfo = new MediaCodecInfoVideo();
								byte[] codecConfig = new byte[packetData.length - 5];
								System.arraycopy(packetData, 5, codecConfig, 0, codecConfig.length);
								codecInfo.setCodecId(codecId);
								codecInfo.setVideoLevel(mpeg2Info.level);
								codecInfo.setVideoProfile(mpeg2Info.profile);
								codecInfo.setVideoWidth(mpeg2Info.frameWidth);
								codecInfo.setVideoHeight(mpeg2Info.frameHeight);
								codecInfo.setDisplayWidth(mpeg2Info.displayWidth);
								codecInfo.setDisplayHeight(mpeg2Info.displayHeight);
								codecInfo.setFrameRate(mpeg2Info.frameRate);
								codecInfo.setCodecConfig(codecConfig);
								this.sessionVideo.setCodecInfo(codecInfo);
								this.liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(codecInfo);
				        	}
				            break;
				        }
						case 8:
						{
							MediaCodecInfoVideo webmInfo = null;
							webmInfo = WebMUtils.webmTrackToVideoCodecConfig(codecId, packetData, 5, packetData.length-5);
							
							this.sessionVideo.setDecoderConfigInfo(webmInfo);
							// This branch takes a codec version from the config and passes it to
							// createDecoder.
							codecVersion = webmInfo.getCodecVersion();
							
							byte[] codecConfig = new byte[packetData.length - 5];
							System.arraycopy(packetData, 5, codecConfig, 0, codecConfig.length);
							
							codecInfo = new MediaCodecInfoVideo();
							codecInfo.setCodecId(codecId);
							codecInfo.setVideoWidth(webmInfo.getFrameWidth());
							codecInfo.setVideoHeight(webmInfo.getFrameHeight());
							codecInfo.setDisplayWidth(webmInfo.getDisplayWidth());
							codecInfo.setDisplayHeight(webmInfo.getDisplayHeight());
							codecInfo.setFrameRate(webmInfo.getFrameRate());
							codecInfo.setCodecConfig(codecConfig);
							
							width = webmInfo.getDisplayWidth();
							height = webmInfo.getDisplayHeight();
							frameRate = webmInfo.getFrameRate();
							this.sessionVideo.setCodecInfo(codecInfo);
							this.liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(codecInfo);
							break;
						}
					}

					// Codec info is logged only for the first config packet.
					if(this.logCodecInfo)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).info(JSON.concat("", 25 * 5)+getContextStr()+JSON.concat("", 788 / 144)+(codecInfo == null?"":codecInfo.toString()));
						this.logCodecInfo = false;
					}
					
					// Frame rate falls back in order: from the config, from the stream, then the
					// transcoder's source stream default.
					if(frameRate <= 0)
					{
						double frameRate1 = getFrameRateFromStream();
						if(frameRate1 > 0)
						{
							frameRate = frameRate1; 
						}
					}
					
					if(frameRate <= 0)
					{
						frameRate = this.liveStreamTranscoder.getSourceStreamFrameRate();
						if(this.logFrameRateMissing)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.indexOf(187 / 37, "")+getContextStr()+JSON.concat("", 33 - -36)+frameRate);
							this.logFrameRateMissing = false;
						}
					}

					double maxFrameRate = this.liveStreamTranscoder.getSourceStreamMaxFrameRate();
					// A rate above a positive maximum is replaced by the default, not clamped;
					// with a maximum of 60, a parsed 120 and a default of 30, the result is 30.
					if(maxFrameRate > 0 && frameRate > this.liveStreamTranscoder.getSourceStreamMaxFrameRate())
					{
						frameRate = this.liveStreamTranscoder.getSourceStreamFrameRate();
						if(this.logFrameRateMax)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.concat("", 556 / 83)+getContextStr()+Base64.indexOf(55 * 61, "")+maxFrameRate+Base64.indexOf(21 * 59, "")+frameRate);
							this.logFrameRateMax = false;
						}
					}
					
					// The decoder is created only once, and only when there are encoders. Encoder
					// buffers need positive dimensions, so a config without a size leaves them
					// unallocated.
					if(this.sessionVideo.getEncoderCount() > 0 && this.decoderPending)
					{
						this.decodeVideoCodec = codecId;
						this.decoderCodecVersion = codecVersion;

						this.createDecoder(codecId, codecVersion, true);
						this.createDecoderBuffers();
						if(width > 0 && height > 0)
							allocateEncoderBuffers(width, height);
						this.decoderPending = false;
					}
					
					// Encoders are set up only once, from the first config, even if no decoder was
					// created.
					if(this.sourceParamsPending)
					{
						Collection<TranscoderWorkerVideoEncoder> encoderList = transcodingSession.getVideoEncoderWorkers();
						this.decodeFrameRate = frameRate * (this.deinterlaceDoubleRate?2.0:1.0);
						for(TranscoderWorkerVideoEncoder videoEncoder : encoderList)
						{
							videoEncoder.setSourceVideoParams(width, height, decodeFrameRate);
							videoEncoder.setupEncoder();
						}
						this.sourceParamsPending = false;
					}
				}

				// A config is sent to the decoder when this packet is a config or none has been
				// accepted yet; for a plain frame, parameter sets are looked for inside the frame
				// itself.
				if((isVideoCodecConfig || this.firstCodecConfigPending) && this.sessionVideo.getEncoderCount() > 0)
				{
					byte[] configData = null;
					
					if(isVideoCodecConfig)
					{
						// The packet is passed whole, and the decoder reads from offset 5.
						configData = packetData;
					}
					else
					{
						byte[] codecConfig = null;
						switch(codecId)
						{
							case 7:
							{
								RTPPacketCodecConfigInfo codecConfigInfo = H264Utils.extractCodecConfigFromFrame(packetData, 5, packetData.length-5, this.nalUnitLength);
								if(codecConfigInfo != null && codecConfigInfo.sps != null && codecConfigInfo.ppss != null)
								{
									codecConfig = H264Utils.codecConfigInfoToAVCC(codecConfigInfo);
								}
								break;
							}
							case 12:
							{
								RTPPacketCodecConfigInfo codecConfigInfo = H265Utils.extractCodecConfigFromFrame(packetData, 5, packetData.length-5, this.hevcNalUnitLength);
								// An H.265 config is rebuilt only when VPS, SPS and PPS are all
								// present; H.264 needs SPS and PPS.
								if(codecConfigInfo != null && codecConfigInfo.vps != null && codecConfigInfo.sps != null && codecConfigInfo.ppss != null)
								{
									codecConfig = H265Utils.codecConfigInfoToHVCC(codecConfigInfo);
								}
								break;
							}
							case 10:
							{
								byte[] temp = new byte[packetData.length - 5];
								System.arraycopy(packetData, 5, temp, 0, temp.length);
								codecConfig = MPEG4Utils.extractCodecBytes(temp);
								break;
							}
							case 11:
							{
								byte[] temp = new byte[packetData.length - 5];
								System.arraycopy(packetData, 5, temp, 0, temp.length);
								codecConfig = MPEG2Utils.extractCodecBytes(temp);
								break;
							}
						}
						
						if(codecConfig != null)
						{
							// Five zero bytes go in front so the built config has the same
							// offset-5 layout as a config packet.
							configData = new byte[codecConfig.length + 5];
							System.arraycopy(codecConfig, 0, configData, 5, codecConfig.length);
							
							WMSLoggerFactory.getLogger(TranscoderSession.class).info(JSON.concat("", 5 * 63)+getContextStr()+JSON.concat("", 42 - 35));
						}
					}
					
					if(configData != null && configData.length > 5)
					{
						// after a failed codec config the decoder is recreated first
						if(this.firstCodecConfigFailed)
						{
							// After a rejected config, a fresh decoder is created before the next
							// attempt.
							this.createDecoder(codecId, codecVersion, false);
						}
						
						result = nativeSession.videoDecoderDecodeCodecConfig(nativeObj, configData, 5, configData.length-5);
						optional_logging = 1;
						if(result != 0)
						{
							// The hex dump is capped at 256 payload bytes.
							int debugLen = Math.min(256, configData.length-5);
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.indexOf(75 - 68, "")+getContextStr()+JSON.concat("", 43 + 42)+result+""+debugLen+""+(configData.length-5)+Base64.indexOf(-11 - 26, "")+BufferUtils.encodeHexString(configData, 5, debugLen));
							
							if(!this.firstCodecConfigFailed)
							{
								this.firstCodecConfigFailed = true;
							}
						}
						else
						{
							if(this.firstCodecConfigFailed)
							{
								this.firstCodecConfigFailed = false;
							}

							if(configData != null && configData.length > 5)
							{
								// Only an accepted config is saved, so a reset replays a
								// known-good one.
								this.codecConfigCopy = new byte[configData.length];
								System.arraycopy(configData, 0, this.codecConfigCopy, 0, this.codecConfigCopy.length);
							}

							if(this.firstCodecConfigPending)
							{
								this.firstCodecConfigPending = false;
							}
						}
					}
				}
				
				// frames are only decoded once the decoder, the encoders and the codec config are ready
				if(!decoding || isVideoCodecConfig || this.decoderPending || this.sourceParamsPending || this.firstCodecConfigPending)
					break decode;
				
				boolean reset = false;
				
				// A reset is only considered at a key frame, so the recreated decoder starts from
				// a frame that needs no earlier ones.
				if(isKeyFrame)
				{
					// With the default of 150, a key frame that arrives while 150 frames are still
					// waiting for output triggers a reset.
					if(this.pendingFrameMax > 0 && this.decodedFrames.size() >= this.pendingFrameMax)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.indexOf(249 / 41, "")+getContextStr()+JSON.concat("", 201 / 31)+this.decodedFrames.size()+Base64.indexOf(125 + 2, "")+this.pendingFrameMax+JSON.concat("", 1226 / 220));
						reset = true;
					}
					else
					{
						// A reset requested by the session is used at most once, because the flag
						// is cleared when it is read.
						if(this.liveStreamTranscoder.getTranscodingSession().getAndClearResetDecoder())
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.indexOf(45 * 37, "")+getContextStr()+Base64.indexOf(40 - 38, ""));
							reset = true;
						}
					}
				}
				
				if(reset)
				{
					// Waiting frames are dropped, since the new decoder will never return their
					// timecodes.
					this.decodedFrames.clear();
					this.createDecoder(codecId, codecVersion, false);
					
					if(this.codecConfigCopy != null)
					{
						// Without this replay the new decoder would have no config.
						result = nativeSession.videoDecoderDecodeCodecConfig(nativeObj, this.codecConfigCopy, 5, codecConfigCopy.length-5);
						optional_logging = 1;
						if(result != 0)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.concat("", -49 - -52)+getContextStr()+JSON.concat("", 332 / 82)+result);
						}
					}
				}
				
				this.sessionVideo.notifyOnBeforeDecodeFrame(sourceVideo, frameCount);
				
				TranscoderDecodedFrame decodedFrame = new TranscoderDecodedFrame();
				decodedFrame.timecode = timecode;
				decodedFrame.frameType = frameType;

				TranscoderVideoFrameInfo videoFrameInfo = null;
				
				// SEI units are collected only for codec ids 7 and 12, and only when the
				// transcoder asks for them.
				if((codecId == 7 ||
						codecId == 12) && this.liveStreamTranscoder.isExtractSEIDataFromDecodedStream())
				{
					List seiList = new ArrayList();
					switch(codecId)
					{
						case 7:
							if(packetData.length > 5)
							{
								H264Utils.getSEINALUnits(packetData, 5, packetData.length-5, seiList, this.nalUnitLength);
							}
							break;
						case 12:
							if(packetData.length > 5)
							{
								H265Utils.getSEINALUnits(packetData, 5, packetData.length-5, seiList, this.hevcNalUnitLength);
							}
							break;
					}
					
					if(seiList.size() > 0)
					{
						// One frame info object is created on first need and shared by SEI data
						// and extra data.
						if(videoFrameInfo == null)
							videoFrameInfo = new TranscoderVideoFrameInfo(decodedFrame);
						
						videoFrameInfo.setSEINALUnits(seiList);
					}
				}
				
				if(packet.isExtraData())
				{
					Map<String, Object> extraData = packet.extraDataClone();
					if(extraData != null)
					{
						if(videoFrameInfo == null)
							videoFrameInfo = new TranscoderVideoFrameInfo(decodedFrame);
						
						videoFrameInfo.setExtraData(extraData);
					}
				}

				if(videoFrameInfo != null)
				{
					// Frame info is stored under the same timecode the decoder reports, so it can
					// be found again for the decoded frame.
					sourceVideo.putFrameInfo(timecode, videoFrameInfo);
					sourceVideo.trimFrameInfo();
				}
				
				// The entry is added before the frame is submitted so a quick decoder output can
				// already be matched; a repeated timecode replaces the earlier entry.
				this.decodedFrames.put(new Long(timecode), decodedFrame);
				
				if(this.firstPacketPending) {
					WMSLoggerFactory.getLogger(TranscoderSession.class).info(JSON.concat("", 662 / 134)+getContextStr()+Base64.indexOf(-65 - -38, "")+packetData.length+JSON.concat("", 574 / 164)+timecode+Base64.indexOf(41 - -2, "")+frameType);
					this.firstPacketPending = false;
				}
				
				result = nativeSession.videoDecoderAddFrame(nativeObj, packetData, 5, packetData.length-5, timecode, frameType);
				optional_logging = 1;
				
				// While this flag is set, run pops no new packet, and each run step only polls
				// until a flag below clears it.
				this.sessionVideo.setPacketInProcess(true);
				
				this.sessionVideo.notifyOnAfterDecodeFrame(sourceVideo, frameCount);
				frameCount++;
				
				this.lastPacket = packetHolder;
			}
			
			// Polling fills these references with the decoder's status flags and the timecode of
			// any output frame.
			TranscoderLongByReference decodeFlagsRef = new TranscoderLongByReference();
			TranscoderLongByReference timecodeRef = new TranscoderLongByReference();
			
			if(!isDoubleRateGetFrame)
			{
				int loop = 0;
				while(true)
				{
					if(!isActive())
					{
						this.sessionVideo.setPacketInProcess(false);
						break;
					}
					
					loop++;
					// At most 100 decode calls per step; the in-process flag is then cleared so
					// run can move on to the next packet.
					if(loop > 100)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.concat("", -60 - -44)+getContextStr()+JSON.concat("", -64 - -28));
						this.sessionVideo.setPacketInProcess(false);
						break;
					}
					
					decodeFlagsRef.value = 0;
					timecodeRef.value = -1;
					
					// Output goes into slot currentFrame modulo the pool size; for example frame
					// 19 with 8 frames uses slot 3.
					result = nativeSession.videoDecoderDecode(nativeObj, currentFrame%totalFrames, decodeFlagsRef, timecodeRef);
					optional_logging = 1;
					this.decodeCallCount++;
					
					// Any non-zero result ends the packet's processing and the polling.
					if(result != 0)
					{
						this.sessionVideo.setPacketInProcess(false);
						
						break;
					}
					else
					{
						boolean markIn = false;
						
						// Flag bit 1 or 0x40 clears the in-process flag and ends polling for this
						// step.
						if((decodeFlagsRef.value & 1L) == 1L ||
								(decodeFlagsRef.value & 0x40L) == 64L)
						{
							this.sessionVideo.setPacketInProcess(false);
							markIn = true;
						}
						
						// Only when flag bits 2 and 4 are both set is an output frame matched by
						// its timecode.
						if((decodeFlagsRef.value & 2L) == 2L &&
								(decodeFlagsRef.value & 4L) == 4L)
						{
							TranscoderDecodedFrame decodedFrame = null;
							if(timecodeRef.value != -1)
							{
								Long timecodeKey = new Long(timecodeRef.value);
								// discard the frames queued before the decoded one
								SortedMap<Long, TranscoderDecodedFrame> headDecodedFrames = this.decodedFrames.headMap(timecodeKey);
								slaveLoop:
								while(true)
								{
									if(headDecodedFrames.size() > 0)
									{
										Long headKey = headDecodedFrames.firstKey();
										TranscoderDecodedFrame dummyFrame = headDecodedFrames.get(headKey);
										
										// An entry with a null value clears the rest of the older
										// entries at once.
										if(dummyFrame == null)
										{
											headDecodedFrames.clear();
											break slaveLoop;
										}

										headDecodedFrames.remove(headKey);
									}
									else
									{
										break;
									}
								}
								// A timecode with no entry gives null, and no frame is sent on.
								decodedFrame = decodedFrames.remove(timecodeKey);
							}
							
							boolean lastFrame = false;
							
							if((decodeFlagsRef.value & 8L) == 8L)
							{
								lastFrame = true;
							}

							// The count and the scaler handoff happen under the session lock; the
							// frame records the slot counter it was decoded for.
							synchronized(lock)
							{
								if(decodedFrame != null)
								{
									this.sessionVideo.incDecoderSentFrames();
	
									if(this.videoScaler != null)
									{
										decodedFrame.decoderNextFrame = currentFrame;
										videoScaler.addDecodedFrame(decodedFrame);
									}
								}
							}
							
							if(decodedFrame != null && this.lastPacket != null && this.deinterlaceDoubleRate)
							{
								TranscoderAMFPacketHolder newPacket = new TranscoderAMFPacketHolder(this.lastPacket.packet);
								newPacket.isDoubleRateGetFrame = true;
								// Index 0 puts the request at the head of the queue, so run pops
								// it next even while a packet is in process.
								this.sessionVideo.addPacket(newPacket, 0);
							}

							markIn = true;
						}
						
						// Usage is reported on calls 1, 101, 201 and so on.
						if(decodeCallCount > 0 && (decodeCallCount-1) % 100 == 0)
						{
							this.transcoderUsageTracker.setDecodeVideo(this.decodeVideoCodec);
							this.transcoderUsageTracker.setDecodeVideoImplementation(this.decodeImplementation);
						}

						if(markIn)
						{
							break;
						}
					}
				}
			}
			else
			{
				// A get-frame request asks for the second output of the last packet, using the
				// same slot arithmetic; it is always sent as frame type 2.
				decodeFlagsRef.value = 0;
				timecodeRef.value = -1;
				
				nativeSession.videoDecoderGetFrame(nativeObj, currentFrame%totalFrames, timecodeRef);
				optional_logging = 1;
				this.decodeCallCount++;
				TranscoderDecodedFrame decodedFrame = new TranscoderDecodedFrame();
				decodedFrame.frameType = 2;
				// The timecode is whatever the decoder wrote, or -1 if it wrote nothing.
				decodedFrame.timecode = timecodeRef.value;

				synchronized(lock)
				{
					if(decodedFrame != null)
					{
						this.sessionVideo.incDecoderSentFrames();

						if(this.videoScaler != null)
						{
							decodedFrame.decoderNextFrame = currentFrame;
							videoScaler.addDecodedFrame(decodedFrame);
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			// Exceptions are logged here, so the logging flush below still runs.
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.indexOf(27 * 47, "")+getContextStr()+Base64.indexOf(25 - 32, ""), e);
		}
		
		// Native logs are flushed only if a native call was made during this step.
		if(optional_logging != 0) {
			doNativeLogging();
		}
	}
}
