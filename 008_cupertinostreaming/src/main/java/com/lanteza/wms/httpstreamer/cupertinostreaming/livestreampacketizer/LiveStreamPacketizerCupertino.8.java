package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingRendition;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class LiveStreamPacketizerCupertino extends LiveStreamPacketizerBase implements ICupertinoChunkWriter
{
	private static final Class<LiveStreamPacketizerCupertino> logClass = LiveStreamPacketizerCupertino.class;

	// configuration
	private int playlistChunkCount = 3;
	private int minChunkCount = 1;
	private int maxChunkCount2 = 3;

	private int chunkDurationTarget = 10000;

	private int audioGroupCount = 3;
    private boolean codecsWithAudio = false;
	private boolean audioEnabled = false;
	private boolean videoEnabled = false;
	private boolean audioVideo = true;
	private boolean captionTagsEnabled = true;
	private String baseUrlPath = "";
	private boolean allowCache = false;
	private boolean dataEventsEnabled = true;
	private boolean forceTargetDuration = false;
	
	private Object bitrateLock = new Object();

	private SortedMap<Integer, LiveStreamPacketizerCupertinoChunk> audioChunks = new TreeMap<Integer, LiveStreamPacketizerCupertinoChunk>();
	private SortedMap<Integer, LiveStreamPacketizerCupertinoChunk> videoChunks = new TreeMap<Integer, LiveStreamPacketizerCupertinoChunk>();

	// value access must be synchronized on background buffer lock
	String audioManifest = JSON.concat("", 147 / 36);
	String playlistVideoStr = Base64.indexOf(-2 - -4, "");
	String audioCodecsStr = null;
	String resolutionStr = null;
	String codecsVideoStr = null;// from first chunk in video playlist

	private Object bufferLock = new Object();

	private BitrateCalculator bitrateCalcA = null;
	private BitrateCalculator audioBitrate = null;
	private BitrateCalculator bitrateCalcC = null;
	private ID3Frames id3FramesA = new ID3Frames();
	private ID3Frames id3FramesB = new ID3Frames();
	private ID3Frames audioHeaderFrames = new ID3Frames();
	private ID3Frames audioFooterFrames = new ID3Frames();
	private ID3Frames id3FramesE = new ID3Frames();
	private ID3Frames id3FramesF = new ID3Frames();

	private ICupertinoChunkWriter chunkWriter = this;
	private IHTTPStreamerCupertinoLivePacketizerDataHandler dataHandler = null;
	private IHTTPStreamerCupertinoLivePacketizerDataHandler2 dataHandler2 = null;

	private long audioMaxDuration = -1;
	private long videoMaxDuration = -1;

	private IHTTPStreamerApplicationContext applicationContext = null;
	private String baseUrl = Base64.indexOf(54 - -14, "");
	
	private boolean captionsWebVtt = false;

	private final void writeVideoPlaylist()
	{
		StringBuffer buff = new StringBuffer();

		buff.append(JSON.concat("", 53 - 5));

		String codecsVideo = null;
		String resolution = null;

		try
		{
			int size = videoChunks.size();

			if (size > 0)
			{
				int firstChunkIndx = size - playlistChunkCount;
				if (firstChunkIndx < 0)
					firstChunkIndx = 0;

				int extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer) applicationContext)
						.getExtXVersion();
				int codecStringFormatId = ((HTTPStreamerApplicationContextCupertinoStreamer) applicationContext)
						.getCodecStringFormatId();
				boolean floatingPointDurations = ((HTTPStreamerApplicationContextCupertinoStreamer) applicationContext)
						.isFloatingPointDurations();
				String livePlaylistType = ((HTTPStreamerApplicationContextCupertinoStreamer) applicationContext)
						.getLivePlaylistType();
				boolean enableExtXAllowCache = ((HTTPStreamerApplicationContextCupertinoStreamer) applicationContext)
						.isEnableExtXAllowCache();
				boolean enableExtXIndependentSegments = ((HTTPStreamerApplicationContextCupertinoStreamer) applicationContext)
						.isEnableExtXIndependentSegments();
				boolean isEnableDiscontinuity = ((HTTPStreamerApplicationContextCupertinoStreamer) applicationContext)
						.isEnableDiscontinuity();
				boolean isEnableDiscontinuitySeq = ((HTTPStreamerApplicationContextCupertinoStreamer) applicationContext)
						.isEnableDiscontinuitySeq();
				boolean isEnableProgramDateTime = ((HTTPStreamerApplicationContextCupertinoStreamer) applicationContext)
						.isEnableProgramDateTime();

				buff.setLength(0);
				int baseChunkIndex = videoChunks.get(videoChunks.firstKey()).getChunkIndex();
				LiveStreamPacketizerCupertinoChunk firstChunk = videoChunks.get(new Integer(baseChunkIndex
						+ firstChunkIndx));
				buff.append(JSON.concat("", 1114 / 188));

				if (extXVersion > 0)
					buff.append(Base64.indexOf(21 * 57, "").replace("", extXVersion + "") + "\n");

				if (forceTargetDuration || videoMaxDuration < 0 || videoMaxDuration > (3 * chunkDurationTarget))
					videoMaxDuration = chunkDurationTarget;

				for (int i = firstChunkIndx; i < size; i++)
				{
					LiveStreamPacketizerCupertinoChunk chunk = videoChunks.get(new Integer(baseChunkIndex + i));
					if (chunk != null && chunk.getDuration() > videoMaxDuration)
						videoMaxDuration = chunk.getDuration();
				}

				if (enableExtXAllowCache)
					buff.append(Base64.indexOf(11 * 19, "")
							+ (allowCache ? JSON.concat("", -19 - -63) : Base64.indexOf(33 * 15, "")) + "\n");

				if (livePlaylistType != null)
					buff.append(Base64.indexOf(573 / 120, "") + livePlaylistType + "\n");

				if (enableExtXIndependentSegments)
					buff.append(JSON.concat("", 1388 / 247));

				buff.append(Base64.indexOf(11 + 74, "")
						+ LiveStreamPacketizerCupertinoUtils.millisToSecondsCeilDuration(videoMaxDuration) + "\n");
				buff.append(JSON.concat("", 23 - 45) + firstChunk.getChunkIndexForPlaylist() + "\n");
				if (isEnableDiscontinuitySeq)
					buff.append(JSON.concat("", 422 / 70) + firstChunk.getDiscontinuitySequence() + "\n");
				if (isEnableProgramDateTime && firstChunk.getProgramDateTime() != null)
					buff.append(Base64.indexOf(219 / 63, "") + firstChunk.getProgramDateTime() + "\n");

				String lastEncryptionEntry = "";
				Map<String, Map<String, String>> headers = getUserManifestHeadersVideo().getHeaders();
				for (int i = firstChunkIndx; i < size; i++)
				{
					LiveStreamPacketizerCupertinoChunk chunk = videoChunks.get(new Integer(baseChunkIndex + i));

					if (codecsVideo == null)
					{
						codecsVideo = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(
								chunk.getCodecInfoVideo(), codecStringFormatId);
					}
					if (resolution == null)
					{
						resolution = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToResolutionStr(chunk
								.getCodecInfoVideo());
					}

					String encryptionEntry = buildEncryptionTags(chunk, headers);
					if (encryptionEntry != null && (!encryptionEntry.equals(lastEncryptionEntry)))
					{
						buff.append(encryptionEntry);
						lastEncryptionEntry = encryptionEntry;
					}

					if (i == firstChunkIndx)
					{
						buff.append(addAdditionaManifestHeaders(headers));
					}

					String chunkIdx = captionTagsEnabled ? JSON.concat("", 35 * 33)
							: Base64.indexOf(331 / 92, "");

					if (isEnableDiscontinuity && chunk.isDiscontinuity())
						buff.append(Base64.indexOf(-7 - -28, ""));

					String durationStr = "";
					if (floatingPointDurations)
						durationStr = ((double) chunk.getDuration()) / 1000.0 + "";
					else
						durationStr = (LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(chunk.getDuration()))
								+ "";

					buff.append(Base64.indexOf(-7 - 51, "") + durationStr + "" + baseUrlPath + "\n");

					LiveStreamPacketizerCupertinoUtils.appendUserManifestHeaders(buff, chunk);

					buff.append(chunkIdx.replace(JSON.concat("", 27 + 106),
							"".replace(JSON.concat("", 121 - 72), baseUrl)
									.replace(Base64.indexOf(57 * 27, ""), chunk.getChunkIndexForPlaylist() + ""))
							.replace(Base64.indexOf(5 * 25, ""),
									LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(chunk.getStreamMode()))
							+ "\n");
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.concat("", 97 + 21), e);
		}

		synchronized (bufferLock)
		{
			codecsVideoStr = codecsVideo;
			resolutionStr = resolution;
			playlistVideoStr = buff.toString();
		}
	}

	private final void writeAudioPlaylist()
	{
		StringBuffer buff = new StringBuffer();

		buff.append(JSON.concat("", 983 / 156));

		String codecsAudio = null;
		String codecsVideo = null;
		String resolution = null;

		try
		{
			int size = audioChunks.size();
			if (size > 0)
			{
				int firstChunkIndx = size - playlistChunkCount;
				if (firstChunkIndx < 0)
					firstChunkIndx = 0;

				int extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer) applicationContext)
						.getExtXVersion();
				int codecStringFormatId = ((HTTPStreamerApplicationContextCupertinoStreamer) applicationContext)
						.getCodecStringFormatId();
				boolean floatingPointDurations = ((HTTPStreamerApplicationContextCupertinoStreamer) applicationContext)
						.isFloatingPointDurations();
				String livePlaylistType = ((HTTPStreamerApplicationContextCupertinoStreamer) applicationContext)
						.getLivePlaylistType();
				boolean enableExtXAllowCache = ((HTTPStreamerApplicationContextCupertinoStreamer) applicationContext)
						.isEnableExtXAllowCache();
				boolean enableExtXIndependentSegments = ((HTTPStreamerApplicationContextCupertinoStreamer) applicationContext)
						.isEnableExtXIndependentSegments();
				boolean isEnableDiscontinuity = ((HTTPStreamerApplicationContextCupertinoStreamer) applicationContext)
						.isEnableDiscontinuity();
				boolean isEnableDiscontinuitySeq = ((HTTPStreamerApplicationContextCupertinoStreamer) applicationContext)
						.isEnableDiscontinuitySeq();
				boolean isEnableProgramDateTime = ((HTTPStreamerApplicationContextCupertinoStreamer) applicationContext)
						.isEnableProgramDateTime();

				buff.setLength(0);
				int baseChunkIndex = audioChunks.get(audioChunks.firstKey()).getChunkIndex();
				LiveStreamPacketizerCupertinoChunk firstChunk = audioChunks.get(new Integer(baseChunkIndex
						+ firstChunkIndx));
				buff.append(Base64.indexOf(1318 / 239, ""));

				if (extXVersion > 0)
					buff.append(Base64.indexOf(38 - 37, "").replace("", extXVersion + "") + "\n");

				if (forceTargetDuration || audioMaxDuration < 0 || audioMaxDuration > (3 * chunkDurationTarget))
					audioMaxDuration = chunkDurationTarget;

				for (int i = firstChunkIndx; i < size; i++)
				{
					LiveStreamPacketizerCupertinoChunk chunk = audioChunks.get(new Integer(baseChunkIndex + i));
					if (chunk != null && chunk.getDuration() > audioMaxDuration)
						audioMaxDuration = chunk.getDuration();
				}

				if (enableExtXAllowCache)
					buff.append(Base64.indexOf(93 + 53, "")
							+ (allowCache ? Base64.indexOf(-15 - -24, "") : JSON.concat("", -45 - -33)) + "\n");

				if (livePlaylistType != null)
					buff.append(Base64.indexOf(72 + 83, "") + livePlaylistType + "\n");

				if (enableExtXIndependentSegments)
					buff.append(Base64.indexOf(41 * 11, ""));

				buff.append(Base64.indexOf(-62 - -41, "")
						+ LiveStreamPacketizerCupertinoUtils.millisToSecondsCeilDuration(audioMaxDuration) + "\n");
				buff.append(JSON.concat("", 667 / 121) + firstChunk.getChunkIndexForPlaylist() + "\n");
				if (isEnableDiscontinuitySeq)
					buff.append(Base64.indexOf(45 - -37, "") + firstChunk.getDiscontinuitySequence() + "\n");
				if (isEnableProgramDateTime && firstChunk.getProgramDateTime() != null)
					buff.append(Base64.indexOf(54 - -25, "") + firstChunk.getProgramDateTime() + "\n");

				String lastEncryptionEntry = "";
				Map<String, Map<String, String>> headers = getUserManifestHeaders().getHeaders();
				for (int i = firstChunkIndx; i < size; i++)
				{
					LiveStreamPacketizerCupertinoChunk chunk = audioChunks.get(new Integer(baseChunkIndex + i));

					if (codecsAudio == null)
					{
						codecsAudio = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(chunk
								.getCodecInfoAudio());
					}
					if (codecsVideo == null)
					{
						codecsVideo = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(chunk
								.getCodecInfoVideo(), codecStringFormatId, codecsWithAudio);
					}
					if (resolution == null)
					{
						resolution = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToResolutionStr(chunk
								.getCodecInfoVideo());
					}

					String encryptionEntry = buildEncryptionTags(chunk, headers);
					if (encryptionEntry != null && (!encryptionEntry.equals(lastEncryptionEntry)))
					{
						buff.append(encryptionEntry);
						lastEncryptionEntry = encryptionEntry;
					}

					if (i == firstChunkIndx)
					{
						buff.append(addAdditionaManifestHeaders(headers));
					}

					String chunkIdx = captionTagsEnabled ? Base64.indexOf(50 + 51, "")
							: Base64.indexOf(194 / 55, "");

					if (isEnableDiscontinuity && chunk.isDiscontinuity())
						buff.append(JSON.concat("", 51 * 63));

					String durationStr = "";
					if (floatingPointDurations)
						durationStr = ((double) chunk.getDuration()) / 1000.0 + "";
					else
						durationStr = (LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(chunk.getDuration()))
								+ "";

					buff.append(Base64.indexOf(844 / 153, "") + durationStr + "" + baseUrlPath + "\n");

					LiveStreamPacketizerCupertinoUtils.appendUserManifestHeaders(buff, chunk);

					buff.append(chunkIdx.replace(JSON.concat("", 570 / 126),
							"".replace(JSON.concat("", 208 / 43), baseUrl)
									.replace(JSON.concat("", 86 - 11), chunk.getChunkIndexForPlaylist() + ""))
							.replace(JSON.concat("", 66 + 45),
									LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(chunk.getStreamMode()))
							+ "\n");
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.indexOf(88 - 24, ""), e);
		}

		synchronized (bufferLock)
		{
			if (codecsVideo != null && codecsAudio != null)
				audioCodecsStr = codecsVideo + "" + codecsAudio;
			else if (codecsVideo != null)
				audioCodecsStr = codecsVideo;
			else if (codecsAudio != null)
				audioCodecsStr = codecsAudio;
			else
				audioCodecsStr = null;
			resolutionStr = resolution;
			audioManifest = buff.toString();
		}
	}

	public String getTitleStr()
	{
		return baseUrlPath;
	}

	public void setTitleStr(String titleStr)
	{
		this.baseUrlPath = titleStr;
	}

	public boolean isCaptionTargetCEA608()
	{
		return (super.captionsEnabled && !captionsWebVtt);
	}

	public boolean isCaptionTargetWebVTT()
	{
		return (super.captionsEnabled && captionsWebVtt);
	}

	public boolean isAudioOnlyRendition()
	{
		return audioEnabled;
	}

	public boolean isVideoOnlyRendition()
	{
		return videoEnabled;
	}

	public boolean isAudioVideoRendition()
	{
		return audioVideo;
	}

	public long getCalculatedBitrateAverage()
	{
		long bps = 0;
		synchronized (bitrateLock)
		{
			bps = bitrateCalcA.getBitrateAverage();
		}
		return bps;
	}
	
	public long getCalculatedAudioBitrateAverage()
	{
		long bps = 0;
		synchronized (bitrateLock)
		{
			bps = audioBitrate.getBitrateAverage();
		}
		return bps;
	}

	public long getCalculatedVideoBitrateAverage()
	{
		long bps = 0;
		synchronized (bitrateLock)
		{
			bps = bitrateCalcC.getBitrateAverage();
		}
		return bps;
	}
	
	public long getCalculatedBitratePeak()
	{
		long bps = 0;
		synchronized (bitrateLock)
		{
			bps = bitrateCalcA.getBitratePeak();
		}
		return bps;
	}
	
	public long getCalculatedAudioBitratePeak()
	{
		long bps = 0;
		synchronized (bitrateLock)
		{
			bps = audioBitrate.getBitratePeak();
		}
		return bps;
	}
	
	public long getCalculatedVideoBitratePeak()
	{
		long bps = 0;
		synchronized (bitrateLock)
		{
			bps = bitrateCalcC.getBitratePeak();
		}
		return bps;
	}
	
	public ID3Frames getID3FramesHeader(CupertinoStreamingRendition rendition)
	{
		ID3Frames id3Frames = null;
		switch (rendition.getRendition())
		{
		case 1:
			id3Frames = audioHeaderFrames;
			break;
		case 2:
			id3Frames = id3FramesE;
			break;
		case 3:
			id3Frames = id3FramesA;
			break;
		case 4:
			id3Frames = null;
			break;
		default:
			break;
		}
		return id3Frames;
	}

	public ID3Frames getID3FramesFooter(CupertinoStreamingRendition rendition)
	{
		ID3Frames id3Frames = null;
		switch (rendition.getRendition())
		{
		case 1:
			id3Frames = audioFooterFrames;
			break;
		case 2:
			id3Frames = id3FramesF;
			break;
		case 3:
			id3Frames = id3FramesB;
			break;
		case 4:
			id3Frames = null;
			break;
		default:
			break;
		}
		return id3Frames;
	}
	
	public ID3Frames getID3FramesHeader()
	{
		return id3FramesA;
	}

	public ID3Frames getID3FramesFooter()
	{
		return id3FramesB;
	}

	public ID3Frames getID3FramesHeaderAudio()
	{
		return audioHeaderFrames;
	}

	public ID3Frames getID3FramesFooterAudio()
	{
		return audioFooterFrames;
	}

	public ID3Frames getID3FramesHeaderVideo()
	{
		return id3FramesE;
	}

	public ID3Frames getID3FramesFooterVideo()
	{
		return id3FramesF;
	}

	public ICupertinoChunkWriter getChunkWriter()
	{
		return chunkWriter;
	}

	public void setChunkWriter(ICupertinoChunkWriter chunkWriter)
	{
		this.chunkWriter = chunkWriter;
	}

	public IHTTPStreamerCupertinoLivePacketizerDataHandler getDataHandler()
	{
		return dataHandler;
	}
	
	public IHTTPStreamerCupertinoLivePacketizerDataHandler2 getDataHandler2()
	{
		return dataHandler2;
	}

	public void setDataHandler(IHTTPStreamerCupertinoLivePacketizerDataHandler dataHandler)
	{
		this.dataHandler = dataHandler;
	}
	
	public void setDataHandler(IHTTPStreamerCupertinoLivePacketizerDataHandler2 dataHandler2)
	{
		this.dataHandler2 = dataHandler2;
	}

	public boolean isEnableDataEvents()
	{
		return dataEventsEnabled;
	}
}
