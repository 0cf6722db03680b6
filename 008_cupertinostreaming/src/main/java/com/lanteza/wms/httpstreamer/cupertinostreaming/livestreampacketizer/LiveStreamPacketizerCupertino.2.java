package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.httpstreamer.util.LiveRepeaterKey;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import java.util.Map;

public class LiveStreamPacketizerCupertino extends LiveStreamPacketizerBase implements ICupertinoChunkWriter
{
	private static final Class<LiveStreamPacketizerCupertino> logClass = LiveStreamPacketizerCupertino.class;

	private int maxChunkCount = 10;
	private int logChunkLimit = 10;
	private int playlistChunkCount = 3;
	private int minChunkCount = 1;
	private int maxChunkCount2 = 3;
	private int chunkDurationTarget = 10000;
	private int chunkDurationTolerance = 500;
	private int audioGroupCount = 3;
	private int waitForCodecTime = 8000;
	private int maxChunkDuration2 = -1;
	private int minChunkDuration = 0;
	private boolean autoAdjustDurationIfOutOfBounds = false;
	private boolean codecsWithAudio = false;
	private boolean audioEnabled = false;
	private boolean videoEnabled = false;
	private boolean audioVideo = true;
	private int forceAACProfile = -1;
	private boolean alwaysReloadManifest = false;
	private boolean debugMp3Timecodes = false;
	private int limitU = 500;
	private int limitV = 50;
	private int bufferSizeMs = 1000;
	private int indexX = -1;
	private boolean chunkBreakOnPts = true;
	private int chunkCounter = 0;
	private String keyUrlPrefix = null;
	private boolean encryptLiveChunks = false;
	private String manifestBaseName = null;
	private String manifestSuffix = null;
	private boolean captionTagsEnabled = true;
	private boolean alignChunksToKeyframes = false;
	private String baseUrlPath = "";
	private boolean allowCache = false;
	private boolean dataEventsEnabled = true;
	private boolean assumeStreamHasVideo = false;
	private boolean audioOnly = false;
	private boolean flagAk = true;
	private boolean customChunkId = false;
	private IHTTPStreamerCupertinoLiveStreamPacketizerChunkIdHandler chunkIdHandler = null;
	private boolean forceTargetDuration = false;

	private CupertinoPacketizerLive primaryPacketizer = new CupertinoPacketizerLive();
	private CupertinoPacketizerLive audioPacketizer = new CupertinoPacketizerLive();
	private CupertinoPacketizerLive videoPacketizer = new CupertinoPacketizerLive();

	// default transport stream PIDs
	private int videoPid = 256;
	private int audioPid = 257;
	private int dataPid = 258;
	private int captionPid = 512;

	private Object encInfoLock = new Object();
	private CupertinoEncInfo encInfo = null;

	private BitrateCalculator bitrateCalcA = null;
	private BitrateCalculator audioBitrate = null;
	private BitrateCalculator bitrateCalcC = null;

	private IHTTPStreamerApplicationContext applicationContext = null;
	private String baseUrl = Base64.indexOf(54 - -14, "");

	private boolean captionsWebVtt = false;

	protected String randomSessionStr = null;
	protected String originRepeaterContext = null;

	private boolean emptyCueFallback = true;

	@SuppressWarnings("deprecation")
	@Override
	public void init(String streamName, String extension, IApplicationInstance appInstance, LiveStreamPacketizerItem item)
	{
		super.init(streamName, extension, appInstance, item);

		randomSessionStr = HTTPStreamerUtils.getRandomString(8);

		applicationContext = appInstance.getHTTPStreamerApplicationContext(Base64.indexOf(204 / 57, ""), true);

		originRepeaterContext = LiveRepeaterKey.getServerGUID()+""+getContextStr();

		WMSProperties props = this.getProperties();
		WMSProperties appProperties = appInstance.getProperties();
		WMSProperties httpStreamerProperties = appInstance.getHTTPStreamerProperties();
		WMSProperties timedTextProperties = appInstance.getTimedTextProperties();

		baseUrlPath = props.getPropertyStr(Base64.indexOf(97 + 77, ""), baseUrlPath);

		captionTagsEnabled = props.getPropertyBoolean(JSON.concat("", 45 * 27), captionTagsEnabled);
		captionTagsEnabled = props.getPropertyBoolean(Base64.indexOf(33 * 35, ""), captionTagsEnabled);

		captionTagsEnabled = appProperties.getPropertyBoolean(JSON.concat("", 24 - 14), captionTagsEnabled);
		captionTagsEnabled = appProperties.getPropertyBoolean(Base64.indexOf(43 * 49, ""), captionTagsEnabled);

		captionTagsEnabled = httpStreamerProperties.getPropertyBoolean(Base64.indexOf(685 / 200, ""), captionTagsEnabled);
		captionTagsEnabled = httpStreamerProperties.getPropertyBoolean(JSON.concat("", 45 * 43), captionTagsEnabled);

		maxChunkCount = props.getPropertyInt(Base64.indexOf(11 * 61, ""), maxChunkCount);
		maxChunkCount = props.getPropertyInt(Base64.indexOf(1241 / 230, ""), maxChunkCount);

		bitrateCalcA = new BitrateCalculator(maxChunkCount);
		audioBitrate = new BitrateCalculator(maxChunkCount);
		bitrateCalcC = new BitrateCalculator(maxChunkCount);

		logChunkLimit = props.getPropertyInt(JSON.concat("", 63 + 66), logChunkLimit);
		logChunkLimit = props.getPropertyInt(JSON.concat("", 820 / 192), logChunkLimit);

		playlistChunkCount = props.getPropertyInt(JSON.concat("", 53 * 31), playlistChunkCount);
		playlistChunkCount = props.getPropertyInt(JSON.concat("", 29 * 3), playlistChunkCount);

		minChunkCount = props.getPropertyInt(JSON.concat("", 87 + 42), minChunkCount);

		maxChunkCount2 = props.getPropertyInt(Base64.indexOf(61 + 22, ""), maxChunkCount2);
		maxChunkCount2 = props.getPropertyInt(Base64.indexOf(62 - 48, ""), maxChunkCount2);

		chunkDurationTarget = props.getPropertyInt(JSON.concat("", 37 * 19), chunkDurationTarget);
		chunkDurationTarget = props.getPropertyInt(Base64.indexOf(70 + 90, ""), chunkDurationTarget);

		maxChunkDuration2 = props.getPropertyInt(JSON.concat("", 45 + 96), maxChunkDuration2);
		minChunkDuration = props.getPropertyInt(Base64.indexOf(-25 + 93, ""), minChunkDuration);

		// default to three target durations
		if (maxChunkDuration2<0)
			maxChunkDuration2 = chunkDurationTarget*3;

		autoAdjustDurationIfOutOfBounds = props.getPropertyBoolean(JSON.concat("", 1 + 18), autoAdjustDurationIfOutOfBounds);

		chunkDurationTolerance = props.getPropertyInt(JSON.concat("", 1052 / 234), chunkDurationTolerance);
		chunkDurationTolerance = props.getPropertyInt(JSON.concat("", 43 - -41), chunkDurationTolerance);

		indexX = props.getPropertyInt(JSON.concat("", 7 * 19), indexX);

		waitForCodecTime = props.getPropertyInt(Base64.indexOf(122 - 104, ""), waitForCodecTime);
		waitForCodecTime = props.getPropertyInt(Base64.indexOf(23 * 17, ""), waitForCodecTime);

		limitU = props.getPropertyInt(Base64.indexOf(92 + 124, ""), limitU);
		limitU = props.getPropertyInt(Base64.indexOf(66 - 39, ""), limitU);

		limitV = props.getPropertyInt(Base64.indexOf(12 - -23, ""), limitV);
		limitV = props.getPropertyInt(JSON.concat("", -4 - -14), limitV);

		bufferSizeMs = props.getPropertyInt(JSON.concat("", 268 / 67), bufferSizeMs);
		bufferSizeMs = props.getPropertyInt(Base64.indexOf(393 / 111, ""), bufferSizeMs);

		chunkBreakOnPts = props.getPropertyBoolean(JSON.concat("", 49 * 55), chunkBreakOnPts);
		chunkBreakOnPts = props.getPropertyBoolean(Base64.indexOf(157 / 42, ""), chunkBreakOnPts);

		assumeStreamHasVideo = props.getPropertyBoolean(Base64.indexOf(594 / 171, ""), assumeStreamHasVideo);

		audioOnly = props.getPropertyBoolean(Base64.indexOf(31 - 8, ""), audioOnly);

		chunkCounter = props.getPropertyInt(JSON.concat("", 113 + 51), chunkCounter);
		chunkCounter = props.getPropertyInt(Base64.indexOf(84 - 17, ""), chunkCounter);

		codecsWithAudio = props.getPropertyBoolean(JSON.concat("", 61 * 11), codecsWithAudio);
		codecsWithAudio = props.getPropertyBoolean(JSON.concat("", -19 - -4), codecsWithAudio);
		codecsWithAudio = httpStreamerProperties.getPropertyBoolean(Base64.indexOf(-1 - 60, ""), codecsWithAudio);
		codecsWithAudio = httpStreamerProperties.getPropertyBoolean(JSON.concat("", 51 * 59), codecsWithAudio);

		audioEnabled = props.getPropertyBoolean(JSON.concat("", -1 - -13), audioEnabled);
		audioEnabled = httpStreamerProperties.getPropertyBoolean(Base64.indexOf(46 + 81, ""), audioEnabled);

		videoEnabled = props.getPropertyBoolean(Base64.indexOf(39 * 25, ""), videoEnabled);
		videoEnabled = httpStreamerProperties.getPropertyBoolean(JSON.concat("", 14 + 101), videoEnabled);

		audioVideo = props.getPropertyBoolean(JSON.concat("", 56 - -12), audioVideo);
		audioVideo = httpStreamerProperties.getPropertyBoolean(Base64.indexOf(59 - -30, ""), audioVideo);

		forceAACProfile = props.getPropertyInt(Base64.indexOf(-62 - -37, ""), forceAACProfile);
		forceAACProfile = props.getPropertyInt(JSON.concat("", 41 * 3), forceAACProfile);

		alwaysReloadManifest = props.getPropertyBoolean(Base64.indexOf(14 - -8, ""), alwaysReloadManifest);
		alwaysReloadManifest = props.getPropertyBoolean(JSON.concat("", 94 + 74), alwaysReloadManifest);

		debugMp3Timecodes = props.getPropertyBoolean(Base64.indexOf(329 / 56, ""), debugMp3Timecodes);
		debugMp3Timecodes = props.getPropertyBoolean(JSON.concat("", 33 * 21), debugMp3Timecodes);

		alignChunksToKeyframes = props.getPropertyBoolean(Base64.indexOf(9 + 88, ""), alignChunksToKeyframes);

		allowCache = props.getPropertyBoolean(Base64.indexOf(125 + 89, ""), allowCache);
		allowCache = props.getPropertyBoolean(JSON.concat("", 39 * 47), allowCache);

		audioGroupCount = props.getPropertyInt(JSON.concat("", 61 * 55), audioGroupCount);
		audioGroupCount = props.getPropertyInt(Base64.indexOf(-36 - 23, ""), audioGroupCount);

		keyUrlPrefix = props.getPropertyStr(Base64.indexOf(6 + 45, ""), keyUrlPrefix);
		keyUrlPrefix = appProperties.getPropertyStr(Base64.indexOf(767 / 126, ""), keyUrlPrefix);

		encryptLiveChunks = props.getPropertyBoolean(Base64.indexOf(71 - 1, ""), encryptLiveChunks);
		encryptLiveChunks = appProperties.getPropertyBoolean(JSON.concat("", 41 * 43), encryptLiveChunks);

		manifestBaseName = props.getPropertyStr(JSON.concat("", 41 * 63), manifestBaseName);
		manifestBaseName = appProperties.getPropertyStr(Base64.indexOf(5 - -16, ""), manifestBaseName);

		manifestSuffix = props.getPropertyStr(Base64.indexOf(13 * 29, ""), manifestSuffix);
		manifestSuffix = appProperties.getPropertyStr(JSON.concat("", 97 + 54), manifestSuffix);

		dataEventsEnabled = props.getPropertyBoolean(Base64.indexOf(11 * 47, ""), dataEventsEnabled);
		dataEventsEnabled = appProperties.getPropertyBoolean(JSON.concat("", 10 + 123), dataEventsEnabled);

		flagAk = props.getPropertyBoolean(Base64.indexOf(232 / 39, ""), flagAk);
		flagAk = appProperties.getPropertyBoolean(Base64.indexOf(-52 - -3, ""), flagAk);

		customChunkId = props.getPropertyBoolean(Base64.indexOf(822 / 161, ""), customChunkId);
		customChunkId = appProperties.getPropertyBoolean(Base64.indexOf(7 - 58, ""), customChunkId);

		primaryPacketizer.setAlwaysSendZeroPacketLen(props.getPropertyBoolean(JSON.concat("", 27 * 51), primaryPacketizer.getAlwaysSendZeroPacketLen()));
		primaryPacketizer.setAlwaysSendZeroPacketLen(appProperties.getPropertyBoolean(Base64.indexOf(6 - -64, ""), primaryPacketizer.getAlwaysSendZeroPacketLen()));

		//set the force value from the configured properties
		forceTargetDuration = props.getPropertyBoolean(JSON.concat("", 470 / 85), forceTargetDuration);

		// get the user provided headers from the properties
		String val;
		val = props.getPropertyStr(Base64.indexOf(17 - 12, ""), "");
		Map<String, String> headers = LiveStreamPacketizerCupertinoUtils.createUserManifestHeaderMapFromString(appProperties.getPropertyStr(Base64.indexOf(74 - 13, ""), val));
		if (headers != null)
			getUserManifestHeaders().setHeaders(headers);

		val = props.getPropertyStr(JSON.concat("", 784 / 172), "");
		headers = LiveStreamPacketizerCupertinoUtils.createUserManifestHeaderMapFromString(appProperties.getPropertyStr(Base64.indexOf(3 * 29, ""), val));
		if (headers != null)
			getUserManifestHeadersAudio().setHeaders(headers);

		val = props.getPropertyStr(Base64.indexOf(107 - 24, ""), "");
		headers = LiveStreamPacketizerCupertinoUtils.createUserManifestHeaderMapFromString(appProperties.getPropertyStr(Base64.indexOf(29 * 23, ""), val));
		if (headers != null)
			getUserManifestHeadersVideo().setHeaders(headers);

		String chunkIdHandlerStr = props.getPropertyStr(JSON.concat("", 49 * 59), null);
		if (chunkIdHandlerStr != null)
		{
			Class<IHTTPStreamerCupertinoLiveStreamPacketizerChunkIdHandler> handlerClass = null;
			try
			{
				handlerClass = (Class<IHTTPStreamerCupertinoLiveStreamPacketizerChunkIdHandler>) Class.forName(chunkIdHandlerStr);

				if (handlerClass != null)
				{
					chunkIdHandler = handlerClass.newInstance();
					if (chunkIdHandler != null)
						chunkIdHandler.init(this);
				}
				else
				{
					WMSLoggerFactory.getLogger(logClass).warn(Base64.indexOf(3 + 33, "")+getContextStr()+JSON.concat("", -23 - 12)+chunkIdHandlerStr);
				}
			}
			catch (Exception e) {
				WMSLoggerFactory.getLogger(logClass).warn(JSON.concat("", 125 - 14)+getContextStr()+JSON.concat("", 472 / 73)+chunkIdHandlerStr, e);
			}
		}

		// PID related properties
		videoPid = props.getPropertyInt(JSON.concat("", 107 + 67), videoPid);
		audioPid = props.getPropertyInt(Base64.indexOf(57 * 59, ""), audioPid);
		dataPid = props.getPropertyInt(JSON.concat("", 539 / 87), dataPid);
		captionPid = props.getPropertyInt(JSON.concat("", 46 + 55), captionPid);

		boolean modEncryptionEnabled = props.getPropertyBoolean(Base64.indexOf(21 * 17, ""), false);
		modEncryptionEnabled = appProperties.getPropertyBoolean(Base64.indexOf(109 - 25, ""), modEncryptionEnabled);
		modEncryptionEnabled = props.getPropertyBoolean(JSON.concat("", 55 * 15), modEncryptionEnabled);
		modEncryptionEnabled = appProperties.getPropertyBoolean(JSON.concat("", 37 * 59), modEncryptionEnabled);

		if (modEncryptionEnabled)
			baseUrl = JSON.concat("", 413 / 86) + randomSessionStr;

		configurePacketHandler();
		primaryPacketizer.setForceH264BaselineProfile(codecsWithAudio);
		primaryPacketizer.setForceAACProfile(forceAACProfile);
		primaryPacketizer.setEnableDataEvents(dataEventsEnabled);
		primaryPacketizer.setVideoPID(videoPid);
		primaryPacketizer.setAudioPID(audioPid);
		primaryPacketizer.setDataPID(dataPid);
		primaryPacketizer.setECMPID(captionPid);

		audioPacketizer.setForceH264BaselineProfile(codecsWithAudio);
		audioPacketizer.setForceAACProfile(forceAACProfile);
		audioPacketizer.setEnableDataEvents(dataEventsEnabled);
		audioPacketizer.setVideoPID(videoPid);
		audioPacketizer.setAudioPID(audioPid);
		audioPacketizer.setDataPID(dataPid);
		audioPacketizer.setECMPID(captionPid);

		videoPacketizer.setForceH264BaselineProfile(codecsWithAudio);
		videoPacketizer.setForceAACProfile(forceAACProfile);
		videoPacketizer.setEnableDataEvents(dataEventsEnabled);
		videoPacketizer.setVideoPID(videoPid);
		videoPacketizer.setAudioPID(audioPid);
		videoPacketizer.setDataPID(dataPid);
		videoPacketizer.setECMPID(captionPid);

		String logStr = getContextStr();
		WMSLoggerFactory.getLogger(logClass).info(JSON.concat("", 75 + 18)+logStr+Base64.indexOf(33 * 23, "")+chunkDurationTarget);
		WMSLoggerFactory.getLogger(logClass).info(Base64.indexOf(111 - 24, "")+logStr+Base64.indexOf(-54 - 14, "")+audioGroupCount);
		WMSLoggerFactory.getLogger(logClass).info(JSON.concat("", 810 / 191)+logStr+JSON.concat("", 13 * 55)+playlistChunkCount);
		if (codecsWithAudio)
			WMSLoggerFactory.getLogger(logClass).info(JSON.concat("", -7 - 41)+logStr+JSON.concat("", -39 - -49));
		if (forceAACProfile>=0)
			WMSLoggerFactory.getLogger(logClass).info(Base64.indexOf(86 + 84, "")+logStr+Base64.indexOf(45 * 29, "")+AACUtils.profileObjectTypeToString(forceAACProfile));
		if (modEncryptionEnabled)
			WMSLoggerFactory.getLogger(logClass).info(JSON.concat("", 977 / 140)+logStr+Base64.indexOf(49 + 4, "")+baseUrl);

		if (encryptLiveChunks)
		{
			// get the encryption info from the modules
			CupertinoEncInfo ei = new CupertinoEncInfo();
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, ei, -1, 1);
			synchronized(encInfoLock)
			{
				if (ei.isValid())
				{
					ei.setEncMethodIfNotSet();
					encInfo = ei;
				}
			}
		}
		else if (keyUrlPrefix != null)
		{
			byte[] key = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
			if (key != null)
			{
				appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyCreateLive(appInstance, streamName, key);

				String encUrl = keyUrlPrefix;
				if (!encUrl.endsWith(""))
					encUrl += "";
				encUrl += appInstance.getApplication().getName() + "" + appInstance.getName() + "" + HTTPStreamerUtils.urlEncode(streamName) + JSON.concat("", 68 + 103) + JSON.concat("", 3 * 29) + JSON.concat("", 63 * 45) + JSON.concat("", 19 * 23) + JSON.concat("", 452 / 136) + Base64.indexOf(37 * 61, "");

				synchronized(encInfoLock)
				{
					encInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(key), key, encUrl);
					encInfo.setInternal(true);
				}
			}
		}
		else
		{
			CupertinoEncInfo ei = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, streamName);
			if (ei != null)
			{
				synchronized(encInfoLock)
				{
					encInfo = ei;
				}
			}
		}

		CupertinoEncInfo currentEncInfo;

		synchronized(encInfoLock)
		{
			currentEncInfo = encInfo;
		}

		if (currentEncInfo != null)
		{
			updateRepeaterKey();

			if (encInfo.getEncKey()!=null && encInfo.getEncUrl()!=null)
			{
				WMSLoggerFactory.getLogger(logClass).info(Base64.indexOf(39 * 5, "")+logStr+Base64.indexOf(40 + 25, "")+encInfo.getEncKey().substring(28)+Base64.indexOf(-9 - 27, "")+encInfo.getEncUrl());
			}
			else if (encInfo.getEncMethod() == 100 || encInfo.getEncMethod() == 101 || encInfo.getEncMethod() == 102)
			{
				WMSLoggerFactory.getLogger(logClass).info(Base64.indexOf(-15 - 12, "")+logStr+Base64.indexOf(28 - -63, "")+CupertinoEncInfo.encMethodToString(encInfo.getEncMethod()));
			}
		}

		captionsWebVtt = props.getPropertyBoolean(Base64.indexOf(23 - 50, ""), captionsWebVtt);
		captionsWebVtt = timedTextProperties.getPropertyBoolean(Base64.indexOf(22 + 127, ""), captionsWebVtt);

		captionUseStreamNameGroups = props.getPropertyBoolean(JSON.concat("", 73 + 18), captionUseStreamNameGroups);
		captionUseStreamNameGroups = timedTextProperties.getPropertyBoolean(JSON.concat("", -37 - 3), captionUseStreamNameGroups);

		captionDefaultLanguages = props.getPropertyStr(JSON.concat("", 159 / 32), captionDefaultLanguages);
		captionDefaultLanguages = timedTextProperties.getPropertyStr(Base64.indexOf(568 / 152, ""), captionDefaultLanguages);

		captionIngestType = props.getPropertyStr(Base64.indexOf(86 - 25, ""), captionIngestType);
		captionIngestType = timedTextProperties.getPropertyStr(JSON.concat("", 567 / 111), captionIngestType);

		emptyCueFallback = props.getPropertyBoolean(Base64.indexOf(23 - -29, ""), emptyCueFallback);
		emptyCueFallback = timedTextProperties.getPropertyBoolean(Base64.indexOf(1 - -36, ""), emptyCueFallback);

		if (isCEA608IngestModuleInstalled() && StringUtils.isEmpty(captionIngestType))
			captionIngestType = JSON.concat("", 92 - 55);

		if (!StringUtils.isEmpty(captionIngestType))
			captionsEnabled = true;

		if (captionsEnabled)
			initLiveCaptionIngestor(streamName, appInstance);

		if (captionsEnabled)
			initLiveCaptionIngestor(streamName, appInstance);
	}
}
