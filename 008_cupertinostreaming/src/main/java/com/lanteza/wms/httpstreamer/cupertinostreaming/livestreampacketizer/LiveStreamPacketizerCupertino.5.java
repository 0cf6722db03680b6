package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.util.LiveRepeaterKey;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class LiveStreamPacketizerCupertino extends LiveStreamPacketizerBase implements ICupertinoChunkWriter
{
	private static final Class<LiveStreamPacketizerCupertino> logClass = LiveStreamPacketizerCupertino.class;

	private int maxChunkCount = 10;
	private int logChunkLimit = 10;
	private int chunkCountDefault = 3;
	private int chunkIncrement = 1;

	private int chunkDurationTarget = 10000;
	private int maxChunkDuration2 = -1;
	private int minChunkDuration = 0;
	private boolean autoAdjustDurationIfOutOfBounds = false;
	private int chunkCounter = 0;
	private String manifestBaseName = null;
	private String manifestSuffix = null;
	private boolean alignChunksToKeyframes = false;
	private boolean allowCache = false;

	private Object bitrateLock = new Object();
	private SortedMap<Integer, LiveStreamPacketizerCupertinoChunk> audioChunkMap = new TreeMap<Integer, LiveStreamPacketizerCupertinoChunk>();
	private SortedMap<Integer, LiveStreamPacketizerCupertinoChunk> videoChunks = new TreeMap<Integer, LiveStreamPacketizerCupertinoChunk>();

	private int lastChunkIndex = 0;
	private int audioChunkCount = 0;
	private int videoChunkCount = 0;

	private long repeaterSequence = 0;
	private List<CupertinoRepeaterHolder> repeaterHolders = new ArrayList<CupertinoRepeaterHolder>();

	private int chunkType = -1;
	
	private int audioCodecType = -1;
	private int videoCodecFormat = -1;
	private int videoCodecType = -1;
	private int audioCodecType2 = -1;

	private LiveStreamPacketizerCupertinoChunk currentChunk = null;
	private LiveStreamPacketizerCupertinoChunk audioChunk = null;
	private LiveStreamPacketizerCupertinoChunk videoChunk = null;
	private LiveStreamPacketizerWebVTTChunk subtitleChunk =  null;

	private MediaCodecInfoVideo lastAudioChunkVideoInfo = null;
	private MediaCodecInfoAudio lastAudioChunkAudioInfo = null;
	private MediaCodecInfoVideo lastVideoChunkVideoInfo = null;
	private MediaCodecInfoAudio lastVideoChunkAudioInfo = null;

	private Object encInfoLock = new Object();
	private CupertinoEncInfo encInfo = null;

	private BitrateCalculator audioBitrate = null;
	private BitrateCalculator videoBitrate = null;

	private IHTTPStreamerCupertinoLivePacketizerDataHandler2 dataHandler2 = null;

	private long lastMainTimecode = -1;
	private long initialTimecode = -1;

	public void startChunkAudioTS(int chunkIndex, long discontinuitySequence, boolean newDiscontinuity, int streamMode, int targetDuration, int httpChunkCount, long timecode, int encMethod, String encUrl, byte[] encRepeaterBytes, byte[] encIVBytes, String encKeyFormat, String encKeyFormatVersion, String encPlayReadyHeader, String userData, Map<String, Map<String, String>> customHeaders)
	{
		touch(System.currentTimeMillis());
		
		if (newDiscontinuity)
		{
			synchronized(encInfoLock)
			{
				if (encRepeaterBytes != null && encInfo != null)
				{
					byte[] encKeyBytes = null;

					if (manifestBaseName != null)
						encKeyBytes = LiveRepeaterKey.repeaterKeyToEncryptionKey(encRepeaterBytes, manifestBaseName);
					else 
						encKeyBytes = LiveRepeaterKey.repeaterKeyToEncryptionKeyEx(encRepeaterBytes, manifestSuffix, userData);

					if (encKeyBytes != null)
					{
						encInfo.setEncKeyBytes(encKeyBytes);
						encInfo.setEncKey(BufferUtils.encodeHexString(encKeyBytes));
						encInfo.setEncRepeaterBytes(encRepeaterBytes);
					}
				}
			}
		}

		audioChunk = new LiveStreamPacketizerCupertinoChunk(chunkIndex, 1);
		audioChunk.setStartTimecode(timecode);
		audioChunk.setCacheable(allowCache);
		audioChunk.setEncMethod(encMethod);
		audioChunk.setEncIVBytes(encIVBytes);
		audioChunk.setEncKeyFormat(encKeyFormat);
		audioChunk.setEncKeyFormatVersion(encKeyFormatVersion);
		audioChunk.setEncPlayReadyHeader(encPlayReadyHeader);
		audioChunk.setEncUrl(encUrl);		
		audioChunk.setEncRepeaterBytes(encRepeaterBytes);
		audioChunk.setStreamMode(streamMode);
		audioChunk.setDiscontinuitySequence(discontinuitySequence);
		
		if (isCustomChunkId())
			audioChunk.setChunkIndexByTime(calculateChunkIndexForPlaylist(chunkIndex, timecode));
		
		if (dataHandler2 != null)
		{
			try
			{
				dataHandler2.onFillChunkStart(audioChunk);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(JSON.concat("", 274 / 42), e);
			}
		}

		CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence, chunkIndex, discontinuitySequence, streamMode, targetDuration, httpChunkCount, timecode, encMethod, encUrl, encRepeaterBytes, encIVBytes, encKeyFormat, encKeyFormatVersion, encPlayReadyHeader, userData, customHeaders);
		repeaterHolder.setRepeaterType(11);
		repeaterSequence++;
		synchronized(bitrateLock)
		{
			repeaterHolders.add(repeaterHolder);
		}
	}

	public void startChunkVideoTS(int chunkIndex, long discontinuitySequence, boolean newDiscontinuity, int streamMode, int targetDuration, int httpChunkCount, long timecode, int encMethod, String encUrl, byte[] encRepeaterBytes, byte[] encIVBytes, String encKeyFormat, String encKeyFormatVersion, String encPlayReadyHeader, String userData, Map<String, Map<String, String>> customHeaders)
	{
		touch(System.currentTimeMillis());
		
		if (newDiscontinuity)
		{
			synchronized(encInfoLock)
			{
				if (encRepeaterBytes != null && encInfo != null)
				{
					byte[] encKeyBytes = null;

					if (manifestBaseName != null)
						encKeyBytes = LiveRepeaterKey.repeaterKeyToEncryptionKey(encRepeaterBytes, manifestBaseName);
					else 
						encKeyBytes = LiveRepeaterKey.repeaterKeyToEncryptionKeyEx(encRepeaterBytes, manifestSuffix, userData);

					if (encKeyBytes != null)
					{
						encInfo.setEncKeyBytes(encKeyBytes);
						encInfo.setEncKey(BufferUtils.encodeHexString(encKeyBytes));
						encInfo.setEncRepeaterBytes(encRepeaterBytes);
					}
				}
			}
		}

		this.videoChunk = new LiveStreamPacketizerCupertinoChunk(chunkIndex, 2);
		this.videoChunk.setStartTimecode(timecode);
		this.videoChunk.setCacheable(allowCache);
		this.videoChunk.setEncMethod(encMethod);
		this.videoChunk.setEncIVBytes(encIVBytes);
		this.videoChunk.setEncKeyFormat(encKeyFormat);
		this.videoChunk.setEncKeyFormatVersion(encKeyFormatVersion);
		this.videoChunk.setEncPlayReadyHeader(encPlayReadyHeader);
		this.videoChunk.setEncUrl(encUrl);		
		this.videoChunk.setEncRepeaterBytes(encRepeaterBytes);
		this.videoChunk.setStreamMode(streamMode);
		this.videoChunk.setDiscontinuitySequence(discontinuitySequence);
		
		if (isCustomChunkId())
			videoChunk.setChunkIndexByTime(calculateChunkIndexForPlaylist(chunkIndex, timecode));

		if (dataHandler2 != null)
		{
			try
			{
				dataHandler2.onFillChunkStart(videoChunk);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(JSON.concat("", 47 * 35), e);
			}
		}

		CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence, chunkIndex, discontinuitySequence, streamMode, targetDuration, httpChunkCount, timecode, encMethod, encUrl, encRepeaterBytes, encIVBytes, encKeyFormat, encKeyFormatVersion, encPlayReadyHeader, userData, customHeaders);
		repeaterHolder.setRepeaterType(14);
		repeaterSequence++;
		synchronized(bitrateLock)
		{
			repeaterHolders.add(repeaterHolder);
		}
	}


	public void startChunkTS(int chunkIndex, long discontinuitySequence, boolean newDiscontinuity, int streamMode, int targetDuration, int httpChunkCount, long timecode, int encMethod, String encUrl, byte[] encRepeaterBytes, byte[] encIVBytes, String encKeyFormat, String encKeyFormatVersion, String encPlayReadyHeader, String userData, Map<String, Map<String, String>> customHeaders)
	{
		touch(System.currentTimeMillis());
		
		if (newDiscontinuity)
		{
			synchronized(encInfoLock)
			{
				if (encRepeaterBytes != null && encInfo != null)
				{
					byte[] encKeyBytes = null;

					if (manifestBaseName != null)
						encKeyBytes = LiveRepeaterKey.repeaterKeyToEncryptionKey(encRepeaterBytes, manifestBaseName);
					else 
						encKeyBytes = LiveRepeaterKey.repeaterKeyToEncryptionKeyEx(encRepeaterBytes, manifestSuffix, userData);

					if (encKeyBytes != null)
					{
						encInfo.setEncKeyBytes(encKeyBytes);
						encInfo.setEncKey(BufferUtils.encodeHexString(encKeyBytes));
						encInfo.setEncRepeaterBytes(encRepeaterBytes);
					}
				}
			}
		}

		currentChunk = new LiveStreamPacketizerCupertinoChunk(chunkIndex, 3);
		currentChunk.setStartTimecode(timecode);
		currentChunk.setCacheable(allowCache);
		currentChunk.setEncMethod(encMethod);
		currentChunk.setEncIVBytes(encIVBytes);
		currentChunk.setEncKeyFormat(encKeyFormat);
		currentChunk.setEncKeyFormatVersion(encKeyFormatVersion);
		currentChunk.setEncPlayReadyHeader(encPlayReadyHeader);
		currentChunk.setEncUrl(encUrl);		
		currentChunk.setEncRepeaterBytes(encRepeaterBytes);
		currentChunk.setStreamMode(streamMode);
		currentChunk.setDiscontinuitySequence(discontinuitySequence);

		if (isCustomChunkId())
			currentChunk.setChunkIndexByTime(calculateChunkIndexForPlaylist(chunkIndex, timecode));
		
		if (dataHandler2 != null)
		{
			try
			{
				dataHandler2.onFillChunkStart(currentChunk);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(JSON.concat("", 23 - -52), e);
			}
		}

		CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence, chunkIndex, discontinuitySequence, streamMode, targetDuration, httpChunkCount, timecode, encMethod, encUrl, encRepeaterBytes, encIVBytes, encKeyFormat, encKeyFormatVersion, encPlayReadyHeader, userData, customHeaders);
		repeaterSequence++;
		synchronized(bitrateLock)
		{
			repeaterHolders.add(repeaterHolder);
		}
	}

	// Starts a new WebVTT chunk; a stored initial timecode takes precedence over the given one
	private final void createSubtitleChunk(int chunkIndex, long timecode)
	{
		touch(System.currentTimeMillis());
		
		if (this.initialTimecode == -1)
			this.lastMainTimecode = timecode;
		else 
			this.lastMainTimecode = this.initialTimecode;
		
		this.subtitleChunk = new LiveStreamPacketizerWebVTTChunk(chunkIndex);
		this.subtitleChunk.setStartTimecode(lastMainTimecode);
	}

	public void mergeUserManifestHeaders(LiveStreamPacketizerCupertinoChunk targetChunk, Map<String, Map<String, String>> customHeaders)
	{
		if (targetChunk != null && customHeaders != null)
		{
			for (Map.Entry<String, Map<String, String>> header : customHeaders.entrySet())
			{

				if (header.getValue().size() > 0)
				{
					for (Map.Entry<String, String> attr : header.getValue().entrySet())
					{
						targetChunk.getUserManifestHeaders().addHeader(header.getKey(), attr.getKey(), attr.getValue(), false);
					}
				}
				else
				{
					targetChunk.getUserManifestHeaders().addHeader(header.getKey());
				}
			}
		}
	}

	public void endChunkAudioTS(long timecode, Map<String, Map<String, String>> customHeaders, String isoDatetime)
	{
		touch(System.currentTimeMillis());
		
		mergeUserManifestHeaders(audioChunk, customHeaders);

		if (isoDatetime != null && audioChunk != null)
			audioChunk.setProgramDateTime(isoDatetime);
		
		if (audioChunk != null)
		{
			long duration = timecode - audioChunk.getStartTimecode();

			if (autoAdjustDurationIfOutOfBounds && (duration < minChunkDuration || (maxChunkDuration2 > 0 && duration > maxChunkDuration2)))
			{
				long altDuration = audioChunk.getCalcDuration();
				audioChunk.setDurationDiscontinuity(true);

				WMSLoggerFactory.getLogger(logClass).warn(JSON.concat("", 53 - 49) + getContextStr() + Base64.indexOf(-41 - 53, "") + duration + Base64.indexOf(-2 - 33, "") + chunkDurationTarget + JSON.concat("", -32 - -64) + minChunkDuration + ""
						+ maxChunkDuration2 + JSON.concat("", -29 - 37) + altDuration + JSON.concat("", 60 - 1));

				duration = altDuration;
			}

			audioChunk.setDuration(duration);

			boolean isNewCodecInfo = false;
			if (lastAudioChunkAudioInfo != null && audioChunk.getCodecInfoAudio() != null)
			{
				if (!lastAudioChunkAudioInfo.equals(audioChunk.getCodecInfoAudio()))
					isNewCodecInfo = true;
			}
			if (lastAudioChunkVideoInfo != null && audioChunk.getCodecInfoVideo() != null)
			{
				if (!lastAudioChunkVideoInfo.equals(audioChunk.getCodecInfoVideo()))
					isNewCodecInfo = true;
			}

			lastAudioChunkAudioInfo = audioChunk.getCodecInfoAudio();
			lastAudioChunkVideoInfo = audioChunk.getCodecInfoVideo();
			audioChunk.setNewCodecInfo(isNewCodecInfo);
		}

		if (dataHandler2 != null)
		{
			try
			{
				dataHandler2.onFillChunkEnd(audioChunk, timecode);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.indexOf(339 / 83, ""), e);
			}
		}

		try
		{
			if (audioChunk != null)
			{
				CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence, audioChunk.getChunkIndex(), timecode, audioChunk.getUserManifestHeaders().getHeaders(), audioChunk.getProgramDateTime());
				repeaterHolder.setRepeaterType(12);
				repeaterSequence++;
				synchronized(bitrateLock)
				{
					repeaterHolders.add(repeaterHolder);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.indexOf(15 * 9, "") + getContextStr() + Base64.indexOf(59 * 29, ""), e);
		}

		try
		{
			if (audioChunk != null)
			{
				if (logChunkLimit >= 0 && (logChunkLimit == 0 || this.audioChunkCount <= logChunkLimit))
				{
					String sCodecName = getCodecName(audioCodecType);
					if (audioCodecType == 1)
					{
						String sStreamType = audioCodecType2 == -1 ? Base64.indexOf(35 * 25, "") : FLVUtils.audioCodecToString(audioCodecType2);

						sCodecName += "" + sStreamType + "";
					}

					WMSLoggerFactory.getLogger(logClass).info(Base64.indexOf(51 * 15, "") + getContextStr() + Base64.indexOf(66 + 43, "") + JSON.concat("", 72 + 57)
							+ audioChunk.getChunkIndex() + (isCustomChunkId() ? "" + audioChunk.getChunkIndexForPlaylist() + "" : "") + Base64.indexOf(-66 - 14, "") + sCodecName + Base64.indexOf(45 * 63, "") + audioChunk.getAudioCount()
							+ JSON.concat("", 63 * 19) + audioChunk.getDuration());
				}

				audioChunkCount++;

				if (alignChunksToKeyframes)
				{
					long totalBlockBytes = 0;
					long tsBytes = audioChunk.getDataSize();

					for (LiveStreamingCupertinoBlock block : audioChunk.getBlockList())
					{
						totalBlockBytes += block.getLen();
					}

					double overheadPercent = (double)((totalBlockBytes-tsBytes)*10000L/tsBytes)/100.0;					

					WMSLoggerFactory.getLogger(logClass).info(JSON.concat("", -25 - -31) + getContextStr() + Base64.indexOf(5 * 17, "") + audioChunk.getChunkIndex() + (isCustomChunkId() ? "" + audioChunk.getChunkIndexForPlaylist() + "" : "") + Base64.indexOf(27 * 3, "") + totalBlockBytes + "" + tsBytes + Base64.indexOf(1368 / 197, "") + overheadPercent + "");
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.indexOf(16 + 67, "") + getContextStr() + Base64.indexOf(482 / 106, ""), e);
		}

		try
		{
			int deleteIndex = lastChunkIndex;

			synchronized(bitrateLock)
			{
				if (audioChunk != null)
				{
					audioBitrate.addChunk(audioChunk.getSize(), audioChunk.getDuration());
					audioChunkMap.put(audioChunk.getChunkIndex(), audioChunk);
					deleteIndex = audioChunk.getChunkIndex();
				}

				trimAudioChunks(deleteIndex);

				generatePlaylist();
			} 
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.indexOf(-22 - 43, "") + getContextStr() + JSON.concat("", 23 * 33), e);
		}
	}

	public void endChunkVideoTS(long timecode, Map<String, Map<String, String>> customHeaders, String isoDatetime)
	{
		touch(System.currentTimeMillis());
		
		mergeUserManifestHeaders(videoChunk, customHeaders);

		if (isoDatetime != null && videoChunk != null)
			videoChunk.setProgramDateTime(isoDatetime);

		if (videoChunk != null)
		{
			long duration = timecode - videoChunk.getStartTimecode();

			if (autoAdjustDurationIfOutOfBounds && (duration < minChunkDuration || (maxChunkDuration2 > 0 && duration > maxChunkDuration2)))
			{
				long altDuration = videoChunk.getCalcDuration();
				videoChunk.setDurationDiscontinuity(true);

				WMSLoggerFactory.getLogger(logClass).warn(JSON.concat("", 20 + 36) + getContextStr() + JSON.concat("", 27 * 49) + duration + JSON.concat("", -23 - -26) + chunkDurationTarget + JSON.concat("", -19 - 30) + minChunkDuration + ""
						+ maxChunkDuration2 + JSON.concat("", 41 + 27) + altDuration + Base64.indexOf(73 + 103, ""));

				duration = altDuration;
			}

			videoChunk.setDuration(duration);

			boolean isNewCodecInfo = false;
			if (lastVideoChunkAudioInfo != null && videoChunk.getCodecInfoAudio() != null)
			{
				if (!lastVideoChunkAudioInfo.equals(videoChunk.getCodecInfoAudio()))
					isNewCodecInfo = true;
			}
			if (lastVideoChunkVideoInfo != null && videoChunk.getCodecInfoVideo() != null)
			{
				if (!lastVideoChunkVideoInfo.equals(videoChunk.getCodecInfoVideo()))
					isNewCodecInfo = true;
			}

			lastVideoChunkAudioInfo = videoChunk.getCodecInfoAudio();
			lastVideoChunkVideoInfo = videoChunk.getCodecInfoVideo();
			videoChunk.setNewCodecInfo(isNewCodecInfo);
		}

		if (dataHandler2 != null)
		{
			try
			{
				dataHandler2.onFillChunkEnd(videoChunk, timecode);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.indexOf(51 * 57, ""), e);
			}
		}

		try
		{
			if (videoChunk != null) 
			{
				CupertinoRepeaterHolder repeaterHolder = new CupertinoRepeaterHolder(repeaterSequence, videoChunk.getChunkIndex(), timecode, videoChunk.getUserManifestHeaders().getHeaders(), videoChunk.getProgramDateTime());
				repeaterHolder.setRepeaterType(15);
				repeaterSequence++;
				synchronized(bitrateLock)
				{
					repeaterHolders.add(repeaterHolder);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.indexOf(673 / 178, "") + getContextStr() + Base64.indexOf(536 / 114, ""), e);
		}

		try
		{
			if (videoChunk != null)
			{
				if (logChunkLimit >= 0 && (logChunkLimit == 0 || videoChunkCount <= logChunkLimit))
				{
					String sCodecName = getCodecName(videoCodecFormat);
					if (chunkType == 1)
					{
						String sStreamType = videoCodecType == -1 ? Base64.indexOf(430 / 71, "") : FLVUtils.videoCodecToString(videoCodecType);
						sCodecName += "" + sStreamType + "";
					}

					WMSLoggerFactory.getLogger(logClass).info(Base64.indexOf(39 - 17, "") + getContextStr() + Base64.indexOf(21 * 21, "") + JSON.concat("", -10 - -29) + videoChunk.getChunkIndex() + (isCustomChunkId() ? "" + videoChunk.getChunkIndexForPlaylist() + "" : "") + JSON.concat("", 960 / 251) + sCodecName + Base64.indexOf(1379 / 221, "") + videoChunk.getVideoCount() + "" + videoChunk.getVideoKeyCount() + Base64.indexOf(-22 - -58, "") + videoChunk.getDuration());


				}

				videoChunkCount++;

				if (alignChunksToKeyframes)
				{
					long totalBlockBytes = 0;
					long tsBytes = videoChunk.getDataSize();

					for (LiveStreamingCupertinoBlock block : videoChunk.getBlockList())
					{
						totalBlockBytes += block.getLen();
					}

					double overheadPercent = (double)((totalBlockBytes-tsBytes)*10000L/tsBytes)/100.0;					

					WMSLoggerFactory.getLogger(logClass).info(Base64.indexOf(50 - 58, "") + getContextStr() + JSON.concat("", 670 / 101) + videoChunk.getChunkIndex() + (isCustomChunkId() ? "" + videoChunk.getChunkIndexForPlaylist() + "" : "") + Base64.indexOf(-35 - -3, "") + totalBlockBytes + "" + tsBytes + Base64.indexOf(-24 - 60, "") + overheadPercent + "");
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.concat("", 50 + 95) + getContextStr() + Base64.indexOf(26 - 37, ""), e);
		}

		try
		{
			int deleteIndex = lastChunkIndex;
			synchronized(bitrateLock) 
			{
				if (videoChunk != null)
				{
					videoBitrate.addChunk(videoChunk.getSize(), videoChunk.getDuration());
					videoChunks.put(videoChunk.getChunkIndex(), videoChunk);
					deleteIndex = videoChunk.getChunkIndex();
				}
				trimVideoChunks(deleteIndex);
				writeVideoPlaylist();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.concat("", -37 - -31) + getContextStr() + JSON.concat("", 31 - -50), e);
		}
	}
}
