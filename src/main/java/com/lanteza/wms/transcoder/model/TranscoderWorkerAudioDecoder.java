/*
 * Decodes one live stream's audio so it can be re-encoded. Producers queue packets under the
 * session audio lock, and the run loop pops a packet together with a decoder frame slot, then
 * decodes outside the lock. Codec details come from config packets, or from early raw packets
 * while setup is still pending. They drive one native decoder setup and one round of encoder
 * setup. After the first decoded frame, the decoded channel count and rate initialize the encoders
 * and size the decoder buffers. Each later decoded slot is queued to every non-pass-through
 * encoder, while pass-through encoders receive the raw packets.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.speex.SpeexUtils;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.Iterator;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class TranscoderWorkerAudioDecoder extends TranscoderWorkerBase
{		
	/**
	 * Source whose setLogStop(true) is called once initDecoder has logged its codec line.
	 */
	private TranscoderStreamSourceAudio sourceAudio = null;

	private TranscoderWorkerAudioEncoder audioEncoder = null;
	private TranscoderSessionAudio sessionAudio = null;
	
	/**
	 * True while the native decoder is still to be created; processAudioPacket clears it after
	 * calling initDecoder, so creation is attempted once per successful config path.
	 */
	private boolean decoderInitialized = true;
	/**
	 * True until setupEncoder has been called on every encoder worker; cleared after that single
	 * pass.
	 */
	private boolean encoderSetupPending = true;
	/**
	 * Cleared by initDecoder when a layer 3 stream has an unaccepted sample rate; from then on
	 * packets are still popped but no frame is decoded.
	 */
	private boolean decodeEnabled = true;

	/**
	 * Set from the first parsed MP3 header and passed to the native decoder as its implementation
	 * for codec 2; 3 until a header is seen.
	 */
	private int mp3Layer = 3;
	/**
	 * Stays -1 until an MP3 header is parsed, and -1 fails isValidMp3SampleRate.
	 */
	private int mp3SampleRate = -1;

	/**
	 * Counts packets rejected by validateAudioPacket; it paces the skip warning to one per 250
	 * packets.
	 */
	private long skippedFrames = 0;
	/**
	 * Counts packets that reached the decode step, valid or not; it paces usage reporting to one
	 * per 100 packets.
	 */
	private long decodedFrames = 0;

	/**
	 * Binds the worker to the session's audio state and adopts that session's lock, so
	 * handlePacket, run and the encoder callbacks all synchronize on one object; sessionAudio is
	 * null until this runs.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamSourceAudio sourceAudio)
	{
		this.contextStr = liveStreamTranscoder.getContextStr();
		super.init(liveStreamTranscoder);
		
		this.sessionAudio = transcodingSession.getSessionAudio();
		this.lock = sessionAudio.getLock();

		this.sourceAudio = sourceAudio;
	}

	/**
	 * Called once, after the first frame is decoded. It first creates the decoder buffer set sized
	 * by getDecoderTotalFrames, then allocates it with a per-codec buffer size plus the decoded
	 * channels and rate. A nonzero rc at either step logs a warning and returns.
	 */
	private final void allocateDecoderBuffers(int codecId, int channels, int sampleRate)
	{
		try
		{
			long rc = nativeSession.audioDecoderBuffersCreate(nativeObj,sessionAudio.getDecoderTotalFrames());
			doNativeLogging();
			if (rc != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.concat("", 119 - 98)+getContextStr()+Base64.indexOf(753 / 178, "")+rc);
				return;
			}

			// Worked values: codec 12 gets 5760, codec 10 gets 1024, and any unlisted id keeps the
			// default 1024.
			long decoderBufferSize = 1024;
			switch (codecId)
			{
				case 1:
					decoderBufferSize = 2048;
					break;
				case 2:
					decoderBufferSize = 2048;
					break;
				case 7:
				case 8:
					decoderBufferSize = 2048;
					break;
				case 9:
					decoderBufferSize = 2048;
					break;
				case 10:
					decoderBufferSize = 1024;
					break;
				case 11:
					decoderBufferSize = 2048;
					break;
				case 12:
					decoderBufferSize = 5760;
					break;
			}
			rc = nativeSession.audioDecoderBuffersAllocate(nativeObj,decoderBufferSize,channels,sampleRate);
			doNativeLogging();
			if (rc != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.indexOf(-58 - 7, "")+getContextStr()+Base64.indexOf(-40 - 1, "")+rc);
				return;
			}
		}
		catch (Exception e)
		{
			// The exception is logged, not rethrown, so the caller still goes on to record the
			// decoded audio info.
			WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error(Base64.indexOf(-3 - 21, "")+getContextStr()+JSON.concat("", 19 * 45), e);
		}
	}
	
	final boolean isValidMp3SampleRate(int sampleRate)
	{
		// Only these three rates pass; 22050, or the unset value -1, returns false.
		return (sampleRate == 32000) || (sampleRate == 44100) || (sampleRate == 48000);
	}

	/**
	 * Runs the native steps in a fixed order: create, then apply parameters, then initialize. A
	 * nonzero rc logs and returns, leaving the later steps undone. The method returns nothing, so
	 * the caller cannot tell success from failure.
	 */
	private final void initDecoder(int codecId)
	{
		try
		{
			long rc=0;
			int decoderImpl = liveStreamTranscoder.getDecoderAudioImplementation(codecId);

			// For codec 2 the configured implementation is replaced by the parsed layer. A layer 3
			// stream with an unaccepted rate disables decoding for good, and the native decoder is
			// never created.
			if (codecId == 2)
			{
				decoderImpl = this.mp3Layer;

				if (this.mp3Layer == 3)
				{
					if (isValidMp3SampleRate(mp3SampleRate) == false)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.indexOf(43 * 59, "")+getContextStr()+Base64.indexOf(25 * 25, "")+mp3SampleRate+JSON.concat("", 497 / 147));
						this.decodeEnabled = false;
						return;
					}
				}
				
			}
			
			rc = nativeSession.audioDecoderCreate(nativeObj,codecId,decoderImpl);
			doNativeLogging();
			if (rc != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.indexOf(705 / 105, "")+getContextStr()+Base64.indexOf(91 + 99, "")+rc);
				return;
			}


			rc = nativeSession.audioDecoderApplyParameters(nativeObj);
			doNativeLogging();
			if (rc != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.concat("", 705 / 117)+getContextStr()+Base64.indexOf(-35 - 59, "")+rc);
				return;
			}

			rc = nativeSession.audioDecoderInitialize(nativeObj);
			doNativeLogging();
			if (rc != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.concat("", 49 * 55)+getContextStr()+JSON.concat("", 77 - 27)+rc);
				return;
			}
			
			// The info line shows the object type as a number, except for codecs 10 and 2, which
			// use AACUtils names. For codec 10 a positive extended type replaces the base type, so
			// base 2 with extended 5 prints the name for 5.
			MediaCodecInfoAudio decodeCodecInfo = sessionAudio.getCodecInfo();
			StringBuffer info = new StringBuffer();
			if (decodeCodecInfo != null)
			{
				int objectType = decodeCodecInfo.getAudioObjectType();
                if(decodeCodecInfo.getCodecId() == 10 && decodeCodecInfo.getAudioExtendedObjectType() > 0)
                    objectType = decodeCodecInfo.getAudioExtendedObjectType();

                info.append(Base64.indexOf(962 / 175, "")+FLVUtils.audioCodecToString(decodeCodecInfo.getCodecId())+Base64.indexOf(43 - 4, ""));
				info.append(JSON.concat("", 125 - 23)+(decodeCodecInfo.getCodecId() != 10 && decodeCodecInfo.getCodecId() != 2?objectType+"":AACUtils.profileObjectTypeToString(objectType))+Base64.indexOf(751 / 248, ""));
				info.append(JSON.concat("", 32 - 31)+decodeCodecInfo.getAudioSampleFrequency()+Base64.indexOf(15 * 3, ""));
				info.append(Base64.indexOf(70 + 66, "")+decodeCodecInfo.getAudioChannels());
			}

			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(info.toString(), null, JSON.concat("", 1104 / 186), "", 200, liveStreamTranscoder.getStreamName());
			// Reached only when all three native steps returned 0.
			sourceAudio.setLogStop(true);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error(Base64.indexOf(55 * 37, "")+getContextStr()+Base64.indexOf(46 - 9, ""), e);
		}
	}
	
	@Override
	protected boolean isWorkWaiting()
	{
		synchronized (lock)
		{
			// An inactive worker reports no work even when packets are queued.
			if (active == false)
				return false;

			return sessionAudio.isDecoderWorkWaiting();
		}		
	}

	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		synchronized (lock)
		{
			// Queues and calls runIfNeeded under the same lock, so the run loop's empty-queue
			// check cannot interleave with the add.
			sessionAudio.addPacket(new TranscoderAMFPacketHolder(packet));
			runIfNeeded();
		}
	}
	
	public void markEncoderFrameDone(long decoderNextFrame)
	{
		// Both encoder callbacks change the session's frame accounting, which run reads through
		// getDecoderNextFrame, so each one calls runIfNeeded after the change.
		synchronized (lock)
		{
			sessionAudio.markEncoderFrameDone(decoderNextFrame);
			runIfNeeded();
		}
	}

	public void incDecoderCurrentFrame()
	{
		synchronized (lock)
		{
			sessionAudio.incDecoderCurrentFrame();
			runIfNeeded();
		}		
	}

	@Override
	public void run()
	{
		AMFPacket packet=null;
		int cycleCount=0;
		boolean doWork = false;
		long decoderCurrentFrame = -1;
		
		while(true)
		{
			packet=null;
			decoderCurrentFrame=-1;
			boolean doDecode = true;

			try
			{
				synchronized (lock)
				{
					doWork = true;

					// maxCycleCount bounds how many decoded packets one run may handle before
					// returning.
					if (active == false || cycleCount > maxCycleCount)
					{
						doWork = false;
					}
					else
					{
						decoderCurrentFrame = sessionAudio.getDecoderNextFrame();
						// A negative slot means no frame buffer is free. The loop ends before
						// popping, so the packet stays queued.
						if (decoderCurrentFrame < 0)
						{
							doWork = false;
						}
						else
						{
							TranscoderAMFPacketHolder packetHolder = sessionAudio.popPacket();
							if (packetHolder == null)
							{
								doWork = false;
							}
							else
							{
								packet = packetHolder.packet;

								// non-config packets are skipped when the decoder filter is 255
								doDecode = (packet == null || FLVUtils.isAudioCodecConfig(packet) || sessionAudio.getDecoderFilter() != 255);
								// Filtered packets are still popped and dropped, and only decoded
								// ones count toward cycleCount. A null packet goes on to
								// processAudioPacket, which does nothing with it.
								if (doDecode)
									cycleCount++;							
							}
						}
					}

					if (doWork == false)
					{
						// The flag is cleared and runIfNeeded is called while still holding the
						// lock, the same lock that handlePacket and the callbacks use.
						isRunning=false;
						runIfNeeded();
						return;
					}
				}

				// An exception from the locked section or from decoding is logged, and the loop
				// moves on to the next packet.
				if (doDecode)
					processAudioPacket(packet,decoderCurrentFrame);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error(JSON.concat("", 127 - 83)+getContextStr()+JSON.concat("", 7 * 45), e);
			}
		}
	}
	
	private final boolean validateAudioPacket(int audioCodecId, byte[] inBytes, int inOffset, int inLength, long timecode)
	{		
		// Only codec 11 is checked, through SpeexUtils; every other codec passes, and timecode is
		// not read.
		boolean validPacket = true;
		switch(audioCodecId)
		{
			case 11:
				validPacket = SpeexUtils.validatePacket(inBytes, inOffset, inLength);
				break;
		}
		return validPacket;
	}

	/**
	 * Carries one packet through pass-through forwarding, codec info detection, one-time decoder
	 * and encoder setup, first-frame decoding and then regular decoding. The decoded slot ends up
	 * in each encoder's queue.
	 */
	private final void processAudioPacket(AMFPacket packet, long decoderCurrentFrame)
	{
		try
		{
			long rc=0;
			byte[] inBytes;
			int inOffset, inLength;
			long timecode;

            // Used as the ring size for slot indexes and must be positive; zero would throw inside
            // the modulo, and that exception is caught below.
            long decoderTotalFrames = sessionAudio.getDecoderTotalFrames();

			List<TranscoderWorkerAudioEncoder> audioEncoderWorkers = transcodingSession.getAudioEncoderWorkers();
			
			boolean doDecode = true;
			boolean doWork = false;

			// Null packets and non-audio packets are ignored.
			if (packet != null)
			{
				if (packet.getType() == IVHost.CONTENTTYPE_AUDIO)
				{
					if(sessionAudio.getPassThroughCount()>0)
					{
						int encoderCount = 0;
						Iterator<TranscoderWorkerAudioEncoder> audioEncoderWorkerIter = audioEncoderWorkers.iterator();
						while(audioEncoderWorkerIter.hasNext())
						{
							TranscoderWorkerAudioEncoder audioEncoderWorker = audioEncoderWorkerIter.next();
							if(audioEncoderWorker.isPassThrough())
							{
								audioEncoderWorker.addPassThroughPacket(packet);
							}
							else
							{
								encoderCount++;
							}
						}
						
						// When every encoder is pass-through, the frame is counted as sent and all
						// encoder frames are marked done, and decoding is skipped. Codec info is
						// still parsed below, so notifications continue.
						if(encoderCount == 0)
						{
							synchronized (lock)
							{
								sessionAudio.incDecoderSentFrames();
								sessionAudio.markEncoderAllFramesDone();
								doDecode = false;
							}
						}
						
					}
					
					boolean isCodecConfig = FLVUtils.isAudioCodecConfig(packet);
					
                    inBytes = packet.getData();
                    inLength = packet.getSize();
                    
                    // Packets of two bytes or fewer are ignored. Byte 0 carries the codec id, and
                    // codecs 10, 9 and 12 have a second header byte, so their payload starts at
                    // index 2.
                    if (inLength > 2)
                    {
                    	timecode = packet.getAbsTimecode();
                    
                        int packetType = FLVUtils.getAudioCodec(inBytes[0]);

                        inOffset = 1;
                        if (packetType == 10 || packetType == 9 || packetType == 12)
                        {
                            inOffset++;
                        }

                        // A config packet always counts as work; a raw packet counts only when it
                        // yields codec info.
                        doWork = isCodecConfig;

                        if (doWork)
                        {
                        	// Codec config packet
                            MediaCodecInfoAudio codecInfo = null;
                            switch (packetType)
                            {
                                case 10:
                                    AACFrame aacConfig = AACUtils.decodeAACCodecConfig(inBytes, inOffset);
                                    if (aacConfig != null)
                                    {
                                    	// Config bytes run from the payload offset to the packet
                                    	// size; a 7-byte packet at offset 2 gives a 5-byte config.
                                    	byte[] decodeCodecConfig = new byte[packet.getSize() - inOffset];
                                    	
                    					System.arraycopy(inBytes, inOffset, decodeCodecConfig, 0, decodeCodecConfig.length);
                                    	codecInfo = new MediaCodecInfoAudio();
                                    	codecInfo.setCodecId(10);
                                    	codecInfo.setAudioObjectType(aacConfig.getProfileObjectType());
                                    	codecInfo.setAudioExtendedObjectType(aacConfig.getExtendedObjectType());
                                    	codecInfo.setAudioSamplesPerFrame(aacConfig.getSampleCount());
                                    	codecInfo.setAudioChannels(aacConfig.getChannels());
                                    	codecInfo.setAudioSampleFrequency(aacConfig.getSampleRate());
										codecInfo.setCodecConfig(decodeCodecConfig);
                                    }
                                    break;
                                case 9:
                                {
                                    // Codecs 9 and 12 are parsed the same way, with the length
                                    // taken to the end of the data array rather than from the
                                    // packet size.
                                    MediaCodecInfoAudio webmCodecInfo = WebMUtils.webmTrackToAudioCodecConfig(packetType, inBytes, inOffset, inBytes.length - inOffset);
                                    if (webmCodecInfo != null)
                                    {
                                    	byte[] codecConfig = webmCodecInfo.getCodecConfig();
                                    	codecInfo = new MediaCodecInfoAudio();
										codecInfo.setCodecId(9);
                                        codecInfo.setAudioObjectType(webmCodecInfo.getAudioObjectType());
                                        codecInfo.setAudioSamplesPerFrame(webmCodecInfo.getAudioSamplesPerFrame());
                                        codecInfo.setAudioChannels(webmCodecInfo.getAudioChannels());
                                        codecInfo.setAudioSampleFrequency(webmCodecInfo.getAudioSampleFrequency());
                                        codecInfo.setCodecConfig(codecConfig);
                                    }

                                    break;
                                }
                                case 12:
                                {
                                    MediaCodecInfoAudio webmCodecInfo = WebMUtils.webmTrackToAudioCodecConfig(packetType, inBytes, inOffset, inBytes.length - inOffset);
                                    if (webmCodecInfo != null)
                                    {
                                    	byte[] codecConfig = webmCodecInfo.getCodecConfig();
                                    	codecInfo = new MediaCodecInfoAudio();
                                        int channels = webmCodecInfo.getAudioChannels();
                                        // Channels are capped at 2, so 6 becomes 2 and 1 stays 1.
                                        if (channels >= 2) channels = 2;

                                        codecInfo.setCodecId(12);
                                        codecInfo.setAudioObjectType(webmCodecInfo.getAudioObjectType());
                                        codecInfo.setAudioSamplesPerFrame(webmCodecInfo.getAudioSamplesPerFrame());
                                        codecInfo.setAudioChannels(channels);
                                        codecInfo.setAudioSampleFrequency(webmCodecInfo.getAudioSampleFrequency());
                                        codecInfo.setCodecConfig(codecConfig);
                                    }

                                    break;
                                }
                            }

                        	// Known codecs that parse correctly replace the session's codec info
                        	// and notify the transcoder; otherwise the earlier info stays.
                        	if (codecInfo != null)
                        	{
                        		sessionAudio.setCodecInfo(codecInfo);
                        		liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(codecInfo);
                        	}
                        }
                        else if (decoderInitialized || encoderSetupPending)
                        {
                        	// Raw Audio Packets
                            MediaCodecInfoAudio codecInfo = null;
        		        	switch (packetType)
        		        	{
				        		case 1:
				        			// Needs at least 8 bytes after the codec byte, and parsing
				        			// starts at index 1.
				        			if (packet.getSize() < 9)
				        				break;

									AC3Frame ac3Frame = AC3Utils.decodeAC3Frame(packet.getData(), 1, packet.getSize() - 1);
				        			if (ac3Frame == null)
				        				break;
					            	
                                    codecInfo = new MediaCodecInfoAudio();
			            			codecInfo.setCodecId(packetType);
				            		codecInfo.setAudioObjectType(0);
					            	codecInfo.setAudioSamplesPerFrame(ac3Frame.getSamplesPerFrame());
					            	codecInfo.setAudioChannels(ac3Frame.getChannels());
					            	codecInfo.setAudioSampleFrequency(ac3Frame.getSampleRate());
					            	codecInfo.setCodecConfig(AC3Utils.getCodecConfig(ac3Frame));
				        			break;				            	
				        		case 2:
				                    if (packet.getSize() < 5)
				                    	break;
				                    
				                    // The four header bytes after the codec byte are tested for
				                    // sync, and a 0 result means no usable header, so no info.
				                    byte[] header = new byte[4];
				                    MP3HeaderData hbuf = new MP3HeaderData();
				                    
				                    System.arraycopy(packet.getData(), 1, header, 0, header.length);
									int syncHeader = MP3BufferedDecoder.syncHeader((byte) 0, header, hbuf);

				                    if (syncHeader == 0)
				                    	break;
				                    
				                    MP3BufferedDecoder.decodeHeader(syncHeader, 0, hbuf);
				                    
									int outChannels = 2;

				                    // Mode 3 gives 1 channel; modes 0 to 2, or any other value,
				                    // keep 2.
				                    switch (hbuf.h_mode)
				                    {
				                        //Stereo
				                        case 0:
				                            outChannels = 2;
				                            break;
				                            //Joint Stereo
				                        case 1:
				                            outChannels = 2;
				                            break;
				                            //Dual Channel
				                        case 2:
				                        	outChannels = 2;
				                            break;
				                            //Single Channel
				                        case 3:
				                        	outChannels = 1;
				                            break;
				                    }
				                    
			                    	codecInfo = new MediaCodecInfoAudio();
			                    	codecInfo.setCodecId(packetType);
				                    codecInfo.setAudioObjectType(MP3Utils.layerToObjectType(hbuf.h_layer));
				                    codecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(hbuf));
				                    codecInfo.setAudioChannels(outChannels);
				                    codecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(hbuf));
				                    
				                    // Stored for initDecoder, which uses the layer and checks the
				                    // rate.
				                    this.mp3Layer = hbuf.h_layer;
				                    this.mp3SampleRate = MP3BufferedDecoder.frequency(hbuf);

							        break;
				            	case 7:
				            	case 8:
				            		
				            		// The rate comes from the RTP audio track timescale of the
				            		// named stream when every lookup succeeds, else 8000. Channels
				            		// are always 1 and samples per frame a fixed 1024.
				            		int sampleRateG711 = 8000; // default G.711 sample rate
				            		int channelsG711 = 1; // default G.711 mono
				            		
				    				String streamName = liveStreamTranscoder.getStreamName();
				    				
				    				if (streamName != null)
				    				{
				    					IMediaStream stream = liveStreamTranscoder.getAppInstance().getStreams().getStream(streamName);
				    					if (stream != null)
				    					{
				    						RTPStream rtpStream = stream.getRTPStream();
				    						if (rtpStream != null)
				    						{
				    							RTPTrack audioInfo = rtpStream.getAudioTrack();
				    							if (audioInfo != null)
					    							sampleRateG711 = audioInfo.getTimescale();
				    						}
				    					}
				    				}
				            		
	                                codecInfo = new MediaCodecInfoAudio();
									codecInfo.setCodecId(packetType);
	                                codecInfo.setAudioObjectType(0);
	                                codecInfo.setAudioSamplesPerFrame(1024);
	                                codecInfo.setAudioChannels(channelsG711);
	                                codecInfo.setAudioSampleFrequency(sampleRateG711);
				            	
				            		break;
					            case 11:
									// Codec 11 info is fixed at 16000 Hz, mono and 320 samples,
									// without reading the packet.
									codecInfo = new MediaCodecInfoAudio();
									codecInfo.setCodecId(11);
	                                codecInfo.setAudioObjectType(1);
									codecInfo.setAudioSamplesPerFrame(320);
	                                codecInfo.setAudioChannels(1);
	                                codecInfo.setAudioSampleFrequency(16000);
						            break;
						        default:
						        	break;
					        }
							
			            	if (codecInfo != null)
			            	{
                        		sessionAudio.setCodecInfo(codecInfo);
			            		liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(codecInfo);
			            		doWork = true;
			            	}
                        }
                        
                		// False only when every encoder is pass-through.
                		if(doDecode)
                		{
	                        if (doWork)
	                        {
	                        	// The decoder is created only while creation is pending and at
	                        	// least one encoder exists.
	                        	if (sessionAudio.getEncoderCount() > 0 && decoderInitialized)
	                        	{
	                        		initDecoder(packetType);
	                        		if (isCodecConfig)
	                        		{
	                        			rc = 0;
		                        		// For codecs 9 and 12 the native decoder gets the config
		                        		// re-parsed by WebMUtils, not the raw bytes. If parsing or
		                        		// the config is null, rc stays 0 and nothing is sent.
		                        		if (packetType == 9 || packetType == 12)
		                        		{
			                                MediaCodecInfoAudio webmCodecInfo = WebMUtils.webmTrackToAudioCodecConfig(packetType, inBytes, inOffset, inBytes.length - inOffset);
			                                if (webmCodecInfo != null)
			                                {
				                                byte[] codecConfig = webmCodecInfo.getCodecConfig();
			                                	if (codecConfig != null)
			                                	{
			                                		rc = nativeSession.audioDecoderDecodeCodecConfig(nativeObj,codecConfig,0,codecConfig.length);
			                                	}			                                    	
			                                }
		                        		}
		                        		else
		                        		{
		                        			rc = nativeSession.audioDecoderDecodeCodecConfig(nativeObj,inBytes,inOffset,inLength-inOffset);
		                        		}
				                			
			                    		doNativeLogging();
		                    			// Returning here skips clearing decoderInitialized, so the
		                    			// next config packet retries initDecoder.
		                    			if (rc != 0)
		                    			{
		                    				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.concat("", -42 - -40)+getContextStr()+Base64.indexOf(452 / 116, "")+rc);
		                    				return;
		                    			}	                        				
	                        		}
	                        			
		                        	// Cleared whatever initDecoder did internally, since it
		                        	// reports nothing.
		                        	decoderInitialized = false;
	                        	}

		    		        	// Runs on the first packet with work, for every worker including
		    		        	// pass-through ones, and even when no decoder was created.
		    		        	if (encoderSetupPending)
		                        {
		    		        		Iterator<TranscoderWorkerAudioEncoder> audioEncoderWorkerIter = audioEncoderWorkers.iterator();
		    		        		while(audioEncoderWorkerIter.hasNext())
		    		        		{
		    		        			TranscoderWorkerAudioEncoder audioEncoderWorker = audioEncoderWorkerIter.next();
		    		        			audioEncoderWorker.setupEncoder();
		    		        		}

		    		        		encoderSetupPending = false;
		                        }
	                        }
	
	                        // Regular decoding needs a non-config packet, both setup steps done,
	                        // decoding enabled and at least one encoder.
	                        if (isCodecConfig == false && decoderInitialized == false && encoderSetupPending == false && decodeEnabled && sessionAudio.getEncoderCount() > 0)
	                        {
	                        	long isFirstFrameDecoded = nativeSession.audioDecoderIsFirstFrameDecoded(nativeObj);
	                			doNativeLogging();
	
	                        	// Only want to do this once.
	                        	if (isFirstFrameDecoded == 0)
	                        	{
	                        		// First-frame path: its results fix the decoded format used
	                        		// for encoders and buffers.
	                        		rc = 0;
		                        	
		                			if (packetType == 7 || packetType == 8)
		                			{
		                        		// G.711 gets a 9-byte record instead of packet data: byte
		                        		// 0 is 1, bytes 1 to 4 the rate, bytes 5 to 8 the
		                        		// channels, for example 8000 and 1.
		                        		byte[] codecData = new byte[9];

										int sampleRateG711 = 8000; // default G.711 sample rate
										int channelsG711 = 1; // default G.711 mono

										String streamName = liveStreamTranscoder.getStreamName();

										if (streamName != null)
										{
											IMediaStream stream = liveStreamTranscoder.getAppInstance().getStreams().getStream(streamName);
											if (stream != null)
											{
												RTPStream rtpStream = stream.getRTPStream();
												if (rtpStream != null)
												{
													RTPTrack audioInfo = rtpStream.getAudioTrack();
													if (audioInfo != null)
														sampleRateG711 = audioInfo.getTimescale();
												}
											}
										}

		                				int off = 0;
		                    			codecData[off++] = 1;
		                    			BufferUtils.intToByteArray(sampleRateG711, codecData, off, 4);
		                    			off+=4;
		                    			BufferUtils.intToByteArray(channelsG711, codecData, off, 4);
		                				
		                				rc = nativeSession.audioDecoderDecodeFirstFrame(nativeObj,codecData,0,codecData.length);
		                			}
		        				    else
		        				    {
		        				    	rc = nativeSession.audioDecoderDecodeFirstFrame(nativeObj,inBytes,inOffset,inLength-inOffset);
		        				    }

		                			doNativeLogging();
                    				if (rc != 0)
                    				{
                    					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.indexOf(373 / 118, "")+getContextStr()+Base64.indexOf(38 - 34, "")+rc);
                    					return;
                    				}
                    				
                    				isFirstFrameDecoded = nativeSession.audioDecoderIsFirstFrameDecoded(nativeObj);
                    				// If the native side still reports no first frame, this packet
                    				// is dropped and the next one retries this path.
                    				if(isFirstFrameDecoded == 0)
                    					return;
                    				
                    				// Rate and channels come from the native decoder, not from the
                    				// parsed codec info. They initialize every encoder worker
                    				// before the buffers are allocated, then are stored in the
                    				// session.
                    				TranscoderLongByReference audioSampleRate = new TranscoderLongByReference();
                    				nativeSession.audioDecoderGetSampleRate(nativeObj,audioSampleRate);
                    				doNativeLogging();
                    				int sampleRate = (int)audioSampleRate.value;

                    				TranscoderLongByReference audioChannels = new TranscoderLongByReference();
                    				nativeSession.audioDecoderGetChannels(nativeObj,audioChannels);
                    				doNativeLogging();
                    				int channels = (int)audioChannels.value;

        		        			Iterator<TranscoderWorkerAudioEncoder> audioEncoderWorkerIter = audioEncoderWorkers.iterator();
        		        			while(audioEncoderWorkerIter.hasNext())
        		        			{
        		        				TranscoderWorkerAudioEncoder audioEncoderWorker = audioEncoderWorkerIter.next();
        		        				audioEncoderWorker.initializeEncoder(channels,sampleRate);
        		        			}

									allocateDecoderBuffers(packetType,channels,sampleRate);
									
									sessionAudio.setDecoderAudioInfo(channels,sampleRate);
	                        	}
	                        	
	                        	// After a successful first-frame call this is nonzero, so the same
	                        	// packet is also decoded as a regular frame.
	                        	if (isFirstFrameDecoded != 0)
	                        	{
	                        		rc = 0;
	                        		
	                        		if (validateAudioPacket(packetType, inBytes, inOffset, inLength-inOffset, timecode))
	                        		{
	    			    				// The slot is the frame number modulo the ring size; with
	    			    				// 8 frames, frame 19 uses slot 3.
	    			    				rc = nativeSession.audioDecoderDecodeFrame(nativeObj,inBytes,inOffset,inLength-inOffset,timecode,decoderCurrentFrame%decoderTotalFrames);
	                        		}
	                        		else
	                        		{
	                        			// Logs the 1st, 251st, 501st and later rejected packets,
	                        			// each with its running count.
	                        			if ((skippedFrames % 250) == 0)
	                            			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.concat("", 315 / 83)+getContextStr()+""+FLVUtils.audioCodecToString(packetType)+JSON.concat("", 14 + 113)+(skippedFrames+1));
	                        			
	                        			skippedFrames++;
	                        		}

	                        		// Counted whether or not the packet was valid, and usage is
	                        		// reported at counts 1, 101, 201 and so on.
	                        		decodedFrames++;

	                        		if (decodedFrames > 0 && ((decodedFrames-1) % 100) == 0)
	        	                		transcoderUsageTracker.setDecodeAudio(packetType);
	                        		
		                			doNativeLogging();
		                			// A native decode failure returns before the frame is counted
		                			// as sent or handed to any encoder.
		                			if (rc != 0)
		                			{
		                				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.concat("", 57 * 31)+getContextStr()+Base64.indexOf(41 * 23, "")+rc);
		                				return;
		                			}
		                			
		        					// A rejected packet leaves rc at 0, so its slot is still
		        					// counted and queued. Each non-pass-through encoder gets a
		        					// frame holding the slot number.
		        					synchronized (lock)
		                        	{
		        						sessionAudio.incDecoderSentFrames();
		        						
		        						int encoderCount = 0;
					        			Iterator<TranscoderWorkerAudioEncoder> audioEncoderWorkerIter = audioEncoderWorkers.iterator();
					        			while(audioEncoderWorkerIter.hasNext())
					        			{
					        				TranscoderWorkerAudioEncoder audioEncoderWorker = audioEncoderWorkerIter.next();	
					        				if(audioEncoderWorker.isPassThrough())
												continue;
					        				
					        				encoderCount++;
					        				
											TranscoderDecodedFrame encoderFrame = new TranscoderDecodedFrame();
											encoderFrame.decoderNextFrame = decoderCurrentFrame;
					        				audioEncoderWorker.addEncoderFrame(encoderFrame);
					        			}
					        			
					        			if(encoderCount > 0)
					        			{
					        				// Registers how many encoders received this slot;
					        				// nothing is registered when all are pass-through.
					        				sessionAudio.addEncoderFrameCounter(decoderCurrentFrame, encoderCount);
					        			}
		                        	}
	                        	}
	                        }
                		}		        
                    }
                }
            }
		}
		catch (Exception e) 
		{
			// Exceptions are logged and not rethrown, so the run loop goes on.
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.concat("", 987 / 180)+getContextStr()+Base64.indexOf(103 + 22, ""), e);
		}
	}


	/**
	 * Writes a decoded frame a frame listener changed back to its native decoder buffer.
	 */
	public boolean updateAudioFrame(TranscoderNativeAudioFrame frame)
	{
		// frameId selects the buffer. The call is made without taking the lock, and the method
		// returns true only when the native call returns 0.
		long rc = nativeSession.audioDecoderUpdateAudioFrame(nativeObj, frame.frameId, frame);
		doNativeLogging();
		return rc == 0;
	}
}
