/*
 * Turns decoded video frames, or untouched source packets, for one output rendition into outgoing
 * video packets. init registers the rendition's frame size with the shared video session,
 * setupEncoder then configures a native encoder through a chain of native calls, and
 * addEncoderFrame or addPassThroughPacket queue work that run drains. For each encoded packet, run
 * first sends a codec config record while the destination still asks for one, then sends frames.
 * Every packet goes either to the session's packet sorter or directly to the destination
 * publisher. The frame queue, the skip counters and the session video values are guarded by the
 * session video lock obtained in init.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.amf.IAMFPacketExtraData;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264SEIMessage;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * One worker exists per destination name, and that name links it to its session destination, its
 * sort sender and its session video encode entry.
 */
public class TranscoderWorkerVideoEncoder extends TranscoderWorkerBase
{
	private String name = null;
	private TranscoderStreamDestinationVideo streamDestination = null;
	private TranscoderSessionVideo sessionVideo = null;
	private TranscoderSessionDestination sessionDestination = null;
	private TranscoderVideoFrameSize frameSize = null;
	private TranscoderWorkerVideoScaler videoScaler = null;
	/**
	 * Index of this rendition's frame size among the session's scaled outputs; it stays -1 until
	 * setupEncoder finds the size registered in init.
	 */
	private long frameSizeIndex = -1;
	/**
	 * Native encoder handle; it stays -1 until videoEncoderAdd succeeds.
	 */
	private long encoderId = -1;
	private long encoderFlags = 0;
	private long profileId = 0;
	/**
	 * Counts encoded packets handed to the send methods and is used only to pace usage tracker
	 * updates.
	 */
	private long frameCount = 0;
	/**
	 * FIFO of pending holders; every add and remove happens while holding lock.
	 */
	private List<TranscoderEncodeFrameHolder> frameQueue = new LinkedList<TranscoderEncodeFrameHolder>();
	private boolean passThrough = false;
	private boolean disabled = false;
	private int codec = -1;
	private int implementation = -1;
	/**
	 * Number of frames dropped after each encoded one; it also divides the decoder frame rate to
	 * give the encoder's output rate.
	 */
	private int skipFrameCount = 0;
	private TranscoderSessionVideoEncode encode = null;
	private long lastTimecode = -1;
	private boolean keyFrameIntervalFollowSource = true;
	private int keyFrameInterval = 60;
	private ITranscoderWorkerSorterSender sorterSender = null;
	/**
	 * Size of the length prefix on NAL units in encoder output, used when parsing SEI messages;
	 * each H.264 or H.265 config record that is sent replaces it.
	 */
	private int nalUnitLength = 4;
	private TranscoderStreamSourceVideo sourceVideo = null;
	/**
	 * Ensures the warning about captions with frame skipping is logged at most once per worker.
	 */
	private boolean captionWarningPending = true;
	/**
	 * This flag and getEncodedOk stop a repeated native failure from logging on every frame: only
	 * the first failure after a success logs.
	 */
	private boolean addFrameOk = true;
	private boolean getEncodedOk = true;
	/**
	 * Number of consecutive encode calls without output tolerated before the encoder is rebuilt;
	 * init replaces the default, and a value of zero or less turns the rebuild off.
	 */
	private int zeroLengthFrameMax = 150;
	private int zeroLengthFrameCount = 0;
	
	/**
	 * Must run before setupEncoder, because it registers the frame size that setupEncoder looks up
	 * and captures the shared lock and the encode entry the rest of the worker uses.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestinationVideo streamDestination)
	{
		// Built before super.init is called.
		contextStr = liveStreamTranscoder.getContextStr()+"" + streamDestination.getDestination().getName();
		super.init(liveStreamTranscoder);
		
		this.name = streamDestination.getDestination().getName();
		
		zeroLengthFrameMax = this.transcodingSession.getEncoderVideoZeroLengthFrameMax();
		
		TranscoderStreamSource streamSource = liveStreamTranscoder.getTranscodingStream().getSource();
		this.sessionVideo = this.transcodingSession.getSessionVideo();
		this.sourceVideo = streamSource.getVideo();
		this.sessionDestination = this.transcodingSession.getSessionDestination(this.name);
		this.sorterSender = this.transcodingSession.getSortAdderWorker(this.name);
		
		// The worker uses the session video lock instead of a lock of its own;
		// setSourceVideoParams and setupEncoder take the same lock for session values.
		lock = this.sessionVideo.getLock();
		
		passThrough = streamDestination.isPassThrough();
		disabled = streamDestination.isDisable();
		
		// Pass-through and disabled destinations never get a scaled frame size, so frameSize stays
		// null for them.
		if (!passThrough && !disabled)
		{
			int codecId = TranscoderStreamUtils.codecIdToFrameSizeRound(streamDestination.getCodec());
			frameSize = new TranscoderVideoFrameSize(streamDestination.getFrameSizeWidth(), streamDestination.getFrameSizeHeight(), streamDestination.getFrameSizeFitMode(), streamDestination.getCrop(), streamDestination.getSrcRect(), streamDestination.getFourcc(), streamDestination.getScaleMode(), codecId);
			this.sessionVideo.addEncoderFrameSize(frameSize);
		}
		
		this.streamDestination = streamDestination;
		this.videoScaler = this.transcodingSession.getVideoScalerWorker();
		profileId = TranscoderStreamUtils.videoProfileToId(streamDestination.getProfile());
		codec = streamDestination.getCodec();
		implementation = streamDestination.getImplementation();
		skipFrameCount = streamDestination.getSkipFrameCount();
		// Per-name encode entry that carries the runtime skip and key-frames-only settings, the
		// codec info and the setup flag.
		encode = this.sessionVideo.getEncode(name);
		keyFrameIntervalFollowSource = streamDestination.isKeyFrameIntervalFollowSource();
		keyFrameInterval = streamDestination.getKeyFrameIntervalInterval();
	}	
	
	public boolean isPassThrough() {
		return passThrough;
	}

	/**
	 * Stores the decoder output size and rate on the shared session; setupEncoder reads this rate
	 * to derive the encoder rate, so this call should come first.
	 */
	public void setSourceVideoParams(int decoderWidth, int decoderHeight, double decoderFrameRate)
	{
		synchronized (lock)
		{
			sessionVideo.setDecoderWidth(decoderWidth);
			sessionVideo.setDecoderHeight(decoderHeight);
			sessionVideo.setDecoderFrameRate(decoderFrameRate);
		}
	}
	
	/**
	 * Configures the native encoder in a fixed order: add, defaults, frame rate, bitrate, frame
	 * index, frame size, key frame follow, GPU id, optional parameters, apply, optional parameter
	 * dump, initialize. Each native call returns 0 on success, and the first nonzero result logs a
	 * warning and skips every later step. The setup flag and notification at the end run in every
	 * case.
	 */
	public void setupEncoder()
	{
		long ret = 0;
		try 
		{
			// Nothing is configured for pass-through or disabled destinations, but they still
			// reach the setup notification at the end.
			if (!streamDestination.isPassThrough() && !streamDestination.isDisable())	
			{	
				// Looks up the size registered in init; a null result only logs a warning, so
				// encoderId stays unchanged.
				TranscoderVideoFrameSizeHolder frameSizeHolder = sessionVideo.getEncoderFrameSize(frameSize);
				if (frameSizeHolder == null)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.concat("", 33 - 22)+getContextStr()+JSON.concat("", 581 / 85)+this.frameSize.toString());
				}
				else
				{
					frameSizeIndex = frameSizeHolder.getFrameIndex();
					streamDestination.setFrameSizeIndex(frameSizeIndex);
					
					int[] crop = streamDestination.getCrop();
					int[] srcRect = streamDestination.getSrcRect();
					
					// Example: a 30 fps decoder with skipFrameCount 2 keeps one frame in three, so
					// the encoder is given 10 fps.
					double outFrameRate = sessionVideo.getDecoderFrameRate();
					if (skipFrameCount > 0)
						outFrameRate = outFrameRate / (double)(skipFrameCount + 1);

					// Crop takes precedence, and a source rectangle is applied only when no crop
					// is set. Either array is read as exactly four values, widened to long for the
					// native call.
					if (crop != null)
					{
						long cropLong[] = new long[4];
						for (int i = 0; i < 4; i++)
							cropLong[i] = crop[i];
						
						nativeSession.videoEncoderBufferSetCrop(nativeObj, frameSizeIndex, cropLong);
					}
					else
					if (srcRect != null)
					{
						long srcLong[] = new long[4];
						for (int i = 0; i < 4; i++)
							srcLong[i] = srcRect[i];
						
						nativeSession.videoEncoderBufferSetSourceRect(nativeObj, frameSizeIndex, srcLong);
					}

					// The native call writes the new encoder id back through this holder, which is
					// preloaded with the current id, -1 before the first setup.
					TranscoderLongByReference ptrEncoderId = new TranscoderLongByReference();
					ptrEncoderId.value = encoderId;
					ret = nativeSession.videoEncoderAdd(nativeObj, streamDestination.getCodec(), streamDestination.getCodecVersion(), streamDestination.getImplementation(), ptrEncoderId);
					if (ret != 0)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.concat("", 51 * 25)+getContextStr()+JSON.concat("", -8 - -4)+FLVUtils.videoCodecToString(streamDestination.getCodec()));
					}
					else
					{
						encoderId = ptrEncoderId.value;
						// Maps the native encoder id to the destination name for native log
						// context.
						transcodingSession.addLogContextMap(JSON.concat("", 494 / 116) + encoderId, name);
						
						doNativeLogging();
						// Applies defaults for the profile id derived in init; encoderFlags is
						// never changed from 0 in this class.
						ret = nativeSession.videoEncoderSetDefaults(nativeObj, encoderId, profileId, encoderFlags);
						doNativeLogging();
						if (ret != 0)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.concat("", 1519 / 244)+getContextStr()+JSON.concat("", 258 / 86)+FLVUtils.videoCodecToString(streamDestination.getCodec())+Base64.indexOf(26 - 6, "")+ret);
						}
						else
						{ 
							ret = nativeSession.videoEncoderSetFrameRate(nativeObj, encoderId, outFrameRate);
							doNativeLogging();
							if (ret != 0)
							{
								WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.indexOf(43 * 63, "")+getContextStr()+Base64.indexOf(317 / 96, "")+FLVUtils.videoCodecToString(streamDestination.getCodec())+JSON.concat("", 37 - -29)+ret);
							}					
							else
							{
								ret = nativeSession.videoEncoderSetBitrate(nativeObj, encoderId, streamDestination.getBitrate());
								doNativeLogging();
								if (ret != 0)
								{
									WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.indexOf(169 / 32, "")+getContextStr()+Base64.indexOf(5 * 33, "")+FLVUtils.videoCodecToString(streamDestination.getCodec())+Base64.indexOf(515 / 112, "")+ret);
								}		
								else
								{
									ret = nativeSession.videoEncoderSetFrameIndex(nativeObj, encoderId, frameSizeIndex);
									doNativeLogging();
									if (ret != 0)
									{
										WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.indexOf(1346 / 204, "")+getContextStr()+JSON.concat("", 19 * 55)+FLVUtils.videoCodecToString(streamDestination.getCodec())+JSON.concat("", 23 - 39)+ret);
									}		
									else
									{
										ret = nativeSession.videoEncoderSetFrameSize(nativeObj, encoderId, frameSizeHolder.getActualWidth(), frameSizeHolder.getActualHeight());
										doNativeLogging();
										if (ret != 0)
										{
											WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.concat("", 62 + 28)+getContextStr()+JSON.concat("", 59 * 39)+FLVUtils.videoCodecToString(streamDestination.getCodec())+Base64.indexOf(1018 / 232, "")+ret);
										}		
										else
										{
											// The follow-source setting is passed to the native
											// layer as 1 or 0.
											ret = nativeSession.videoEncoderSetKeyFrameFollow(nativeObj, encoderId, streamDestination.isKeyFrameIntervalFollowSource() ? 1L : 0L);
											doNativeLogging();
											if (ret != 0)
											{
												WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.concat("", -4 - -2)+getContextStr()+Base64.indexOf(43 - 21, "")+FLVUtils.videoCodecToString(streamDestination.getCodec())+Base64.indexOf(57 * 45, "")+ret);
											}		
											else
											{
												ret = nativeSession.videoEncoderSetGPUID(nativeObj, encoderId, streamDestination.getGPUID());
												doNativeLogging();
												if (ret != 0)
												{
													WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.concat("", 4 - -57)+getContextStr()+JSON.concat("", 10 - -16)+FLVUtils.videoCodecToString(streamDestination.getCodec())+Base64.indexOf(4 - -24, "")+ret);
												}		
												else
												{
													// Set parameters here
													Map<String, String> parameters = streamDestination.getEncodingParameters();
													// Parameters are optional, and a null or empty map
													// goes straight to the apply step.
													if (parameters != null && parameters.size() > 0)
													{
														// Parameter names are resolved against the codec and
														// implementation, and nothing is sent if none
														// resolve.
														List<TranscoderNativeParameterValue> settings = TranscoderNativeParameterInfo.resolveVideoEncodeParameters(parameters, streamDestination.getCodec(), streamDestination.getImplementation());
														if (settings != null && settings.size() > 0)
														{												
															TranscoderNativeParameterValue[] settingsArray=settings.toArray(new TranscoderNativeParameterValue[settings.size()]);
															ret = nativeSession.videoEncoderSetParameterValues(nativeObj, encoderId, settingsArray);
															doNativeLogging();
															// A failure here only logs, and the apply step below
															// still runs.
															if (ret != 0)
															{
																// This doesn't throw an error
																WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.indexOf(31 * 49, "")+getContextStr()+JSON.concat("", 108 + 125)+FLVUtils.videoCodecToString(streamDestination.getCodec())+JSON.concat("", 818 / 198)+ret);
															}		
														}
													}
													// Apply parameters here
													ret = nativeSession.videoEncoderApplyParameters(nativeObj, encoderId);
													doNativeLogging();
													// A failure to apply stops the chain before
													// initialization.
													if (ret != 0)
													{
														WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.concat("", 82 + 125)+getContextStr()+Base64.indexOf(11 * 35, "")+FLVUtils.videoCodecToString(streamDestination.getCodec())+Base64.indexOf(-21 - -8, "")+ret);
													}													
													else
													{
														// List parameters
														if (streamDestination.isLogEncodingParameters())
														{
															// Reads back the current value of every known
															// parameter for this codec and implementation so
															// they can be logged. A failed read only logs, and
															// initialization still follows.
															List<TranscoderNativeParameterHolder> existingSettings = TranscoderNativeParameterInfo.getVideoEncodeParameterListByImplementation(streamDestination.getCodec(), streamDestination.getImplementation(), true);
															if (existingSettings != null && existingSettings.size() > 0)
															{												
																TranscoderNativeParameterValue[] settingsArray=existingSettings.toArray(new TranscoderNativeParameterValue[existingSettings.size()]);
																ret = nativeSession.videoEncoderGetParameterValues(nativeObj, encoderId, settingsArray);
																doNativeLogging();
																if (ret != 0)
																{
																	// This doesn't throw an error
																	WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.concat("", 68 - 2)+getContextStr()+Base64.indexOf(25 * 21, "")+FLVUtils.videoCodecToString(streamDestination.getCodec())+JSON.concat("", 96 - 12)+ret);
																}
																else
																{
																	// The TreeMap orders the dump by settingIndex,
																	// whatever order the list came in; when two entries
																	// share an index, the later one wins.
																	TreeMap<Integer,TranscoderNativeParameterHolder> tree = new TreeMap<Integer,TranscoderNativeParameterHolder>();
																	for (int i = 0; i < settingsArray.length; i++)
																		tree.put(settingsArray[i].settingIndex, (TranscoderNativeParameterHolder)settingsArray[i]);
																	
																	WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
																	logger.info(Base64.indexOf(45 * 7, "")+getContextStr()+Base64.indexOf(44 - 42, ""));
																	for (Integer key:tree.keySet())
																	{
																		TranscoderNativeParameterHolder nativeParamHolder = tree.get(key);
																		logger.info(Base64.indexOf(1166 / 172, "")+nativeParamHolder.dataTypeToString()+Base64.indexOf(1195 / 190, "")+nativeParamHolder.getDescription());
																		logger.info(nativeParamHolder.getGroupName()+""+nativeParamHolder.getVariableName()+JSON.concat("", 10 - -64)+nativeParamHolder.valueToString());
																	}
																}
															}
														}
													
														// Initialize
														ret = nativeSession.videoEncoderInitialize(nativeObj, encoderId);
														// On success the actual encoder size and output rate
														// are published to the encode entry.
														doNativeLogging();
														if (ret != 0)
														{
															WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.concat("", 13 * 31)+getContextStr()+JSON.concat("", 49 + 126)+FLVUtils.videoCodecToString(streamDestination.getCodec())+Base64.indexOf(44 - -6, "")+ret);
														}
														else
														{
															// Takes the session lock and then the encode entry's
															// own lock, in that order.
															synchronized (lock)
															{
																TranscoderSessionVideoEncode sessionVideoEncode = sessionVideo.getEncode(name);
																if (sessionVideoEncode != null)
																{
																	synchronized (sessionVideoEncode.getLock())
																	{
																		sessionVideoEncode.setEncoderWidth((int) frameSizeHolder.getActualWidth());
																		sessionVideoEncode.setEncoderHeight((int) frameSizeHolder.getActualHeight());
																		sessionVideoEncode.setEncoderFrameRate(outFrameRate);																	
																	}
																}
															}
														}
													}
												}
											}
										}
									}						
								}						
							}
						}
					}
				}
			}
		}
		catch (Exception ex) 
		{ 
			// An exception anywhere in the chain lands here, with ret holding the last native
			// result; the setup flag below is still set.
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.concat("", -6 - 15)+getContextStr()+Base64.indexOf(750 / 207, "")+ret);
		}		
		
		// Runs after success, failure or exception alike, so once this method returns the encode
		// entry always reports setup done.
		encode.setSetup(true);
		liveStreamTranscoder.notifySessionVideoEncodeSetup(encode);
	}
	
	/**
	 * Builds one summary line from the codec info stored on the encode entry plus the destination
	 * bitrate. Profile and level go through the H.264 helpers when the codec id is 7 or 12, and
	 * are printed as raw numbers otherwise. Nothing is logged when getAndSetLogStop returns true.
	 */
	private final void logCodecInfo()
	{		
		MediaCodecInfoVideo decoderInfo = encode.getCodecInfo();
		StringBuffer strCodecProps = new StringBuffer();
		strCodecProps.append(JSON.concat("", 429 / 117)+name+Base64.indexOf(-40 - 9, ""));
		strCodecProps.append(Base64.indexOf(22 - 55, "") + streamDestination.getBitrate() + Base64.indexOf(104 + 2, ""));
		// Without codec info, only the name and bitrate are included.
		if (decoderInfo != null)
		{
			strCodecProps.append(Base64.indexOf(80 + 96, "") + FLVUtils.videoCodecToString(decoderInfo.getCodecId()) + Base64.indexOf(63 * 29, ""));
			strCodecProps.append(JSON.concat("", 633 / 125) + ((decoderInfo.getCodecId() == 7 || decoderInfo.getCodecId() == 12) ? H264Utils.profileIDCToString(decoderInfo.getVideoProfile()) : (decoderInfo.getVideoProfile()+"")) + Base64.indexOf(51 - 27, ""));
			strCodecProps.append(JSON.concat("", 247 / 38) + ((decoderInfo.getCodecId() == 7 || decoderInfo.getCodecId() == 12) ? H264Utils.levelIDCToString(decoderInfo.getVideoLevel()) : (decoderInfo.getVideoLevel()+"")) + Base64.indexOf(-61 - -7, ""));
			strCodecProps.append(JSON.concat("", 20 + 62) + decoderInfo.getVideoWidth() + "" + decoderInfo.getVideoHeight() + JSON.concat("", 5 * 39));
			strCodecProps.append(Base64.indexOf(51 * 11, "") + decoderInfo.getDisplayWidth() + "" + decoderInfo.getDisplayHeight() + JSON.concat("", -6 - -7));
			strCodecProps.append(JSON.concat("", 43 + 66) + decoderInfo.getFrameRate());
		}
		if (streamDestination.getAndSetLogStop())
			return;
		WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class);
		logger.info(""+strCodecProps.toString()+"", null, JSON.concat("", -3 - -50),
			"", 200,
			liveStreamTranscoder.getStreamName());	
	}	
		
	/**
	 * Queues a source packet for unchanged forwarding and asks for a run; holding lock keeps the
	 * add and the run check together.
	 */
	public void addPassThroughPacket(AMFPacket packetIn)
	{
		synchronized (lock)
		{
			frameQueue.add(new TranscoderEncodeFrameHolder(packetIn));
			runIfNeeded();
		}
	}
	
	/**
	 * Queues a reference to a scaled frame. The scaler buffer slot stays in use until run marks it
	 * done.
	 */
	public void addEncoderFrame(TranscoderDecodedFrame inputFrame)
	{
		synchronized (lock)
		{
			frameQueue.add(new TranscoderEncodeFrameHolder(inputFrame));
			runIfNeeded();
		}
	}
	
	public void preprocessEncoderFrame(TranscoderDecodedFrame inputFrame)
	{
		
	}
	
	/**
	 * True only while the worker is active and the queue holds at least one holder.
	 */
	@Override
	protected boolean isWorkWaiting()
	{
		synchronized (lock)
		{
			if (!active)
				return false;			
			
			if (frameQueue.size() > 0)
				return true;
			
			return false;
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	
	/**
	 * Finds the source frame info for a presentation time, which callers pass as timecode plus
	 * offset. Returns its extra data after AMFPacket.extraDataClone, or null when there is no
	 * frame info or no extra data.
	 */
	private final Map<String, IAMFPacketExtraData> getFrameExtraData(long timecode)
	{
		Map<String, IAMFPacketExtraData> result = null;
		TranscoderVideoFrameInfo frameInfo = sourceVideo.getFrameInfo(timecode);
		if (frameInfo != null)
		{
			result = frameInfo.getExtraData();
			if (result != null)
				result = AMFPacket.extraDataClone(result);
		}
		return result;
	}
	
	/**
	 * Sends one encoded H.264 packet, optionally carrying the source's caption SEI message into it
	 * first. Returns true whenever the packet had data, even if routing failed inside the inner
	 * try; returns false for an empty packet or an exception outside it.
	 */
	public boolean sendH264Frame(TranscoderEncodeFrameHolder nextFrame, TranscoderPacket packet)
	{
		boolean result = false;
		try {

			if (packet.buffer != null && packet.len > 0)
			{
				long toff = packet.timecodeOffset;
				
				// Caption copying is skipped whenever the destination drops frames, and the first
				// such packet logs a warning once.
				if (streamDestination.isCopyCEA608CaptionsFromSourceStream()) 
				{
					if (skipFrameCount > 0)
					{
						if (captionWarningPending)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.indexOf(163 / 36, "")+getContextStr()+JSON.concat("", 35 * 5));
							captionWarningPending = false;
						}
					}
					else
					{
						// The source frame is looked up by presentation time, timecode plus
						// composition offset.
						TranscoderVideoFrameInfo frameInfo = sourceVideo.getFrameInfo(packet.timecode + packet.timecodeOffset);
						
						if (frameInfo != null)
						{
							List<IPacketFragment> sourceSEIUnits = frameInfo.getSEINALUnits();
							if (sourceSEIUnits != null)
							{
								// find the first user data (payload type 4) message in the source SEI units
								H264SEIMessage cea608SEI = null;
								// Scans the source SEI units in order and keeps the first message
								// with payload type 4; the scan stops early at a unit that yields
								// no messages.
								for (IPacketFragment seiUnit:sourceSEIUnits)
								{
									H264SEIMessages seiMessages = new H264SEIMessages();
									H264SEIMessages.extractSEIMessagesFromSEIUnit(seiMessages, 0, seiUnit.getBuffer(), seiUnit.getOffset(), seiUnit.getLen());
									if (seiMessages.isEmpty())
										break;
									
									for (int i = 0, amc = seiMessages.getMessageCount(); i < amc; i++)
									{
										H264SEIMessage seiMessage = seiMessages.getMessage(i);
										if (seiMessage.getPayloadType() == 4)
										{
											cea608SEI = seiMessage;
											break;
										}
									}
									if (cea608SEI != null)
										break;
								}
								
								if (cea608SEI != null)
								{
									// extract encoder-generated SEI messages
									H264SEIMessages seiMessages = H264SEIMessages.extractSEIMessages(packet.buffer, 0, (int)packet.len, nalUnitLength);
									
									// The encoder's own SEI messages are parsed with
									// nalUnitLength, which stays at the default 4 until a config
									// record updates it.
									H264SEIMessages encoderSeiMessages = null;
									if (seiMessages != null)
									{
										// remove registered_user_data_7 message in the encoder SEI messages
										int amc = seiMessages.getMessageCount();
										// Removes at most one payload type 4 message, the first
										// found, so the source's message takes its place instead
										// of sitting beside it.
										for (int i = 0; i < amc; i++)
										{
											H264SEIMessage seiMessage = seiMessages.getMessage(i);
											if (seiMessage.getPayloadType() == 4)
											{
												seiMessages.removeMessage(i);
												break;
											}
										}
										encoderSeiMessages = seiMessages;
									}
									else
									{
										encoderSeiMessages = new H264SEIMessages();
									}
									
									// inject registered_user_data_7 message into encoder SEI messages and convert back to a byte array
									cea608SEI.setSEIUnitID(-1);
									// The source message is given unit id -1 before being added.
									// The rebuilt SEI is injected into the encoded access unit,
									// and the resulting bytes replace the packet buffer and
									// length.
									encoderSeiMessages.addMessage(cea608SEI);
									encoderSeiMessages.setModified(true);
									byte[] encoderSEINALUnit = encoderSeiMessages.injectSEIMessages(packet.buffer, 0, (int)packet.len, nalUnitLength).toByteArray(true);

									// and re-add the updated encoder NAL unit to the output packet
									packet.buffer = encoderSEINALUnit;
									packet.len = encoderSEINALUnit.length;									
								}
							}
						}
					}
				}
				
				// FLV video tag header: frame type in the high nibble and codec id in the low
				// nibble, packet type 1 for coded data, then a 24-bit big-endian composition
				// offset. Example: frameType 1, codec 7 and offset 66 give 0x17, 0x01, 0x00, 0x00,
				// 0x42.
				byte[] tagHeader = new byte[5];
				tagHeader[0] = (byte) ((packet.frameType << 4) + codec);
				tagHeader[1] = (byte) 0x01;
				tagHeader[2] = (byte) ((toff >> 16) & 0xff);
				tagHeader[3] = (byte) ((toff >> 8) & 0xff);
				tagHeader[4] = (byte) (toff & 0xff);
				
				// Routing failures are logged here and still count as sent.
				try {
					Map<String, IAMFPacketExtraData> frameExtraData = getFrameExtraData(packet.timecode + packet.timecodeOffset);
					
					// With a packet sorter, the header and payload go in as two fragments under
					// this destination's name; without one, they are written straight to the
					// publisher.
					TranscoderPacketSorterSession packetSorterSession = transcodingSession.getPacketSorter();
					if (packetSorterSession != null)
					{
						TranscoderPacketSorterHolder transcoderPacketSorterHolder = new TranscoderPacketSorterHolder(sorterSender, 9, packet.timecode, frameExtraData);
						transcoderPacketSorterHolder.addFragment(tagHeader, 0, tagHeader.length);
						transcoderPacketSorterHolder.addFragment(packet.buffer, 0, (int)packet.len);
						packetSorterSession.addVideoPacket(name, transcoderPacketSorterHolder);
					}
					else
					{
						// Start and both appends happen under the destination lock, and the length
						// given to startVideoData is the sum of both fragments. With no publisher,
						// the packet is silently dropped.
						synchronized (sessionDestination.getLock())
						{
							Publisher publisher = sessionDestination.getPublisher();
							if (publisher != null)
							{
								publisher.startVideoData((int)(tagHeader.length + packet.len), packet.timecode, frameExtraData);
								publisher.addVideoDataInc(tagHeader, 0, tagHeader.length);
								publisher.addVideoDataInc(packet.buffer, 0, (int)packet.len);
							}
						}
					}
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.concat("", 59 * 37)+getContextStr()+Base64.indexOf(48 - 38, ""), ex);
				}

				result = true;
			}
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.indexOf(49 - 15, "")+getContextStr()+Base64.indexOf(23 * 45, ""), ex);
		}
		return result;
	}
	
	/**
	 * Uses the same header and routing as the H.264 sender, without caption handling.
	 */
	public boolean sendH265Frame(TranscoderEncodeFrameHolder nextFrame, TranscoderPacket packet)
	{
		boolean result = false;
		try {

			if (packet.buffer != null && packet.len > 0)
			{
				long toff = packet.timecodeOffset;
				
				byte[] tagHeader = new byte[5];
				tagHeader[0] = (byte) ((packet.frameType << 4) + codec);
				tagHeader[1] = (byte) 0x01;
				tagHeader[2] = (byte) ((toff >> 16) & 0xff);
				tagHeader[3] = (byte) ((toff >> 8) & 0xff);
				tagHeader[4] = (byte) (toff & 0xff);
				
				try {
					Map<String, IAMFPacketExtraData> frameExtraData = getFrameExtraData(packet.timecode + packet.timecodeOffset);
					
					TranscoderPacketSorterSession packetSorterSession = transcodingSession.getPacketSorter();
					if (packetSorterSession != null)
					{
						TranscoderPacketSorterHolder transcoderPacketSorterHolder = new TranscoderPacketSorterHolder(sorterSender, 9, packet.timecode, frameExtraData);
						transcoderPacketSorterHolder.addFragment(tagHeader, 0, tagHeader.length);
						transcoderPacketSorterHolder.addFragment(packet.buffer, 0, (int)packet.len);
						packetSorterSession.addVideoPacket(name, transcoderPacketSorterHolder);
					}
					else
					{
						synchronized (sessionDestination.getLock())
						{
							Publisher publisher = sessionDestination.getPublisher();
							if (publisher != null)
							{
								publisher.startVideoData((int)(tagHeader.length + packet.len), packet.timecode, frameExtraData);
								publisher.addVideoDataInc(tagHeader, 0, tagHeader.length);
								publisher.addVideoDataInc(packet.buffer, 0, (int)packet.len);
							}
						}
					}
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.indexOf(19 * 3, "")+getContextStr()+JSON.concat("", 109 / 34), ex);
				}

				result = true;
			}
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.indexOf(9 * 25, "")+getContextStr()+JSON.concat("", 39 * 7), ex);
		}
		return result;
	}

	/**
	 * The header carries a zero composition offset whatever the packet's timecodeOffset is; the
	 * offset is still used for the extra data lookup.
	 */
	public boolean sendVP8Frame(TranscoderPacket packet)
	{
		boolean result = false;
		try {

			if (packet.buffer != null && packet.len > 0)
			{
				byte[] tagHeader = new byte[5];
				tagHeader[0] = (byte) ((packet.frameType << 4) + codec);
				tagHeader[1] = (byte) 0x01;
				tagHeader[2] = (byte) (0);
				tagHeader[3] = (byte) (0);
				tagHeader[4] = (byte) (0);
								
				try {
					Map<String, IAMFPacketExtraData> frameExtraData = getFrameExtraData(packet.timecode + packet.timecodeOffset);
					
					TranscoderPacketSorterSession packetSorterSession = transcodingSession.getPacketSorter();
					if (packetSorterSession != null)
					{
						TranscoderPacketSorterHolder transcoderPacketSorterHolder = new TranscoderPacketSorterHolder(sorterSender, 9, packet.timecode, frameExtraData);
						transcoderPacketSorterHolder.addFragment(tagHeader, 0, tagHeader.length);
						transcoderPacketSorterHolder.addFragment(packet.buffer, 0, (int)packet.len);
						packetSorterSession.addVideoPacket(name, transcoderPacketSorterHolder);
					}
					else
					{
						synchronized (sessionDestination.getLock())
						{
							Publisher publisher = sessionDestination.getPublisher();
							if (publisher != null)
							{
								publisher.startVideoData((int)(packet.len + tagHeader.length), packet.timecode, frameExtraData);
								publisher.addVideoDataInc(tagHeader, 0, tagHeader.length);
								publisher.addVideoDataInc(packet.buffer, 0, (int)packet.len);
							}
						}
					}
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.concat("", -24 - -40)+getContextStr()+Base64.indexOf(-4 - 36, ""), ex);
				}

				result = true;
			}
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.concat("", 1118 / 231)+getContextStr()+JSON.concat("", 10 - -21), ex);
		}
		return result;
	}
	
	/**
	 * The header is a single byte holding frame type and codec id, with no packet type or offset.
	 */
	public boolean sendH263Frame(TranscoderPacket packet)
	{
		boolean result = false;
		try {

			if (packet.buffer != null && packet.len > 0)
			{
				byte[] tagHeader = new byte[1];
				tagHeader[0] = (byte) ((packet.frameType << 4) + codec);
								
				try {
					Map<String, IAMFPacketExtraData> frameExtraData = getFrameExtraData(packet.timecode + packet.timecodeOffset);
					
					TranscoderPacketSorterSession packetSorterSession = transcodingSession.getPacketSorter();
					if (packetSorterSession != null)
					{
						TranscoderPacketSorterHolder transcoderPacketSorterHolder = new TranscoderPacketSorterHolder(sorterSender, 9, packet.timecode, frameExtraData);
						transcoderPacketSorterHolder.addFragment(tagHeader, 0, tagHeader.length);
						transcoderPacketSorterHolder.addFragment(packet.buffer, 0, (int)packet.len);
						packetSorterSession.addVideoPacket(name, transcoderPacketSorterHolder);
					}
					else
					{
						synchronized (sessionDestination.getLock())
						{
							Publisher publisher = sessionDestination.getPublisher();
							if (publisher != null)
							{
								publisher.startVideoData((int)(packet.len + tagHeader.length), packet.timecode, frameExtraData);
								publisher.addVideoDataInc(tagHeader, 0, tagHeader.length);
								publisher.addVideoDataInc(packet.buffer, 0, (int)packet.len);
							}
						}
					}
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.concat("", 1096 / 187)+getContextStr()+JSON.concat("", 7 * 45), ex);
				}

				result = true;
			}
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.indexOf(55 * 51, "")+getContextStr()+Base64.indexOf(9 * 63, ""), ex);
		}
		return result;
	}
	
	/**
	 * Forwards the source packet's bytes unchanged as one fragment. The sorter and publisher get
	 * the absolute timecode, while extra data is looked up at that time plus the packet's video
	 * offset.
	 */
	public boolean sendPassThroughPacket(AMFPacket outPacket)
	{
		boolean result = false;
		try {
			// Any exception, including one from the sorter or publisher, returns false.
			Map<String, IAMFPacketExtraData> frameExtraData = getFrameExtraData(outPacket.getAbsTimecode() + FLVUtils.getVideoTimecodeOffset(outPacket));
			
			TranscoderPacketSorterSession packetSorterSession = transcodingSession.getPacketSorter();
			if (packetSorterSession != null)
			{
				TranscoderPacketSorterHolder transcoderPacketSorterHolder = new TranscoderPacketSorterHolder(sorterSender, 9, outPacket.getAbsTimecode(), frameExtraData);
				transcoderPacketSorterHolder.addFragment(outPacket.getData(), 0, outPacket.getSize());
				packetSorterSession.addVideoPacket(name, transcoderPacketSorterHolder);
			}
			else
			{
				synchronized (sessionDestination.getLock())
				{
					Publisher publisher = sessionDestination.getPublisher();
					if (publisher != null)
						publisher.addVideoData(outPacket.getData(), 0, outPacket.getSize(), outPacket.getAbsTimecode());
				}
			}
			result = true;
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.concat("", 48 + 1)+getContextStr()+JSON.concat("", 110 + 69), ex);
		}
		return result;
	}

	/**
	 * Sends nothing and reports success, so for codec 9 the pending config flag clears on the
	 * first encoded packet and frames follow directly.
	 */
	public boolean sendH263CodecConfig(TranscoderPacket packet)
	{
		boolean result = true;
		return result;
	}
	
	/**
	 * Builds codec info from the actual encoder frame size rather than from the packet, records
	 * it, and sends a WebM-style track config record. The packet supplies only timing.
	 */
	public boolean sendVP8CodecConfig(TranscoderPacket packet)
	{
		boolean result = false;
		try {

			MediaCodecInfoVideo newDecoderInfo = new MediaCodecInfoVideo();

			TranscoderVideoFrameSizeHolder actualFrameSize = sessionVideo.getEncoderFrameSize(frameSize);
			int actualCodec = 8;
			int actualCodecVersion = streamDestination.getCodecVersion();
			newDecoderInfo.setCodecId(actualCodec);
			newDecoderInfo.setVideoWidth((int) actualFrameSize.getActualWidth());
			newDecoderInfo.setVideoHeight((int) actualFrameSize.getActualHeight());
			newDecoderInfo.setDisplayWidth((int) actualFrameSize.getActualWidth());
			newDecoderInfo.setDisplayHeight((int) actualFrameSize.getActualHeight());
			newDecoderInfo.setCodecVersion(actualCodecVersion);
			
			double frameRate = sessionVideo.getDecoderFrameRate();
			
			// Uses the same rate rule as setupEncoder; a rate of zero or less is left unset.
			if (skipFrameCount > 0)
				frameRate = frameRate / (double)(skipFrameCount + 1);
			
			if (frameRate > 0)
				newDecoderInfo.setFrameRate(frameRate);
			
			encode.setCodecInfo(newDecoderInfo);
			// The encode entry and destination are updated, and listeners notified, before the
			// record is sent.
			sessionDestination.updateEncodeCodecInfoVideo(packet.timecode, newDecoderInfo);
			liveStreamTranscoder.notifySessionVideoEncodeCodecInfo(encode, newDecoderInfo);
			logCodecInfo();
			
			byte[] configPacket = WebMUtils.videoCodecConfigToWebMTrack(actualCodec, newDecoderInfo, 0, 5);
			// The first five bytes become the config tag header; 24 equals codec 8 plus 16, the
			// same form the other config headers use.
			configPacket[0] = 24;
			configPacket[1] = 0;
			configPacket[2] = 0;
			configPacket[3] = 0;
			configPacket[4] = 0;

			try {
				Map<String, IAMFPacketExtraData> frameExtraData = getFrameExtraData(packet.timecode + packet.timecodeOffset);
				
				TranscoderPacketSorterSession packetSorterSession = transcodingSession.getPacketSorter();
				if (packetSorterSession != null)
				{					
					TranscoderPacketSorterHolder transcoderPacketSorterHolder = new TranscoderPacketSorterHolder(sorterSender, 9, packet.timecode, frameExtraData);
					transcoderPacketSorterHolder.addFragment(configPacket, 0, configPacket.length);
					packetSorterSession.addVideoPacket(name, transcoderPacketSorterHolder);
				}
				else
				{
					synchronized (sessionDestination.getLock())
					{
						Publisher publisher = sessionDestination.getPublisher();
						if (publisher != null)
						{
							publisher.startVideoData(configPacket.length, packet.timecode, frameExtraData);
							publisher.addVideoDataInc(configPacket, 0, configPacket.length);
						}
					}
				}
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.concat("", 61 + 64)+getContextStr()+Base64.indexOf(757 / 195, ""), ex);
			}

			
			result = true;
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.indexOf(39 * 47, "")+getContextStr()+JSON.concat("", 72 + 23), ex);
		}
		return result;
	}
	
	
	/**
	 * Pulls parameter sets out of the encoded frame, turns them into an AVCC record and decodes
	 * that to fill the codec info. An empty buffer or any null step returns false without sending.
	 * The destination's config flag then stays set, so run retries with the next packet and sends
	 * no frames until one succeeds.
	 */
	public boolean sendH264CodecConfig(TranscoderPacket packet)
	{
		boolean result = false;
		try {

			if (packet.buffer != null && packet.len > 0)
			{
				RTPPacketCodecConfigInfo oobInfo = H264Utils.extractCodecConfigFromFrame(packet.buffer, 0, (int)packet.len);
				if (oobInfo != null)
				{
					byte[] avcc = H264Utils.codecConfigInfoToAVCC(oobInfo);
					if (avcc != null)
					{
						H264CodecConfigInfo decodedConfig = H264Utils.decodeAVCC(avcc, 0);
						if (decodedConfig != null)
						{
							MediaCodecInfoVideo newDecoderInfo = new MediaCodecInfoVideo();
							newDecoderInfo.setCodecId(7);
							newDecoderInfo.setVideoLevel(decodedConfig.levelIDC);
							newDecoderInfo.setVideoProfile(decodedConfig.profileIDC);
							newDecoderInfo.setVideoWidth(decodedConfig.width);
							newDecoderInfo.setVideoHeight(decodedConfig.height);
							newDecoderInfo.setDisplayWidth(decodedConfig.displayWidth);
							newDecoderInfo.setDisplayHeight(decodedConfig.displayHeight);
							newDecoderInfo.setFrameRate(decodedConfig.frameRate);
							newDecoderInfo.setCodecConfig(avcc);
							
							// Updated before any frame is sent, so later SEI parsing uses the
							// encoder's actual length size.
							nalUnitLength = decodedConfig.getNALUnitLen();
							
							encode.setCodecInfo(newDecoderInfo);
							sessionDestination.updateEncodeCodecInfoVideo(packet.timecode, newDecoderInfo);
							liveStreamTranscoder.notifySessionVideoEncodeCodecInfo(encode, newDecoderInfo);
							logCodecInfo();
							
							long timecodeZero = 0;
							byte[] tagHeader = new byte[5];
							// codec + 16 puts frame type 1 in the high nibble, packet type 0 marks
							// a config record, and the composition offset is zero; for codec 7 the
							// first byte is 0x17.
							tagHeader[0] = (byte) (codec + 16);
							tagHeader[1] = (byte) 0x00;
							tagHeader[2] = (byte) ((timecodeZero >> 16) & 0xff);
							tagHeader[3] = (byte) ((timecodeZero >> 8) & 0xff);
							tagHeader[4] = (byte) (timecodeZero & 0xff);


							try {
								Map<String, IAMFPacketExtraData> frameExtraData = getFrameExtraData(packet.timecode + packet.timecodeOffset);
								
								TranscoderPacketSorterSession packetSorterSession = transcodingSession.getPacketSorter();
								if (packetSorterSession != null)
								{					
									TranscoderPacketSorterHolder transcoderPacketSorterHolder = new TranscoderPacketSorterHolder(sorterSender, 9, packet.timecode, frameExtraData);
									transcoderPacketSorterHolder.addFragment(tagHeader, 0, tagHeader.length);
									transcoderPacketSorterHolder.addFragment(avcc, 0, avcc.length);
									packetSorterSession.addVideoPacket(name, transcoderPacketSorterHolder);
								}
								else
								{
									synchronized (sessionDestination.getLock())
									{
										Publisher publisher = sessionDestination.getPublisher();
										if (publisher != null)
										{
											publisher.startVideoData(tagHeader.length + avcc.length, packet.timecode, frameExtraData);
											publisher.addVideoDataInc(tagHeader, 0, tagHeader.length);
											publisher.addVideoDataInc(avcc, 0, avcc.length);
										}
									}
								}
							}
							catch (Exception ex)
							{
								WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.concat("", 988 / 182)+getContextStr()+Base64.indexOf(-26 - -2, ""), ex);
							}
							result = true;
						}
					}
				}
			}
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.indexOf(874 / 212, "")+getContextStr()+Base64.indexOf(122 + 17, ""), ex);
		}
		return result;
	}
	
	/**
	 * Follows the same flow as the H.264 config, using an HVCC record and codec id 12; failures
	 * likewise leave the config flag set.
	 */
	public boolean sendH265CodecConfig(TranscoderPacket packet)
	{
		boolean result = false;
		try {

			if (packet.buffer != null && packet.len > 0)
			{
				byte[] hevcHeader = null;
				RTPPacketCodecConfigInfo oobInfo = H265Utils.extractCodecConfigFromFrame(packet.buffer, 0, (int)packet.len);
				if (oobInfo != null)
				{
					hevcHeader = H265Utils.codecConfigInfoToHVCC(oobInfo);
					if (hevcHeader != null)
					{
						H265CodecConfigInfo h265CodecConfigInfo = H265Utils.decodeHVCC(hevcHeader, 0);
						if (h265CodecConfigInfo != null)
						{
							MediaCodecInfoVideo newDecoderInfo = new MediaCodecInfoVideo();
							newDecoderInfo.setCodecId(12);
							newDecoderInfo.setVideoLevel(h265CodecConfigInfo.getLevel());
							newDecoderInfo.setVideoProfile(h265CodecConfigInfo.getProfile());
							newDecoderInfo.setVideoWidth(h265CodecConfigInfo.getFrameWidth());
							newDecoderInfo.setVideoHeight(h265CodecConfigInfo.getFrameHeight());
							newDecoderInfo.setDisplayWidth(h265CodecConfigInfo.getDisplayWidth());
							newDecoderInfo.setDisplayHeight(h265CodecConfigInfo.getDisplayHeight());
							newDecoderInfo.setFrameRate(h265CodecConfigInfo.getFrameRate());
							newDecoderInfo.setCodecConfig(hevcHeader);
							
							nalUnitLength = h265CodecConfigInfo.getNALUnitLen();
							
							encode.setCodecInfo(newDecoderInfo);
							sessionDestination.updateEncodeCodecInfoVideo(packet.timecode, newDecoderInfo);
							liveStreamTranscoder.notifySessionVideoEncodeCodecInfo(encode, newDecoderInfo);
							logCodecInfo();
							
							long timecodeZero = 0;
							byte[] tagHeader = new byte[5];
							tagHeader[0] = (byte) (codec + 16);
							tagHeader[1] = (byte) 0x00;
							tagHeader[2] = (byte) ((timecodeZero >> 16) & 0xff);
							tagHeader[3] = (byte) ((timecodeZero >> 8) & 0xff);
							tagHeader[4] = (byte) (timecodeZero & 0xff);


							try {
								Map<String, IAMFPacketExtraData> frameExtraData = getFrameExtraData(packet.timecode + packet.timecodeOffset);
								
								TranscoderPacketSorterSession packetSorterSession = transcodingSession.getPacketSorter();
								if (packetSorterSession != null)
								{					
									TranscoderPacketSorterHolder transcoderPacketSorterHolder = new TranscoderPacketSorterHolder(sorterSender, 9, packet.timecode, frameExtraData);
									transcoderPacketSorterHolder.addFragment(tagHeader, 0, tagHeader.length);
									transcoderPacketSorterHolder.addFragment(hevcHeader, 0, hevcHeader.length);
									packetSorterSession.addVideoPacket(name, transcoderPacketSorterHolder);
								}
								else
								{
									synchronized (sessionDestination.getLock())
									{
										Publisher publisher = sessionDestination.getPublisher();
										if (publisher != null)
										{
											publisher.startVideoData(tagHeader.length + hevcHeader.length, packet.timecode, frameExtraData);
											publisher.addVideoDataInc(tagHeader, 0, tagHeader.length);
											publisher.addVideoDataInc(hevcHeader, 0, hevcHeader.length);
										}
									}
								}
							}
							catch (Exception ex)
							{
								WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.indexOf(589 / 86, "")+getContextStr()+Base64.indexOf(486 / 109, ""), ex);
							}
							result = true;
						}
					}
				}
			}
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.concat("", 2 - -33)+getContextStr()+JSON.concat("", 438 / 68), ex);
		}
		return result;
	}
	
	
	/**
	 * Sets the stream's publish codec id under the destination lock, and does nothing when no
	 * publisher is attached.
	 */
	public void setPublishCodec(int actualCodec)
	{
		synchronized (sessionDestination.getLock())
		{
			Publisher publisher = sessionDestination.getPublisher();
			if (publisher != null)
				publisher.getStream().setPublishVideoCodecId(actualCodec);
		}		
	}
	
	/**
	 * Drains the queue one holder at a time, taking lock only to dequeue and to update skip
	 * counters, so native encoding runs outside it. It exits when inactive, when the queue is
	 * empty, or after maxCycleCount + 1 holders in one run. Before returning, it clears isRunning
	 * and calls runIfNeeded under the lock.
	 */
	@Override
	public void run()
	{		
		int cnt = 0;
		while (true)
		{
			try
			{
				TranscoderEncodeFrameHolder holder = null;
				synchronized (lock)
				{
					boolean doExit = false;
					
					// cnt counts holders taken in this run.
					if (active == false || cnt > maxCycleCount)
						doExit = true;
					else if (frameQueue.size() > 0)
					{ 
						holder = frameQueue.remove(0);
						cnt++;
					}
					else
						doExit = true;
					
					if (doExit)
					{
						isRunning = false;
						runIfNeeded();
						return;
					}
				}				
				
				// A holder may carry a decoded frame, a pass-through packet, or both, and each is
				// handled independently.
				if (holder.encoderNextFrame != null)
				{
					boolean encodeFrame = true;
					synchronized (lock)
					{
						// Destination and runtime skip counts add up. Example with a combined
						// count of 2 and no key frames: frames go skip, skip, encode, so one in
						// three is encoded. When following the source, every frame of type 1 is
						// encoded and resets the counter.
						int combinedSkipFrameCount = skipFrameCount + encode.getSkipFrameCount();
						
						boolean keyFramesOnly = encode.isKeyFramesOnly();
						int framesSkipped = encode.getFramesSkipped();
						// Key-frames-only mode encodes just frames of type 1 and ignores the skip
						// counts.
						if (keyFramesOnly)
						{
							encodeFrame = holder.encoderNextFrame.frameType == 1;
							framesSkipped = 0;
						}
						else if (combinedSkipFrameCount > 0)
						{
							if ((keyFrameIntervalFollowSource && holder.encoderNextFrame.frameType == 1) || framesSkipped >= combinedSkipFrameCount)
								framesSkipped = 0;
							else
							{
								encodeFrame = false;
								framesSkipped++;
							}
						}
						else
							framesSkipped = 0;
						
						// A disabled destination still updates the counter and releases the scaler
						// slot below.
						if (disabled)
							encodeFrame = false;
						
						
						encode.setFramesSkipped(framesSkipped);
					}
					if (encodeFrame)
					{
						try 
						{
							// Rebuilds the encoder once more than zeroLengthFrameMax consecutive
							// encode calls have produced no packets, but only when the incoming
							// frame is of type 1.
							if (zeroLengthFrameMax > 0 && zeroLengthFrameCount > zeroLengthFrameMax && holder.encoderNextFrame.frameType == 1)
							{
								WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(Base64.indexOf(-32 - -37, "")+name+JSON.concat("", 371 / 102));
								zeroLengthFrameCount = 0;
								setupEncoder();
							}						
							
							List<TranscoderPacket> encodedFrames = new ArrayList<TranscoderPacket>();
							
			                long encoderFrameFlags = 0;
			                // Called only for frames that reach the encoder, so skipped frames do
			                // not shift the key frame interval.
			                long encodeFrameCount = incFrameCount();
							
			                // when not following the source, mark the frames that fall on the key frame interval
			                if (!keyFrameIntervalFollowSource)
            				{
				                // Example with keyFrameInterval 60: encoded frames 60, 120 and 180
				                // get flag 1, and all others get flag 2; when following the
				                // source, the flags stay 0.
				                if ((encodeFrameCount % keyFrameInterval) == 0)
			                    	encoderFrameFlags = 1;
				                else
				                	encoderFrameFlags = 2;
            				}
			                
			                // The same context object is passed to the before and after
			                // notifications around this frame.
			                TranscoderVideoEncodeFrameContext frameContext = new TranscoderVideoEncodeFrameContext(encodeFrameCount);
			                encode.notifyOnBeforeEncodeFrame(streamDestination, frameContext);
			                
							// The scaler buffer is a ring, so the frame number modulo the
							// session's total frames picks the slot; for example, frame 21 with 8
							// frames uses slot 5.
							long ret =	nativeSession.videoEncoderAddFrame(nativeObj, encoderId, holder.encoderNextFrame.encoderNextFrame % sessionVideo.getEncoderTotalFrames(), frameSizeIndex, encoderFrameFlags);
							if (ret != 0)
							{
								if (addFrameOk)
									WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(JSON.concat("", 41 - -38)+name+Base64.indexOf(-65 - 62, "")+ret);
								addFrameOk = false;
							}					
							else
								addFrameOk = true;
							
							// Collects whatever packets the encoder has ready, which can be none,
							// one or several per input frame.
							ret = nativeSession.videoEncoderGetEncodedFrames(nativeObj, encoderId, encodedFrames);
							if (ret != 0)
							{
								if (getEncodedOk)
									WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(Base64.indexOf(-6 - 35, "")+name+Base64.indexOf(40 + 97, "")+ret);
								getEncodedOk = false;
							}					
							else
								getEncodedOk = true;
							
							doNativeLogging();

							// Pending frame grabs read the same scaled slot just encoded and run
							// on the vhost handler thread pool; grabs that return no bytes are
							// dropped.
							if (streamDestination.isFrameGrabAvailable())
							{
								List<TranscoderFrameGrabHolder> frameGrabs = streamDestination.getAndClearPendingFrameGrabs();
								for (TranscoderFrameGrabHolder frameGrab:frameGrabs)
								{
									TranscoderNativeVideoFrame videoFrame = new TranscoderNativeVideoFrame();
									videoFrame.setWidth(frameGrab.width);
									videoFrame.setHeight(frameGrab.height);
									
									nativeSession.videoEncoderBufferGetVideoFrame(nativeObj, (holder.encoderNextFrame.encoderNextFrame % sessionVideo.getEncoderTotalFrames()), frameSizeIndex, videoFrame);
									if (videoFrame.bytes != null)
									{

										TranscoderFrameGrabRunner frameGrabRunner = new TranscoderFrameGrabRunner(frameGrab, videoFrame);
										liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool().execute(frameGrabRunner);
									}
								}
							}
							
							encode.notifyOnAfterEncodeFrame(streamDestination, frameContext);
								
							// Counts consecutive calls with no output for the rebuild check above,
							// and any output resets it.
							if (encodedFrames.size() <= 0)
							{
								zeroLengthFrameCount++;
							}
							else
								zeroLengthFrameCount = 0;							
							
							for (TranscoderPacket packet : encodedFrames)
							{	
								// While the destination still wants a config record, each packet
								// first tries to produce one, and a successful send clears the
								// flag. The packet itself is sent as a frame only once the flag is
								// clear; unknown codecs clear the flag without sending.
								boolean sendCodecConfig = sessionDestination.isSendPublisherCodecConfigVideo();
								if (sendCodecConfig)
								{
									setPublishCodec(codec);
									switch (codec)
									{
										case 9:
											if (sendH263CodecConfig(packet))
												sendCodecConfig = false;
											break;
										case 7:
											if (sendH264CodecConfig(packet))
												sendCodecConfig = false;
											break;
										case 12:
											if (sendH265CodecConfig(packet))
												sendCodecConfig = false;
											break;
										case 8:
											if (sendVP8CodecConfig(packet))
												sendCodecConfig = false;
											break;
										default:
									 		sendCodecConfig = false;
									 		break;
									}
									sessionDestination.setSendPublisherCodecConfigVideo(sendCodecConfig);
								}
								
								if (!sendCodecConfig)
								{
									switch (codec)
									{
										case 9:
											sendH263Frame(packet);
											break;
										case 7:
											sendH264Frame(holder, packet);
											break;
										case 12:
											sendH265Frame(holder, packet);
											break;
										case 8:
											sendVP8Frame(packet);
											break;
										default:
									 		break;
									}								
								}
								
								// Reports codec and implementation to the usage tracker on packets
								// 1, 101, 201 and so on.
								frameCount++;
								if ((frameCount > 0) && (((frameCount - 1) % 100) == 0))
								{
									transcoderUsageTracker.setEncodeVideo(codec);
									transcoderUsageTracker.setEncodeVideoImplementation(implementation);
								}
							}
						}
						catch (Exception ex)
						{
							WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.indexOf(-28 - 34, "")+name+Base64.indexOf(39 * 59, ""), ex);
						}
					}
					
					// Always releases the scaler slot, whether the frame was encoded, skipped or
					// failed.
					videoScaler.markEncoderFrameDone(holder.encoderNextFrame.encoderNextFrame);
				}
					
				if (holder.packet != null)
					sendPassThroughPacket(holder.packet);

				// Called after every holder, whether it was encoded or passed through.
				sessionDestination.sendOnMetadataUpdate();

			}
			catch (Exception ex)
			{
				// Any exception is logged, and the loop moves on to the next holder.
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(JSON.concat("", 607 / 122), ex);
			}
		}
	}

}
