/*
 * Holds the state of one live-stream segment: a list of data blocks with a running byte size,
 * start time and duration, sample counters, encryption settings, codec info and discontinuity
 * flags. The packetizer appends blocks through addBlock or insertBlock and feeds each sample time
 * through newAudioTimecode or newVideoTimecode. Those calls add up the gaps between consecutive
 * samples, and a gap outside the allowed range is replaced by a per-frame duration. The
 * setCodecInfo methods derive that frame duration, so they should run before the timecodes arrive
 * for it to take effect. getCalcDuration then turns the sums into a segment length, preferring
 * video over audio, and isDiscontinuity combines a forced override with the duration and codec
 * flags.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingRendition;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

public class LiveStreamPacketizerCupertinoChunk
{
	/**
	 * A gap between consecutive audio timecodes must lie between these two bounds in milliseconds,
	 * or it is replaced by audioFrameDuration. Audio tolerates backward steps of up to 500, while
	 * the video minimum of 0 rejects any backward step.
	 */
	public static final int AUDIO_PACKET_MIN_DURATION = -500;
	public static final int AUDIO_PACKET_MAX_DURATION = 2000;
	/**
	 * Used as the frame duration until setCodecInfoAudio derives one from the sample rate.
	 */
	public static final int AUDIO_PACKET_DEFAULT_DURATION = 21;
	
	public static final int VIDEO_PACKET_MIN_DURATION = 0;
	public static final int VIDEO_PACKET_MAX_DURATION = 2000;
	/**
	 * Used as the frame duration until setCodecInfoVideo derives one from the frame rate.
	 */
	public static final int VIDEO_PACKET_DEFAULT_DURATION = 33;
	
	private int chunkIndex = 0;
	/**
	 * A value of -1 means unset, and getChunkIndexForPlaylist then falls back to chunkIndex.
	 */
	private long chunkIndexByTime = -1;
	private List<LiveStreamingCupertinoBlock> blocks = new ArrayList<LiveStreamingCupertinoBlock>();
	/**
	 * size is the sum of the lengths passed to addBlock and insertBlock, or whatever setSize
	 * stores. dataSize is kept separately, only through setDataSize and incDataSize.
	 */
	private int size = 0;
	private int dataSize = 0;
	private long startTimecode = -1;
	private long duration = 0;
	private boolean cacheable = false;
	private String encUrl = "";			
	private byte[] encRepeaterBytes = null;
	
	private boolean writePAT = true;
	private int audioCount = 0;
	private int videoCount = 0;
	private int videoKeyCount = 0;
	
	private int streamMode = 1;	
	private MediaCodecInfoVideo codecInfoVideo = null;
	private MediaCodecInfoAudio codecInfoAudio = null;
	private boolean newCodecInfo = false;
	private boolean durationDiscontinuity = false;
	/**
	 * This is a three-way override: 0 means none, 1 forces a discontinuity, and -1 forces none. No
	 * method resets it to 0.
	 */
	private int forcedDiscontinuity = 0;
	
	private int encMethod = 0;
	private byte[] encIVBytes = null;
	private String encKeyFormat = null;
	private String encKeyFormatVersion = null;
	private String encPlayReadyHeader = null;	
	
	/**
	 * These stay at -1 until the first sample; the newXTimecode methods test for a negative value
	 * to detect the first call.
	 */
	private long firstAudioTimecode = -1;
	private long firstVideoTimecode = -1;
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	
	private boolean fillSuccessful = true;
	
	private CupertinoStreamingRendition rendition = null;
	private CupertinoUserManifestHeaders userManifestHeaders = new CupertinoUserManifestHeaders();
	
	private long discontinuitySequence = 0;
	
	/**
	 * Sum of the gaps between consecutive audio timecodes, after the range fallback.
	 */
	private long calcAudioAccum = 0;
	private long audioFrameDuration = AUDIO_PACKET_DEFAULT_DURATION;

	private long calcVideoAccum = 0;
	private long videoFrameDuration = VIDEO_PACKET_DEFAULT_DURATION;
	
	private String programDateTime = null;
	
	public LiveStreamPacketizerCupertinoChunk(int chunkIndex, int bitrate)
	{
		this.chunkIndex = chunkIndex;
		rendition = new CupertinoStreamingRendition(bitrate);
	}
		
	public int getChunkIndex()
	{
		return chunkIndex;
	}
	
	/**
	 * Returns the new block's position, which is the list size before the add.
	 */
	public int addBlock(byte[] data, int offset, int length)
	{
		int retVal = blocks.size();
		blocks.add(new LiveStreamingCupertinoBlock(data, offset, length));
		size += length;
		return retVal;
	}
	
	/**
	 * An index that is negative or at or past the end appends the block and returns where it
	 * landed. For example, with 3 blocks, index 5 appends at 3 and returns 3, while index 1
	 * inserts there and shifts the later blocks up.
	 */
	public int insertBlock(int index, byte[] data, int offset, int length)
	{
		int retVal = index;
		if (retVal >= blocks.size())
		{
			retVal = -1;
		}
		if (retVal < 0)
		{
			retVal = blocks.size();
			blocks.add(new LiveStreamingCupertinoBlock(data, offset, length));
		}
		else
		{
			blocks.add(retVal, new LiveStreamingCupertinoBlock(data, offset, length));
		}
		size += length;
		return retVal;
	}
	
	public int getSize()
	{
		return size;
	}
	
	public void setSize(int size)
	{
		this.size = size;
	}
	
	public long getStartTimecode()
	{
		return startTimecode;
	}
	
	public void setStartTimecode(long startTimecode)
	{
		this.startTimecode = startTimecode;
	}
	
	public long getDuration()
	{
		return duration;
	}
	
	public void setDuration(long duration)
	{
		this.duration = duration;
	}
	
	/**
	 * Returns the live list, so a caller's changes to it affect this chunk but do not update size.
	 */
	public List<LiveStreamingCupertinoBlock> getBlockList()
	{
		return blocks;
	}

	public void setBlockList(List<LiveStreamingCupertinoBlock> blocks)
	{
		this.blocks = blocks;
	}
	
	public boolean isCacheable()
	{
		return cacheable;
	}

	public void setCacheable(boolean cacheable)
	{
		this.cacheable = cacheable;
	}

	public int getBlockCount()
	{
		return blocks.size();
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}
	
	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}
	
	public int getDataSize()
	{
		return dataSize;
	}

	public void setDataSize(int dataSize)
	{
		this.dataSize = dataSize;
	}
	
	public void incDataSize(int datainc)
	{
		this.dataSize += datainc;
	}
	
	public boolean isWritePAT()
	{
		return writePAT;
	}

	public void setWritePAT(boolean writePAT)
	{
		this.writePAT = writePAT;
	}
	
	public void incAudioCount()
	{
		audioCount++;
	}
	
	public void incVideoCount()
	{
		videoCount++;
	}

	public void incVideoKeyCount()
	{
		videoKeyCount++;
	}
	
	public int getAudioCount()
	{
		return audioCount;
	}

	public void setAudioCount(int audioCount)
	{
		this.audioCount = audioCount;
	}
	
	public int getVideoCount()
	{
		return videoCount;
	}

	public void setVideoCount(int videoCount)
	{
		this.videoCount = videoCount;
	}
	
	public int getVideoKeyCount()
	{
		return videoKeyCount;
	}

	public void setVideoKeyCount(int videoKeyCount)
	{
		this.videoKeyCount = videoKeyCount;
	}
	
	public int getStreamMode()
	{
		return streamMode;
	}

	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}
	
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		this.codecInfoVideo = codecInfoVideo;
		
		if (codecInfoVideo != null)
		{
			// For example, 29.97 fps gives 1000/29.97 = 33.37, which is cut to 33 ms. A rate of 0
			// or less keeps the previous value.
			double framerate = codecInfoVideo.getFrameRate();
			if (framerate >0)
				videoFrameDuration = (int)(1000.0 / framerate);
		}
	}
	
	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		this.codecInfoAudio = codecInfoAudio;

		// codec ids 10 (AAC) and 2 (MP3)
		if (codecInfoAudio != null && (codecInfoAudio.getCodecId() == 10 || codecInfoAudio.getCodecId() == 2))
		{
			// Integer division: AAC with 1024 samples per frame at 44100 Hz gives 1024000/44100 =
			// 23 ms. A zero or negative rate or frame size keeps the previous value.
			int sfreq = codecInfoAudio.getAudioSampleFrequency();
			int spf = codecInfoAudio.getAudioSamplesPerFrame();

			if (sfreq > 0 && spf > 0)
				audioFrameDuration = ((1000 * spf)/sfreq);
		}
	}

	public boolean isNewCodecInfo()
	{
		return newCodecInfo;
	}
	
	public void setNewCodecInfo(boolean newCodecInfo)
	{
		this.newCodecInfo = newCodecInfo;
	}
	
	public int getEncMethod()
	{
		return encMethod;
	}
	
	public void setEncMethod(int encMethod)
	{
		this.encMethod = encMethod;
	}

	public byte[] getEncIVBytes()
	{
		return encIVBytes;
	}
	
	public void setEncIVBytes(byte[] encIVBytes)
	{
		this.encIVBytes = encIVBytes;
	}

	public String getEncKeyFormat()
	{
		return encKeyFormat;
	}
	
	public void setEncKeyFormat(String encKeyFormat)
	{
		this.encKeyFormat = encKeyFormat;
	}

	public String getEncKeyFormatVersion()
	{
		return encKeyFormatVersion;
	}
	
	public void setEncKeyFormatVersion(String encKeyFormatVersion)
	{
		this.encKeyFormatVersion = encKeyFormatVersion;
	}
	
	public String getEncPlayReadyHeader()
	{
		return encPlayReadyHeader;
	}
	
	public void setEncPlayReadyHeader(String encPlayReadyHeader)
	{
		this.encPlayReadyHeader = encPlayReadyHeader;
	}

	public long getFirstAudioTimecode()
	{
		return firstAudioTimecode;
	}
	
	public void setFirstAudioTimecode(long firstAudioTimecode)
	{
		this.firstAudioTimecode = firstAudioTimecode;
	}

	public long getFirstVideoTimecode()
	{
		return firstVideoTimecode;
	}

	public void setFirstVideoTimecode(long firstVideoTimecode)
	{
		this.firstVideoTimecode = firstVideoTimecode;
	}

	/**
	 * The first call only records the timecode; each later call adds the gap from the previous
	 * one. For example, 0, 23, 46 gives an accumulated 46, while a jump of 5000 adds
	 * audioFrameDuration instead.
	 */
	public void newAudioTimecode(long timecode)
	{
		if (firstAudioTimecode < 0)
			firstAudioTimecode = timecode;
		
		if (lastAudioTimecode >= 0)
		{
			long c = timecode - lastAudioTimecode;
			if (c > AUDIO_PACKET_MAX_DURATION || c < AUDIO_PACKET_MIN_DURATION)
				c = audioFrameDuration;
			
			calcAudioAccum += c;
		}
		
		lastAudioTimecode = timecode;		
	}		
	
	/**
	 * Works the same way as the audio version, but any backward step also falls back to
	 * videoFrameDuration.
	 */
	public void newVideoTimecode(long timecode)
	{
		if (firstVideoTimecode < 0)
			firstVideoTimecode = timecode;
		
		if (lastVideoTimecode >= 0)
		{
			long c = timecode - lastVideoTimecode;
			if (c > VIDEO_PACKET_MAX_DURATION || c < VIDEO_PACKET_MIN_DURATION)
				c = videoFrameDuration;
			
			calcVideoAccum += c;
		}
		
		lastVideoTimecode = timecode;		
	}
	public void setChunkIndex(int chunkIndex)
	{
		this.chunkIndex = chunkIndex;
	}
	public long getChunkIndexByTime()
	{
		return chunkIndexByTime;
	}
	public void setChunkIndexByTime(long chunkIndexByTime)
	{
		this.chunkIndexByTime = chunkIndexByTime;
	}
	
	public long getChunkIndexForPlaylist()
	{
		// Prefers the time-based index once one has been set to 0 or more.
		return chunkIndexByTime >= 0 ? chunkIndexByTime : chunkIndex;
	}

	public boolean isFillSuccessful()
	{
		return fillSuccessful;
	}

	public void setFillSuccessful(boolean fillSuccessful)
	{
		this.fillSuccessful = fillSuccessful;
	}

	public CupertinoStreamingRendition getRendition()
	{
		return rendition;
	}

	public CupertinoUserManifestHeaders getUserManifestHeaders()
	{
		return userManifestHeaders;
	}

	public boolean isDurationDiscontinuity()
	{
		return durationDiscontinuity;
	}

	public void setDurationDiscontinuity(boolean durationDiscontinuity)
	{
		this.durationDiscontinuity = durationDiscontinuity;
	}

	public long getDiscontinuitySequence()
	{
		return discontinuitySequence;
	}

	public void setDiscontinuitySequence(long discontinuitySequence)
	{
		this.discontinuitySequence = discontinuitySequence;
	}
	
	public void forceDiscontinuity(boolean discontinuity)
	{
		if (discontinuity)
			forcedDiscontinuity = 1;
		else
			forcedDiscontinuity = -1;
	}

	public boolean isDiscontinuity()
	{
		// A forced value wins over the computed flags. For example, forcedDiscontinuity -1 with
		// newCodecInfo true yields false.
		boolean retVal = forcedDiscontinuity != 0 ? forcedDiscontinuity > 0 : durationDiscontinuity || newCodecInfo;
		return retVal;
		
	}
	
	/**
	 * The accumulated gaps span the first sample to the last, so one frame duration is added for
	 * the last sample's own length. For example, 0, 23, 46 with 23 ms frames gives 46 + 23 = 69.
	 * Zero or fewer accumulated milliseconds, as with one sample or none, gives 0.
	 */
	public long getCalcDurationAudio()
	{
		long calcDuration = 0;
		if(calcAudioAccum > 0)
			calcDuration = calcAudioAccum+audioFrameDuration;
		
		return calcDuration;
	}
	
	public long getCalcDurationVideo()
	{
		long calcDuration = 0;
		if(calcVideoAccum > 0)
			calcDuration = calcVideoAccum+videoFrameDuration;

		return calcDuration;
	}
	
	/**
	 * Video wins when it has a positive duration; otherwise audio is used, and 0 means neither
	 * produced one.
	 */
	public long getCalcDuration()
	{
		long calcDurationVideo = getCalcDurationVideo();
		long calcDurationAudio = getCalcDurationAudio();
		
		long calcDuration = 0;
		
		if (calcDurationVideo > 0)
			calcDuration = calcDurationVideo;
		else if (calcDurationAudio > 0 )
			calcDuration = calcDurationAudio;
		
		return calcDuration;

	}

	public String getProgramDateTime()
	{
		return programDateTime;
	}

	public void setProgramDateTime(String programDateTime)
	{
		this.programDateTime = programDateTime;
	}
}
