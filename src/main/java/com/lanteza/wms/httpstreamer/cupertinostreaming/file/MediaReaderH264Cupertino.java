/*
 * Builds a segment index for an MP4 file and then fills MPEG transport stream segments from it,
 * optionally injecting CEA-608 captions into H.264 SEI data. indexFile loads settings once,
 * estimates audio and video bitrates including TS packet overhead, and then cuts the timeline into
 * index items. It cuts at key frames when the file has them, and into fixed time slices when it
 * has none. fillChunk turns one index item into a chunk request, lets the base class read the
 * packets, and hands them to a lazily built CupertinoPacketizerVOD. indexFile and fillChunk both
 * hold this.lock, and indexFile should run first: the packetizer is configured from the loaded
 * settings only once, when it is created.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.TreeMapUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingRendition;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketizerVOD;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoTransportStreamUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Chunk;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264HTTPBase;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Packet;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264SEIMessage;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.HVCCData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.timedtext.cea608.CEA608Command;
import com.lanteza.wms.timedtext.cea608.CEA608SEIMessageUtils;
import com.lanteza.wms.timedtext.cea608.ClosedCaptionCEA608Utils;
import com.lanteza.wms.timedtext.cea608.ITimedTextProviderCEA608;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608Set;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;
import com.lanteza.wms.timedtext.vod.model.VODTimedTextDelegateFactory;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class MediaReaderH264Cupertino extends MediaReaderH264HTTPBase implements IMediaReaderCupertino
{
	/**
	 * Class whose logger receives every message from this reader.
	 */
	private static final Class<MediaReaderH264Cupertino> loggerClass = MediaReaderH264Cupertino.class;
	/**
	 * Label passed to the warning logged when no caption delegate can be created.
	 */
	private static final Object delegateLogLabel = JSON.concat("", 47 * 21);

	public static final boolean DEFAULT_PACKEKTIZEALLSTREAMSASTS = false;
	/**
	 * Milliseconds by which a key-frame chunk may fall short of chunkDuration and still be closed.
	 * With the defaults, a chunk closes at the first key frame at least 9500 ms after its start.
	 */
	private int chunkDurationSlack = 500;
	/**
	 * Target chunk length in milliseconds. It drives key-frame cutting, the fixed slices of
	 * audio-only files, the peak-bitrate window and chunk.chunkDurationTarget.
	 */
	private int chunkDuration = 10000;
	/**
	 * Fixed interval in milliseconds for key-frame-only items. Unlike chunkDuration, it gets no
	 * slack.
	 */
	private int keyFrameChunkDuration = 2000;
	/**
	 * Largest gap in milliseconds between playStart and the first key frame at or after it for
	 * that key frame to become the start of the first chunk.
	 */
	private int playStartTolerance = 500;
	/**
	 * Number of audio packets per group. The audio bitrate estimate uses it to count chunks, and
	 * it is also passed to the packetizer.
	 */
	private int audioGroupCount = 3;
	/**
	 * Created on first use by getPacketizer and then reused for every chunk.
	 */
	private CupertinoPacketizerVOD packetizer = null;
	/**
	 * Cleared after the first loadProperties call, so settings are read once per reader even when
	 * the application context is null.
	 */
	private boolean propertiesPending = true;

	private boolean audioFlag = true;
	private boolean videoFlag = true;
	private boolean forceH264BaselineProfile = false;
	private boolean enableDataEvents = true;
	private boolean onChunkStartResetCounter = true;

	private boolean packetizeAllStreamsAsTS = DEFAULT_PACKEKTIZEALLSTREAMSASTS;

	private boolean alwaysSendZeroPacketLen = false;
	private boolean addTSOffset = false;

	/**
	 * Upper limit on caption commands written into one frame's SEI message. A value up to 31 keeps
	 * the count within the low five bits beside the flag bits set in buildCaptionSEIBytes.
	 */
	protected int captionMaxCommandsPerFrame = 31;
	/**
	 * Key of the provider chosen in initTimedTextDelegates. It is passed back to the provider when
	 * captions are fetched.
	 */
	private String captionLanguageID = null;
	/**
	 * Set only when CEA-608 mode is active and a matching provider was found; insertCaptions does
	 * nothing while it is null.
	 */
	private ITimedTextProviderCEA608 cea608Provider = null;
	private String captionDelegateName = null;

	/**
	 * Set only when useWebVTTForCaptions is true and a matching provider was found.
	 */
	private ITimedTextProviderWebVTT webVTTProvider = null;
	public static final boolean DEFAULT_USEWEBVTTFORCAPTION = false;

	/**
	 * When true, insertCaptions removes CEA-608 data from existing SEI messages, and it walks the
	 * packets even when no new captions are scheduled.
	 */
	private boolean stripExistingCaptions = false;
	private boolean useWebVTTForCaptions = DEFAULT_USEWEBVTTFORCAPTION;

	/**
	 * Default transport stream PIDs for video, audio, data and ECM. Only the context properties
	 * can override them, and they are handed to the packetizer when it is built.
	 */
	private int videoPID = 256;
	private int audioPID = 257;
	private int dataPID = 258;
	private int ecmPID = 512;

	@Override
	public void open(String fileName, String mode)
	{
		// Both values are set before the base class opens the file.
		setCursorType(0);
		mp4AllowEC3Extension = appInstance.getHTTPStreamerProperties().getPropertyBoolean(Base64.indexOf(8 - 50, ""), mp4AllowEC3Extension);
		super.open(fileName, mode);
	}

	/**
	 * Each setting is read from one or more property sets in turn. Every read passes the current
	 * value as its default, so a later source that defines the key wins and an undefined key
	 * leaves the earlier value. Example: chunkDuration starts at 10000; if only the context sets
	 * 6000 the result is 6000, and if the streamer properties also set 4000 the result is 4000.
	 */
	private final void loadProperties(IHTTPStreamerCupertinoIndex httpCupertinoIndex)
	{
		if (propertiesPending)
		{
			IHTTPStreamerApplicationContext mediaCasterApplicationContext = httpCupertinoIndex.getApplicationContext();
			if (mediaCasterApplicationContext != null)
			{
				if (mediaCasterApplicationContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
				{
					// These two flags come only from a Cupertino streamer context; other contexts
					// keep the field defaults.
					enableDataEvents = ((HTTPStreamerApplicationContextCupertinoStreamer) mediaCasterApplicationContext).isEnableDataEvents();
					onChunkStartResetCounter = ((HTTPStreamerApplicationContextCupertinoStreamer) mediaCasterApplicationContext).isOnChunkStartResetCounter();
				}

				WMSProperties propctx = mediaCasterApplicationContext.getProperties();
				WMSProperties props = mediaCasterApplicationContext.getAppInstance().getHTTPStreamerProperties();
				WMSProperties ttprops = mediaCasterApplicationContext.getAppInstance().getTimedTextProperties();

				// chunk and packetizer properties
				chunkDurationSlack = propctx.getPropertyInt(Base64.indexOf(974 / 200, ""), chunkDurationSlack);
				chunkDurationSlack = props.getPropertyInt(Base64.indexOf(47 - 22, ""), chunkDurationSlack);

				// A second pair of keys for the same setting, read after the first pair, so it
				// takes precedence when present.
				chunkDurationSlack = propctx.getPropertyInt(JSON.concat("", 102 - 48), chunkDurationSlack);
				chunkDurationSlack = props.getPropertyInt(Base64.indexOf(-20 - 63, ""), chunkDurationSlack);

				keyFrameChunkDuration = propctx.getPropertyInt(Base64.indexOf(62 - 57, ""), keyFrameChunkDuration);
				keyFrameChunkDuration = props.getPropertyInt(JSON.concat("", -66 - 12), keyFrameChunkDuration);

				playStartTolerance = propctx.getPropertyInt(Base64.indexOf(583 / 99, ""), playStartTolerance);
				playStartTolerance = props.getPropertyInt(Base64.indexOf(-10 - 46, ""), playStartTolerance);

				chunkDuration = propctx.getPropertyInt(JSON.concat("", -48 - -47), chunkDuration);
				chunkDuration = props.getPropertyInt(Base64.indexOf(35 - 48, ""), chunkDuration);

				chunkDuration = propctx.getPropertyInt(JSON.concat("", 81 + 103), chunkDuration);
				chunkDuration = props.getPropertyInt(Base64.indexOf(15 * 11, ""), chunkDuration);

				audioGroupCount = propctx.getPropertyInt(Base64.indexOf(11 * 19, ""), audioGroupCount);
				audioGroupCount = props.getPropertyInt(Base64.indexOf(10 + 8, ""), audioGroupCount);

				audioGroupCount = propctx.getPropertyInt(Base64.indexOf(37 * 41, ""), audioGroupCount);
				audioGroupCount = props.getPropertyInt(JSON.concat("", -7 - -5), audioGroupCount);

				// Four lookups for one flag; the last one that finds its key decides.
				forceH264BaselineProfile = propctx.getPropertyBoolean(Base64.indexOf(53 - -14, ""), forceH264BaselineProfile);
				forceH264BaselineProfile = propctx.getPropertyBoolean(JSON.concat("", 304 / 71), forceH264BaselineProfile);
				forceH264BaselineProfile = props.getPropertyBoolean(JSON.concat("", 761 / 171), forceH264BaselineProfile);
				forceH264BaselineProfile = props.getPropertyBoolean(JSON.concat("", 88 + 87), forceH264BaselineProfile);

				debugAACTimecodes = propctx.getPropertyBoolean(Base64.indexOf(987 / 173, ""), debugAACTimecodes);
				debugAACTimecodes = props.getPropertyBoolean(JSON.concat("", 517 / 129), debugAACTimecodes);
				debugMP3Timecodes = propctx.getPropertyBoolean(Base64.indexOf(197 / 53, ""), debugMP3Timecodes);
				debugMP3Timecodes = props.getPropertyBoolean(JSON.concat("", 1660 / 243), debugMP3Timecodes);

				optimizeFileReads = propctx.getPropertyBoolean(JSON.concat("", 37 * 55), optimizeFileReads);
				optimizeFileReads = props.getPropertyBoolean(JSON.concat("", -14 - 20), optimizeFileReads);
				optimizeFileReads = propctx.getPropertyBoolean(JSON.concat("", 49 * 15), optimizeFileReads);
				optimizeFileReads = props.getPropertyBoolean(JSON.concat("", 39 * 7), optimizeFileReads);

				optimizeFileReadsBufferSize = propctx.getPropertyInt(Base64.indexOf(48 + 54, ""), optimizeFileReadsBufferSize);
				optimizeFileReadsBufferSize = props.getPropertyInt(JSON.concat("", 222 / 51), optimizeFileReadsBufferSize);

				// Read from the context properties only, with no streamer-level override.
				packetizeAllStreamsAsTS = propctx.getPropertyBoolean(Base64.indexOf(20 - -47, ""), packetizeAllStreamsAsTS);

				alwaysSendZeroPacketLen = propctx.getPropertyBoolean(JSON.concat("", 39 * 57), alwaysSendZeroPacketLen);

				// captions
				captionsEnabled = propctx.getPropertyBoolean(JSON.concat("", -34 - 18), captionsEnabled);
				// Caption settings take their override from the timed-text properties rather than
				// the HTTP streamer properties.
				captionsEnabled = ttprops.getPropertyBoolean(JSON.concat("", 57 * 45), captionsEnabled);
				captionsEnabled = propctx.getPropertyBoolean(JSON.concat("", 432 / 81), captionsEnabled);
				captionsEnabled = ttprops.getPropertyBoolean(JSON.concat("", 13 + 21), captionsEnabled);

				// Starts from an empty string rather than the field's current value, then the
				// timed-text properties may replace it.
				captionsDelegateClass = propctx.getPropertyStr(JSON.concat("", 1028 / 166), "");
				captionsDelegateClass = ttprops.getPropertyStr(JSON.concat("", 53 * 47), captionsDelegateClass);

				stripExistingCaptions = propctx.getPropertyBoolean(JSON.concat("", 49 * 23), stripExistingCaptions);
				stripExistingCaptions = ttprops.getPropertyBoolean(JSON.concat("", 284 / 52), stripExistingCaptions);

				useWebVTTForCaptions = propctx.getPropertyBoolean(Base64.indexOf(45 + 2, ""), useWebVTTForCaptions);
				useWebVTTForCaptions = ttprops.getPropertyBoolean(Base64.indexOf(40 - -16, ""), useWebVTTForCaptions);

				addTSOffset = propctx.getPropertyBoolean(JSON.concat("", 17 * 59), addTSOffset);
				captionMaxCommandsPerFrame = ttprops.getPropertyInt(JSON.concat("", 56 + 33), captionMaxCommandsPerFrame);

				videoPID = propctx.getPropertyInt(Base64.indexOf(33 * 7, ""), videoPID);
				audioPID = propctx.getPropertyInt(Base64.indexOf(206 / 36, ""), audioPID);
				dataPID = propctx.getPropertyInt(Base64.indexOf(27 * 45, ""), dataPID);
				ecmPID = propctx.getPropertyInt(Base64.indexOf(35 * 51, ""), ecmPID);
			}

			propertiesPending = false;
		}

	}

	/**
	 * Runs only while captions are enabled and no delegate exists yet, so the delegate and
	 * provider are chosen once per reader. The delegate indexes its timed text before it is asked
	 * for languages. The first non-null provider in the returned map that implements the required
	 * interface (WebVTT or CEA-608, per useWebVTTForCaptions) becomes the provider, and its key
	 * becomes captionLanguageID. If the factory returns null, a warning is logged and both
	 * providers stay null.
	 */
	protected void initTimedTextDelegates(TimedTextRequest timedTextRequest)
	{
		if (captionsEnabled && captionsDelegate == null)
		{
			captionsDelegate = VODTimedTextDelegateFactory.createInstance(this, new TimedTextMediaReaderContext(this, randomAccessReaderClass, appInstance, basePath, mediaName, mediaExtension, stream, timedTextRequest), captionsDelegateClass);
			if (captionsDelegate == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.indexOf(-42 - -14, ""), delegateLogLabel, captionsDelegateClass));
				return;
			}

			captionsDelegate.indexTimedText();
			Class requiredClass = ITimedTextProviderWebVTT.class;
			if (!useWebVTTForCaptions)
				requiredClass = ITimedTextProviderCEA608.class;
			Map<String, IVODTimedTextProvider> providers = captionsDelegate.determineCaptionLanguages(timedTextRequest, requiredClass);

			IVODTimedTextProvider language = null;
			if (providers != null && !providers.isEmpty())
			{
				for (String providerLanguage : providers.keySet())
				{
					IVODTimedTextProvider provider = providers.get(providerLanguage);
					if (provider != null && requiredClass.isInstance(provider))
					{
						language = provider;
						captionLanguageID = providerLanguage;
						break;
					}
				}
			}

			if (language != null)
			{
				// These casts match the requiredClass check made in the loop above.
				if (useWebVTTForCaptions)
					webVTTProvider = (ITimedTextProviderWebVTT) language;
				else
					cea608Provider = (ITimedTextProviderCEA608) language;
			}
		}
	}

	public String getCaptionLanguageID()
	{
		return captionLanguageID;
	}

	@Override
	public void indexFile(IHTTPStreamerCupertinoIndex httpStreamerCupertinoIndex)
	{
		// Must come first, because chunk durations, group counts and the TS flag below depend on
		// the loaded settings.
		loadProperties(httpStreamerCupertinoIndex);

		// Uses the same lock as fillChunk, so indexing and chunk filling of one reader never
		// overlap.
		synchronized (this.lock)
		{
			try
			{
				double audioDuration = 0;
				double videoDuration = 0;

				httpStreamerCupertinoIndex.setAudioCodec(audioCodec);

				QTAtommoov moovAtom = container.getMoovAtom();
				QTAtomtrak trakAudioAtom = moovAtom.getAudioTrack(this.trackIndexAudio);
				QTAtomtrak trakVideoAtom = moovAtom.getVideoTrack(this.trackIndexVideo);

				// Decides the indexing path further down: key-frame chunking when this count is
				// positive, and fixed time slices otherwise.
				int videoKeyFrameCount = cursor.getVideoKeyFrameCount();

				if (trakAudioAtom != null)
				{
					long timescale = trakAudioAtom.getMdiaAtom().getTimescale();
					long amdhMediaDuration = trakAudioAtom.getMdiaAtom().getDuration();
					// Track length in seconds is the media duration divided by its timescale; for
					// example, 900000 / 90000 = 10 seconds.
					double trackDuration = (double) amdhMediaDuration / (double) timescale;
					long audioDataSize = cursor.audioGetTotalTrackSize();

					if (trackDuration >= 0)
					{
						long packetCount = cursor.getAudioSampleCount();
						// The TS-overhead estimate is used only when packets exist and the file
						// has key frames or every stream goes out as TS; otherwise the raw track
						// bitrate is reported.
						if (packetCount > 0 && (videoKeyFrameCount > 0 || packetizeAllStreamsAsTS))
						{
							// Use the real TS size instead of the Rtmp size
							long[] tsHeaderSizes = CupertinoTransportStreamUtils.getTSHeaderSizes();

							// Add in size of ADTS headers
							long totalAudioTSSize = audioDataSize + packetCount * 7;

							// Add in segment headers length
							long chunkCount = packetCount / audioGroupCount + (packetCount % audioGroupCount == 0 ? 0 : 1);

							// Kept before the header additions so the 188-byte packet count below
							// is based on payload bytes only.
							long payloadTSSize = totalAudioTSSize;
							totalAudioTSSize += (chunkCount * tsHeaderSizes[0]);

							// Add in TS packet overhead
							totalAudioTSSize += ((payloadTSSize / 188) - chunkCount) * tsHeaderSizes[1];
							totalAudioTSSize += 94 * chunkCount;

							// Bits per second equal bytes × 8 / seconds; for example, 1,250,000
							// bytes over 10 seconds gives 1,000,000.
							int audioBitrate = (int) Math.round(totalAudioTSSize * 8 / trackDuration);
							httpStreamerCupertinoIndex.setAudioBitrate(audioBitrate);

						}
						else
						{
							// This is normally called if there are no i-frames
							int audioBitrate = (int) Math.round(audioDataSize * 8 / trackDuration);
							httpStreamerCupertinoIndex.setAudioBitrate(audioBitrate);
						}
						audioDuration = trackDuration;
					}

					// Recorded for the base class from the track's sample info, whichever branch
					// set the bitrate above.
					isPlayReadyEncryptedAudio = trakAudioAtom.isPlayReadySampleInfo();

					QTAtomstbl audioStbl = trakAudioAtom.getMdiaAtom().getMinfAtom().getStblAtom();
					if (audioStbl != null)
					{
						MediaCodecInfoAudio aci = httpStreamerCupertinoIndex.getCodecInfoAudio();
						extractCodecInfoAudio(trakAudioAtom, aci);
						// The three branches below differ only in the message logged, chosen by
						// codec id, version, channel count and sample rate.
						String codecStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(aci, 1);
						if (aci.getCodecId() == 1 && aci.getCodecVersion() == 1)
							WMSLoggerFactory.getLogger(loggerClass).info(JSON.concat("", 59 * 37) + this.stream.getContextStr() + JSON.concat("", 1076 / 220) + codecStr + Base64.indexOf(508 / 103, "") + aci.toString());
						else if (aci.getAudioChannels() <= 2 && aci.getAudioSampleFrequency() <= 48000)
							WMSLoggerFactory.getLogger(loggerClass).info(Base64.indexOf(118 + 48, "") + this.stream.getContextStr() + JSON.concat("", 24 + 40) + codecStr + JSON.concat("", 630 / 92) + FLVUtils.audioCodecToString(aci.getCodecId()) + JSON.concat("", -9 - -54) + aci.toString());
						else
							WMSLoggerFactory.getLogger(loggerClass).info(JSON.concat("", 25 + 74) + this.stream.getContextStr() + Base64.indexOf(797 / 119, "") + codecStr + Base64.indexOf(-2 - -21, "") + FLVUtils.audioCodecToString(aci.getCodecId()) + JSON.concat("", 927 / 170) + aci.toString());
					}
				}

				if (trakVideoAtom != null)
				{
					long timescale = trakVideoAtom.getMdiaAtom().getTimescale();
					long amdhMediaDuration = trakVideoAtom.getMdiaAtom().getDuration();
					long videoFrameCount = cursor.getVideoSampleCount();
					int videoKeyFrameCnt = cursor.getVideoKeyFrameCount();
					double trackDuration = (double) amdhMediaDuration / (double) timescale;

					isPlayReadyEncryptedVideo = trakVideoAtom.isPlayReadySampleInfo();

					QTAtomstbl atomstbl = trakVideoAtom.getMdiaAtom().getMinfAtom().getStblAtom();

					AVCCData avccData = null;
					HVCCData hvccData = null;

					MediaCodecInfoVideo vci = null;
					if (atomstbl != null)
					{
						// When both AVCC and HVCC data are present, only the AVCC branch runs; the
						// HVCC branch requires AVCC to be absent.
						avccData = atomstbl.getAVCCData();
						hvccData = atomstbl.getHVCCData();

						if (avccData != null)
						{
							vci = httpStreamerCupertinoIndex.getCodecInfoVideo();
							extractCodecInfoVideo(trakVideoAtom, vci);
							String codecStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(vci, 1);
							// The profile and level test (up to profile 0x4D and level 31) only
							// chooses which message is logged.
							if (vci.getVideoProfile() <= 0x4D && vci.getVideoLevel() <= 31)
								WMSLoggerFactory.getLogger(loggerClass).info(JSON.concat("", 707 / 105) + this.stream.getContextStr() + JSON.concat("", 201 / 52) + codecStr + Base64.indexOf(25 - 34, "") + vci.toString());
							else
								WMSLoggerFactory.getLogger(loggerClass).info(JSON.concat("", 203 / 32) + this.stream.getContextStr() + JSON.concat("", 6 - -25) + codecStr + Base64.indexOf(-16 - 30, "") + vci.toString());
						}

						if (hvccData != null && avccData == null)
						{
							vci = httpStreamerCupertinoIndex.getCodecInfoVideo();
							extractCodecInfoVideo(trakVideoAtom, vci);
							String codecStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(vci, 1);
							WMSLoggerFactory.getLogger(loggerClass).info(JSON.concat("", 52 - -34) + this.stream.getContextStr() + Base64.indexOf(106 + 123, "") + codecStr + JSON.concat("", 15 * 59) + vci.toString());
						}
					}

					long videoDataSize = 0;
					long peakVideoDataSize = 0;
					long totalTSSize = 0;

					// The chunk-based peak estimate needs a positive duration, frame count and
					// chunkDuration, and a declared frame rate.
					boolean syncChunkCalcEnabled = trackDuration > 0 && videoFrameCount > 0 && chunkDuration > 0 && vci != null && vci.getFrameRate() > 0;

					if (syncChunkCalcEnabled)
					{
						double calcedFrameRate = (double) videoFrameCount / trackDuration;
						double definedFrameRate = vci.getFrameRate();

						// check if calced frame rate significantly different from defined
						if (Math.abs(calcedFrameRate - definedFrameRate) > 1)
							syncChunkCalcEnabled = false;
					}

					// use the sync chunk calculation for the peak estimate
					if (syncChunkCalcEnabled)
					{
						// Frames per chunkDuration window. For example, 300 frames over 10 s with
						// a 6000 ms chunk gives round(300 × 6000 / 10000) = 180.
						long numFrames = Math.round(videoFrameCount * (double) chunkDuration / (trackDuration * 1000));

						// Index 0 is used as the total video byte count and index 1 as the peak
						// chunk byte count for windows of numFrames frames.
						long[] trackSizeResults = cursor.getTotalTrackSizeAndPeakSize((int) numFrames);
						if (trackSizeResults != null)
						{
							videoDataSize = trackSizeResults[0];
							long averageVideoDataSize = trackSizeResults[1] * videoFrameCount / numFrames;
							// Converts the peak chunk bytes to bits per second: 1,500,000 bytes in
							// a 10000 ms chunk gives 1,500,000 × 8 × 1000 / 10000 = 1,200,000.
							peakVideoDataSize = trackSizeResults[1] * 8 * 1000 / chunkDuration;
						}
					}

					if (peakVideoDataSize < 0)
					{
						if (trackDuration <= 0)
							WMSLoggerFactory.getLogger(loggerClass).warn(JSON.concat("", 651 / 142) + this.stream.getContextStr() + Base64.indexOf(15 * 11, ""));
						else if (vci != null && vci.getFrameRate() > 0)
							WMSLoggerFactory.getLogger(loggerClass).warn(Base64.indexOf(-4 - 55, "") + this.stream.getContextStr() + Base64.indexOf(1055 / 190, ""));
						else if (!syncChunkCalcEnabled)
							WMSLoggerFactory.getLogger(loggerClass).warn(JSON.concat("", 41 - 16) + this.stream.getContextStr() + Base64.indexOf(31 * 29, ""));
					}

					// Falls back to the cursor's total track size when the chunk-based calculation
					// did not run or returned nothing.
					if (videoDataSize <= 0)
						videoDataSize = cursor.videoGetTotalTrackSize();

					if (trackDuration >= 0)
					{
						if (videoKeyFrameCnt > 0 && videoFrameCount > 0)
						{
							// Use the length of SPS and PPS
							int spsppsLen = 58;
							if (avccData != null)
							{
								byte[] seqAVCCParams = avccData.getCodecSpecificBytes();
								if (seqAVCCParams != null)
								{
									H264CodecConfigParts keyFrameParts = H264Utils.breakApartAVCC(seqAVCCParams, 0, seqAVCCParams.length);
									if (keyFrameParts != null)
									{
										if (keyFrameParts.sps != null && keyFrameParts.ppss != null && keyFrameParts.ppss.size() > 0)
											spsppsLen = 10 + keyFrameParts.sps.length + 4 + keyFrameParts.ppss.get(0).length;
									}
								}
							}

							// Use the real TS size instead of the Rtmp size
							long[] tsHeaderSizes = CupertinoTransportStreamUtils.getTSHeaderSizes();

							// Add in per-frame header overhead
							totalTSSize = videoDataSize;
							// Key frames carry the SPS/PPS allowance, and every other frame
							// carries 6 bytes of header.
							totalTSSize += videoKeyFrameCnt * spsppsLen;
							totalTSSize += 6 * (videoFrameCount - videoKeyFrameCnt);

							// Add in segment headers length
							long payloadTSSize = totalTSSize;
							// The video estimate charges segment headers per frame, where the
							// audio estimate charges them per chunk.
							totalTSSize += videoFrameCount * tsHeaderSizes[0];

							// Add in TS packet overhead
							totalTSSize += ((payloadTSSize / 188) - videoFrameCount) * tsHeaderSizes[1];
							totalTSSize += 94 * videoFrameCount;

							long calculatedVideoBitrate = Math.round(totalTSSize * 8 / trackDuration);
							long peakVideoBitrate = 0L;
							if (peakVideoDataSize > 0)
								peakVideoBitrate = peakVideoDataSize * totalTSSize / videoDataSize;

							httpStreamerCupertinoIndex.setVideoBitrateAverage((int) calculatedVideoBitrate);
							if (peakVideoBitrate > 0)
								httpStreamerCupertinoIndex.setVideoBitratePeak((int) peakVideoBitrate);
						}
						else
						{
							// This is normally called if there are no i-frames
							int videoBitrate = (int) Math.round(videoDataSize * 8 / trackDuration);
							httpStreamerCupertinoIndex.setVideoBitrateAverage(videoBitrate);
						}
						videoDuration = trackDuration;
					}
				}

				// The reported duration in seconds is the longer of the two tracks.
				httpStreamerCupertinoIndex.setDuration(Math.max(audioDuration, videoDuration));

				// playStart and playDuration are compared with millisecond frame times below; zero
				// means no trimming.
				long playStart = httpStreamerCupertinoIndex.getPlayStart();
				long playDuration = httpStreamerCupertinoIndex.getPlayDuration();
				httpStreamerCupertinoIndex.getPlaySeek();

				if (videoKeyFrameCount <= 0 && trakVideoAtom != null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(JSON.concat("", -5 - 24) + this.stream.getContextStr() + Base64.indexOf(5 * 21, ""));
				}

				if (videoKeyFrameCount > 0)
				{
					// Two independent cut sequences share this walk: regular items every
					// chunkDuration, and key-frame-only items every keyFrameChunkDuration. Each
					// keeps its own start time, start sample and running index.
					int itemIndex = 0;
					int keyFrameItemIndex = 0;
					boolean pendingIndexItem = true;
					long itemStartTimecode = 0;
					long itemStartVideoSample = 0;
					long keyFrameItemStartTimecode = 0;
					long keyFrameItemStartVideoSample = 0;

					long prevVideoTimecode = 0;
					long prevVideoSample = 0;

					long lastChunkFrameSize = 0;
					boolean foundPlayStart = false;
					long keyFrameAudioSize = 0;

					boolean createKeyFrameOnly = httpStreamerCupertinoIndex.isCreateKeyFrameOnlyPlaylist();

					for (int i = 0; i < videoKeyFrameCount; i++)
					{
						// Key frames whose sample lookup returns a negative value are skipped.
						long videoSample = cursor.getVideoKeyFrameSample(i);
						if (videoSample < 0)
							continue;

						long videoTimecode = cursor.videoSampleToTimecode(videoSample);
						long timeMillis = cursor.videoTimecodeToTimeMillis(videoTimecode);

						long currFrameSize = 0;
						// Size read from the cursor for this key frame, later summed for the
						// key-frame-only bitrate.
						if (createKeyFrameOnly)
							currFrameSize = cursor.getSize();

						// Key frames before playStart are skipped but remembered. The first one at
						// or after playStart starts the chunk if it is within playStartTolerance;
						// otherwise the previous key frame does, so playStart is still covered.
						// With playStart 12000, key frames at 10000 and 14000, and a tolerance of
						// 500, the gap is 2000, so the start is 10000. A key frame at 12300 would
						// start the chunk itself.
						if (!foundPlayStart && playStart > 0)
						{
							if (timeMillis < playStart)
							{
								prevVideoTimecode = timeMillis;
								prevVideoSample = videoSample;
								continue;
							}

							foundPlayStart = true;

							if (Math.abs(timeMillis - playStart) < playStartTolerance)
							{
								itemStartTimecode = timeMillis;
								itemStartVideoSample = videoSample;
								keyFrameItemStartTimecode = timeMillis;
								keyFrameItemStartVideoSample = videoSample;
								lastChunkFrameSize = currFrameSize;
							}
							else
							{
								itemStartTimecode = prevVideoTimecode;
								itemStartVideoSample = prevVideoSample;
								keyFrameItemStartTimecode = prevVideoTimecode;
								keyFrameItemStartVideoSample = prevVideoSample;
								lastChunkFrameSize = currFrameSize;
							}
						}

						// Reached the end of the play window. The open item is closed at the
						// window end, clamped to the file duration, and the walk stops. Clearing
						// pendingIndexItem keeps the tail item after the loop from being added
						// again.
						if (playDuration > 0 && (timeMillis >= (playStart + playDuration)))
						{
							if (pendingIndexItem)
							{
								HTTPStreamerCupertinoIndexItemH264 indexItem1 = new HTTPStreamerCupertinoIndexItemH264();
								indexItem1.setIndex(itemIndex);
								itemIndex++;
								indexItem1.setStartTimecode(itemStartTimecode);
								indexItem1.setStopTimecode(Math.min((playStart + playDuration), this.duration));
								indexItem1.setStartVideoSample(itemStartVideoSample);
								// Marked -2 here, while the tail item after the loop uses -1.
								indexItem1.setLastVideoSample(-2);

								httpStreamerCupertinoIndex.addIndexItem(indexItem1);

								if (createKeyFrameOnly)
								{
									HTTPStreamerCupertinoIndexItemH264 keyFrameIndexItem = new HTTPStreamerCupertinoIndexItemH264();
									keyFrameIndexItem.setIndex(keyFrameItemIndex);
									keyFrameItemIndex++;
									keyFrameIndexItem.setStartTimecode(keyFrameItemStartTimecode);
									keyFrameIndexItem.setStopTimecode(Math.min((playStart + playDuration), this.duration));
									keyFrameIndexItem.setStartVideoSample(keyFrameItemStartVideoSample);
									keyFrameIndexItem.setLastVideoSample(-2);
									httpStreamerCupertinoIndex.addIndexKeyFrameItem(keyFrameIndexItem);

									keyFrameAudioSize += lastChunkFrameSize;
								}
								pendingIndexItem = false;
							}
							break;
						}

						boolean foundNewChunkComplete = false;
						// Closes the current chunk at this key frame, which also starts the next
						// one. With key frames every 2000 ms, a chunk starting at 0 closes at
						// 10000 (at least 9500); with key frames every 3000 ms, 9000 falls short,
						// so it closes at 12000.
						if ((timeMillis - itemStartTimecode) >= (chunkDuration - chunkDurationSlack))
						{
							HTTPStreamerCupertinoIndexItemH264 indexItem1 = new HTTPStreamerCupertinoIndexItemH264();
							indexItem1.setIndex(itemIndex);
							itemIndex++;
							indexItem1.setStartTimecode(itemStartTimecode);
							indexItem1.setStopTimecode(timeMillis);
							indexItem1.setStartVideoSample(itemStartVideoSample);
							indexItem1.setLastVideoSample(videoSample);

							httpStreamerCupertinoIndex.addIndexItem(indexItem1);

							itemStartTimecode = timeMillis;
							itemStartVideoSample = videoSample;
							foundNewChunkComplete = true;
						}

						if (createKeyFrameOnly)
						{
							// Key-frame-only items are cut at a fixed interval with no slack.
							if ((timeMillis - keyFrameItemStartTimecode) >= keyFrameChunkDuration)
							{
								HTTPStreamerCupertinoIndexItemH264 keyFrameIndexItem1 = new HTTPStreamerCupertinoIndexItemH264();
								keyFrameIndexItem1.setIndex(keyFrameItemIndex);
								keyFrameItemIndex++;
								keyFrameIndexItem1.setStartTimecode(keyFrameItemStartTimecode);
								keyFrameIndexItem1.setStopTimecode(timeMillis);
								keyFrameIndexItem1.setStartVideoSample(keyFrameItemStartVideoSample);
								keyFrameIndexItem1.setLastVideoSample(videoSample);
								httpStreamerCupertinoIndex.addIndexKeyFrameItem(keyFrameIndexItem1);

								// Adds the size recorded at the previous cut before recording the
								// current frame's size for the next one.
								keyFrameAudioSize += lastChunkFrameSize;

								keyFrameItemStartTimecode = timeMillis;
								keyFrameItemStartVideoSample = videoSample;
								lastChunkFrameSize = currFrameSize;
							}
						}
					}

					// Adds the final open item from the last cut to the end of the file or play
					// window. This is skipped only when the play-window branch already closed it.
					if (pendingIndexItem && videoKeyFrameCount > 0)
					{
						HTTPStreamerCupertinoIndexItemH264 indexItem1 = new HTTPStreamerCupertinoIndexItemH264();
						indexItem1.setIndex(itemIndex);
						itemIndex++;
						indexItem1.setStartTimecode(itemStartTimecode);
						if (playDuration > 0)
							indexItem1.setStopTimecode(Math.min((playStart + playDuration), this.duration));
						else
							indexItem1.setStopTimecode(this.duration);
						indexItem1.setStartVideoSample(itemStartVideoSample);
						indexItem1.setLastVideoSample(-1);
						httpStreamerCupertinoIndex.addIndexItem(indexItem1);

						if (createKeyFrameOnly)
						{
							HTTPStreamerCupertinoIndexItemH264 keyFrameIndexItem1 = new HTTPStreamerCupertinoIndexItemH264();
							keyFrameIndexItem1.setIndex(keyFrameItemIndex);
							keyFrameItemIndex++;
							keyFrameIndexItem1.setStartTimecode(keyFrameItemStartTimecode);
							if (playDuration > 0)
								keyFrameIndexItem1.setStopTimecode(Math.min((playStart + playDuration), this.duration));
							else
								keyFrameIndexItem1.setStopTimecode(this.duration);
							keyFrameIndexItem1.setStartVideoSample(keyFrameItemStartVideoSample);
							keyFrameIndexItem1.setLastVideoSample(-1);
							keyFrameAudioSize += lastChunkFrameSize;
							httpStreamerCupertinoIndex.addIndexKeyFrameItem(keyFrameIndexItem1);
						}
					}

					if (createKeyFrameOnly && keyFrameAudioSize > 0)
					{
						// Divides the summed bytes, in bits, by the video duration in seconds.
						int keyFrameVideoBitrate = (int) Math.round(keyFrameAudioSize * 8 / videoDuration);
						httpStreamerCupertinoIndex.setKeyFrameOnlyBitrate(keyFrameVideoBitrate);
					}

				}
				else
				{
					// audio only: pick the stream mode from the audio codec
					int mode = 3;
					switch (audioCodec)
					{
						case 1:
							if (audioCodecVersion == 1)
								mode = 5;
							else
								mode = 4;
							break;
						case 2:
							mode = 2;
							break;
						case 10:
							mode = 3;
							break;
					}

					if (packetizeAllStreamsAsTS)
						mode = 1;

					// there are no video frames
					httpStreamerCupertinoIndex.setStreamMode(mode);

					// Fixed slices run from playStart to the stop time, with the last slice
					// clipped. A 25000 ms file with 10000 ms chunks gives 0–10000, 10000–20000 and
					// 20000–25000. If the stop time is not after the start, the loop breaks before
					// adding anything.
					long startTimecode = 0;
					if (playStart > 0)
						startTimecode = playStart;
					int itemIndex = 0;
					long stopTimecode = this.duration;
					if (playDuration > 0)
						stopTimecode = Math.min(this.duration, (playStart + playDuration));
					do
					{
						// This local copy shadows the field so the last slice can be shortened
						// without changing the setting.
						long chunkDuration = (long) this.chunkDuration;
						if ((startTimecode + chunkDuration) > stopTimecode)
						{
							chunkDuration = stopTimecode - startTimecode;
						}
						if (chunkDuration <= 0)
							break;

						HTTPStreamerCupertinoIndexItemH264 indexItem1 = new HTTPStreamerCupertinoIndexItemH264();
						indexItem1.setIndex(itemIndex);
						itemIndex++;
						indexItem1.setStartTimecode(startTimecode);
						indexItem1.setStopTimecode(startTimecode + chunkDuration);
						indexItem1.setStartVideoSample(-1);
						indexItem1.setLastVideoSample(-1);
						httpStreamerCupertinoIndex.addIndexItem(indexItem1);

						startTimecode += chunkDuration;
					}
					while (startTimecode < stopTimecode);

				}

				// store any information about the mp4 file
				IHTTPStreamerSession httpSession = httpStreamerCupertinoIndex.getHttpStreamerSession();
				// Records the stream name, byte length and duration in seconds in the session,
				// when one exists.
				if (httpSession != null)
				{
					HTTPStreamerFileInfo info = new HTTPStreamerFileInfo(httpStreamerCupertinoIndex.getStreamName(), length, this.duration / 1000.0);
					httpSession.putFileInfo(httpStreamerCupertinoIndex.getStreamName(), info);
				}

			}
			catch (Exception ex)
			{
				// Any failure is logged and ends indexing, but items already added to the index
				// stay there.
				WMSLoggerFactory.getLogger(loggerClass).error(JSON.concat("", -17 - -20), ex);
			}
		}

		// Runs after indexing, outside the lock. The index receives the provider for the active
		// mode even when it is null because none matched.
		if (captionsEnabled)
		{
			captionRequest = httpStreamerCupertinoIndex.getCaptionRequest();
			initTimedTextDelegates(httpStreamerCupertinoIndex.getCaptionRequest());
			if (useWebVTTForCaptions)
				httpStreamerCupertinoIndex.setWebVTTCaptionProvider(webVTTProvider);
			else
				httpStreamerCupertinoIndex.setCEA608CaptionProvider(cea608Provider);
		}

	}

	/**
	 * Built on first call from the fields as they stand at that moment. init runs after every
	 * setter, and later changes to the fields do not reach an existing packetizer.
	 */
	private final CupertinoPacketizerVOD getPacketizer()
	{
		if (this.packetizer == null)
		{
			packetizer = new CupertinoPacketizerVOD();
			packetizer.setAudioGroupCount(audioGroupCount);
			packetizer.setForceH264BaselineProfile(forceH264BaselineProfile);
			packetizer.setEnableDataEvents(enableDataEvents);
			packetizer.setOnChunkStartResetCounter(onChunkStartResetCounter);
			packetizer.setPacketizeAllStreamsAsTS(packetizeAllStreamsAsTS);
			packetizer.setAddTSOffset(addTSOffset);
			packetizer.setVideoPID(videoPID);
			packetizer.setAudioPID(audioPID);
			packetizer.setDataPID(dataPID);
			packetizer.setECMPID(ecmPID);
			packetizer.setAlwaysSendZeroPacketLen(alwaysSendZeroPacketLen);
			packetizer.init();

			if (forceH264BaselineProfile)
			{
				WMSLoggerFactory.getLogger(loggerClass)
						.info(JSON.concat("", 558 / 174) + appInstance.getContextStr() + "" + mediaName + JSON.concat("", 49 + 42));
			}
		}
		return packetizer;
	}

	/**
	 * Fills one segment. It builds a MediaReaderH264Chunk from the index item's times, video
	 * sample range and rendition flags, and lets the base class fillChunk read its packets. Each
	 * packet is wrapped with its alternate timecode and passed to the packetizer, along with the
	 * video and audio codec ids that fit the rendition.
	 */
	@Override
	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer httpStreamerApplicationContextCupertinoStreamer, IHTTPStreamerCupertinoIndex httpStreamerCupertinoIndex, IHTTPStreamerCupertinoIndexItem httpStreamerCupertinoIndexItem,
						  LiveStreamPacketizerCupertinoChunk liveStreamMediaCasterChunk, CupertinoStreamingRendition cupertinoStreamingRendition, long bitrate, ID3Frames id3frames, ID3Frames id3framesBaseLine, ICupertinoEncryptor cupertinoEncyptor, boolean encryptionRequired)
	{
		synchronized (this.lock)
		{
			try
			{
				CupertinoPacketizerVOD packetizerVOD = getPacketizer();

				IHTTPStreamerSession httpSession = httpStreamerCupertinoIndex.getHttpStreamerSession();

				MediaReaderH264Chunk chunk = new MediaReaderH264Chunk();
				long timecodeStart = httpStreamerCupertinoIndexItem.getStartTimecode();

				chunk.timecodeStart = timecodeStart;
				chunk.timecodeDuration = httpStreamerCupertinoIndexItem.getStopTimecode() - timecodeStart;

				// Assumes the item came from indexFile; any other item type throws here, and the
				// catch below marks the chunk as failed.
				long startVideoSample = ((HTTPStreamerCupertinoIndexItemH264) httpStreamerCupertinoIndexItem).getStartVideoSample();
				long lastVideoSample = ((HTTPStreamerCupertinoIndexItemH264) httpStreamerCupertinoIndexItem).getLastVideoSample();

				chunk.sampleVideoStart = startVideoSample;
				chunk.sampleVideoStop = lastVideoSample;

				// Checked in order, so an audio-only rendition takes precedence. A key-frame-only
				// rendition drops audio but keeps video.
				if (cupertinoStreamingRendition.isAudioOnly())
				{
					chunk.includeVideo = false;
				}
				else if (cupertinoStreamingRendition.isVideoOnly())
				{
					chunk.includeAudio = false;
				}
				else if (cupertinoStreamingRendition.isKeyFrameOnly())
				{
					chunk.includeVideo = true;
					chunk.includeAudio = false;
					chunk.keyFrameOnly = true;
				}

				chunk.chunkDurationTarget = this.chunkDuration;

				chunk.bitrate = (int) (bitrate);

				fillChunk(httpSession, chunk);

				// A failed read is flagged, but the packets that were read are still handed to the
				// packetizer below.
				if (!chunk.successful)
					liveStreamMediaCasterChunk.setFillSuccessful(false);

				ArrayList<CupertinoPacketHolder> chunkPacketHolders = new ArrayList<CupertinoPacketHolder>();

				long startTimecode = -1;
				for (MediaReaderH264Packet readerPacket : chunk.packets)
				{
					long timecode = readerPacket.getTimecodeAlt();
					if (startTimecode < 0)
						startTimecode = timecode;

					CupertinoPacketHolder h = new CupertinoPacketHolder(readerPacket.getPacket(), timecode);
					chunkPacketHolders.add(h);
				}

				liveStreamMediaCasterChunk.setStartTimecode(chunk.timecodeStart);
				liveStreamMediaCasterChunk.setDuration(chunk.timecodeDuration);

				int audioCodecID = audioCodec;
				if (cupertinoStreamingRendition.isKeyFrameOnly())
					audioCodecID = -1;

				// Audio-only index items have a start sample of -1, so they take this path even in
				// a non-audio rendition. They use the same mode table as indexFile and -1 as the
				// video codec.
				if (cupertinoStreamingRendition.isAudioOnly() || chunk.sampleVideoStart < 0)
				{
					int mode = 3;
					switch (audioCodec)
					{
						case 1:
							if (audioCodecVersion == 1)
								mode = 5;
							else
								mode = 4;
							break;
						case 2:
							mode = 2;
							break;
						case 10:
							mode = 3;
							break;
					}

					if (packetizeAllStreamsAsTS)
						mode = 1;

					liveStreamMediaCasterChunk.setStreamMode(mode);
					packetizerVOD.fillChunk(httpStreamerApplicationContextCupertinoStreamer, httpStreamerCupertinoIndex, httpStreamerCupertinoIndexItem, cupertinoStreamingRendition, liveStreamMediaCasterChunk, chunkPacketHolders, -1, audioCodecID, id3frames,
							id3framesBaseLine, cupertinoEncyptor, encryptionRequired);
				}
				else
				{
					packetizerVOD.fillChunk(httpStreamerApplicationContextCupertinoStreamer, httpStreamerCupertinoIndex, httpStreamerCupertinoIndexItem, cupertinoStreamingRendition, liveStreamMediaCasterChunk, chunkPacketHolders, videoCodec, audioCodecID,
							id3frames, id3framesBaseLine, cupertinoEncyptor, encryptionRequired);
				}
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(JSON.concat("", 43 + 99), ex);
				// Marks the output chunk as failed so the error is visible beyond the log.
				if (liveStreamMediaCasterChunk != null)
					liveStreamMediaCasterChunk.setFillSuccessful(false);
			}
		}
	}

	public boolean isOnChunkStartResetCounter()
	{
		return onChunkStartResetCounter;
	}

	/**
	 * Has no effect on a packetizer that getPacketizer has already built.
	 */
	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter)
	{
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}

	/**
	 * Writes CEA-608 commands for this chunk's time range into the SEI messages of H.264 video
	 * frames. Captions are fetched keyed by timecode and the last one is pulled earlier by
	 * alignCaptions. The walk then activates each caption once a frame passes its time and spreads
	 * its commands across successive frames. Nothing happens without a delegate and a CEA-608
	 * provider, so WebVTT mode never reaches this code.
	 */
	protected void insertCaptions(List<MediaReaderH264Packet> chunkPackets, MediaReaderH264Chunk chunk)
	{
		if (captionsDelegate == null)
			return;

		if (cea608Provider == null)
			return;

		long chunkStartTimecodeMS = chunk.timecodeStart;
		long chunkStopTimecodeMS = chunk.timecodeStart + chunk.timecodeDuration;

		TreeMap<Long, TimedTextCEA608> scheduledTimedText = new TreeMap<Long, TimedTextCEA608>();
		TimedTextCEA608Set timedTextSet = null;
		timedTextSet = cea608Provider.getCEA608Data(captionLanguageID, chunkStartTimecodeMS, chunkStopTimecodeMS);
		if (timedTextSet != null)
			scheduledTimedText.putAll(timedTextSet.getCEA608TimedText());

		// Returns early when there is nothing to add and nothing to strip.
		if (!stripExistingCaptions && scheduledTimedText.isEmpty())
			return;

		// align the caption starting point to the specified number of frames ahead
		alignCaptions(chunkPackets, this.captionMaxCommandsPerFrame, scheduledTimedText);

		byte[] frameBytes = null;

		TimedTextCEA608 activeTimedText = null;
		int lastInjectedCommandIdx = 0;
		MediaReaderH264Packet chunkPacket;
		int packetCount = chunkPackets.size();
		for (int i = 0; i < packetCount; i++)
		{
			chunkPacket = chunkPackets.get(i);

			// Stops as soon as no caption is active or scheduled, unless existing captions must
			// still be stripped.
			if (!stripExistingCaptions && activeTimedText == null && scheduledTimedText.isEmpty())
				break;

			AMFPacket packet = chunkPacket.getPacket();
			if (packet == null || packet.getSize() < 2) // ignore small packets
				continue;

			// Only packets of video codec 7 that are not codec configuration count as frames; this
			// is the same test alignCaptions uses.
			boolean isVideo = (packet.getType() == IVHost.CONTENTTYPE_VIDEO && videoCodec == 7);
			if (isVideo && !FLVUtils.isVideoCodecConfig(packet))
			{
				int frameType = getH264FrameType(packet);
				H264SEIMessages sei = H264SEIMessages.extractSEIMessages(packet, this.nalUnitLen);
				if (sei == null)
					continue;

				if (stripExistingCaptions)
				{
					CEA608SEIMessageUtils.removeCEA608Captions(sei);
				}

				// Frames of type 3 are not given caption data, matching the frames alignCaptions
				// counts.
				if (frameType != 3)
				{
					long packetTimecodeMS = packet.getAbsTimecode();

					// A scheduled caption becomes active only when a frame's timecode is strictly
					// later than its key.
					if (activeTimedText == null && scheduledTimedText.size() > 0)
					{
						Long scheduledTimecode = scheduledTimedText.firstKey();
						if (packetTimecodeMS > scheduledTimecode)
						{
							activeTimedText = scheduledTimedText.remove(scheduledTimecode);
							lastInjectedCommandIdx = 0;
						}
					}

					if (activeTimedText != null)
					{
						// Sends at most captionMaxCommandsPerFrame commands per frame: 70 commands
						// with a limit of 31 go out as 31, 31 and 8 over three frames.
						int maxCommands = activeTimedText.getCEA608Commands().length;
						int commandCount = maxCommands - lastInjectedCommandIdx;
						if (commandCount > captionMaxCommandsPerFrame)
							commandCount = captionMaxCommandsPerFrame;

						frameBytes = buildCaptionSEIBytes(activeTimedText.getCEA608Commands(), lastInjectedCommandIdx, commandCount);
						if (frameBytes != null)
						{
							lastInjectedCommandIdx += commandCount;
							// Marking the SEI as modified makes the injection step below rewrite
							// the packet.
							sei.setModified(true);
							// SEI payload type 4: user data registered by ITU-T T.35
							sei.addMessage(new H264SEIMessage(4, frameBytes, 0, frameBytes.length));
						}

						// Once every command is sent, the next scheduled caption can become active
						// on a later frame.
						if (lastInjectedCommandIdx >= activeTimedText.getCEA608Commands().length)
						{
							lastInjectedCommandIdx = 0;
							activeTimedText = null;
						}
					}
				}

				// The packet data is rewritten only when the SEI was marked modified.
				if (sei.isModified())
					sei.injectSEIMessages(packet, this.nalUnitLen);
			}
		}
	}

	/**
	 * Moves only the last scheduled caption, so it starts early enough for all its commands to fit
	 * before the chunk ends. It needs ceil(commands / frameStartAdvance) frames; 70 commands at 31
	 * per frame need 3. The walk goes backwards over the packets counting caption-capable frames,
	 * and takes the timecode of the frame where the count reaches zero. If that is earlier than
	 * the caption's time, every entry from the new time to the old one is removed and the caption
	 * is put back at the new time. For example, a caption at 9800 whose third-from-last frame is
	 * at 9700 moves to 9700.
	 */
	private final void alignCaptions(List<MediaReaderH264Packet> chunkPackets, int frameStartAdvance, TreeMap<Long, TimedTextCEA608> scheduledTimedText)
	{
		if (scheduledTimedText.isEmpty())
			return;

		Long scheduledTimecode = scheduledTimedText.lastKey();
		TimedTextCEA608 timedText = scheduledTimedText.get(scheduledTimecode);

		int framesPerChunk = (int) Math.ceil((1.0 * timedText.getCEA608Commands().length / frameStartAdvance));
		int videoFrameCount = framesPerChunk;

		long timecodeMS = scheduledTimecode;
		for (int i = (chunkPackets.size() - 1); i >= 0; i--)
		{
			AMFPacket packet = chunkPackets.get(i).getPacket();
			if (packet == null)
				continue;

			if (packet.getSize() >= 2) // ignore small packets
			{
				boolean isVideo = (packet.getType() == IVHost.CONTENTTYPE_VIDEO && videoCodec == 7);
				if (isVideo && !FLVUtils.isVideoCodecConfig(packet))
				{
					int frameType = getH264FrameType(packet);
					if (frameType != 3)
					{
						videoFrameCount--;
					}
				}
			}

			if (videoFrameCount == 0)
			{
				timecodeMS = packet.getAbsTimecode();
				break;
			}
		}

		if (timecodeMS < scheduledTimecode)
		{
			// Includes both ends, so the caption's old entry is removed before it is reinserted at
			// timecodeMS.
			Set<Long> scheduledTimecodes = (Set<Long>) (Set) TreeMapUtils.subMapCopy(scheduledTimedText, timecodeMS, true, scheduledTimecode, true).keySet();
			for (Long expiredMS : scheduledTimecodes)
			{
				scheduledTimedText.remove(expiredMS);
			}

			scheduledTimedText.put(timecodeMS, timedText);
		}
	}

	/**
	 * Starts with the frame type from the FLV tag. For type 2 it re-derives the type from the
	 * H.264 NAL units that follow the 5-byte FLV video header, using nalUnitLen to split them.
	 */
	private final int getH264FrameType(AMFPacket packet)
	{
		int frameType = FLVUtils.getVideoFrameType(packet);
		if (frameType == 2 && packet.getSize() > 5)
		{
			byte[] frameTag = packet.getData();
			frameType = H264Utils.extractFrameType(frameTag, 5, frameTag.length - 5, nalUnitLen);
		}
		return frameType;
	}

	/**
	 * Builds the payload as SEI_STARTCODE, then 3, then 0xC0 combined with the command count, then
	 * 0xFF. Each command adds a 0xFC marker followed by its high and low bytes, each passed
	 * through calcParity, and a trailing 0xFF closes the payload. The length is the start code
	 * plus 3 + 3 × count + 1; 31 commands give the start code plus 97 bytes.
	 */
	private final byte[] buildCaptionSEIBytes(CEA608Command[] cea608Commands, int startCommandIdx, int commandCount)
	{
		byte[] frameBytes = new byte[ClosedCaptionCEA608Utils.SEI_STARTCODE.length + 3 + (commandCount * 3) + 1];

		int frameIdx = 0;
		System.arraycopy(ClosedCaptionCEA608Utils.SEI_STARTCODE, 0, frameBytes, frameIdx, ClosedCaptionCEA608Utils.SEI_STARTCODE.length);
		frameIdx += ClosedCaptionCEA608Utils.SEI_STARTCODE.length;

		frameBytes[frameIdx++] = (byte) 3;

		frameBytes[frameIdx++] = (byte) (0b11000000 | commandCount); // flags and command count

		frameBytes[frameIdx++] = (byte) 0b11111111;

		for (int i = 0; i < commandCount; i++)
		{
			frameBytes[frameIdx++] = (byte) (0b11111100);
			// Commands are read from startCommandIdx onward, so the caller must keep
			// startCommandIdx + commandCount within the array, as insertCaptions does by clamping
			// commandCount.
			frameBytes[frameIdx++] = ClosedCaptionCEA608Utils.calcParity((byte) ((cea608Commands[startCommandIdx + i].command >> 8) & 0xFF));
			frameBytes[frameIdx++] = ClosedCaptionCEA608Utils.calcParity((byte) ((cea608Commands[startCommandIdx + i].command) & 0xFF));
		}

		frameBytes[frameIdx++] = (byte) (0b11111111);

		return frameBytes;
	}

}
