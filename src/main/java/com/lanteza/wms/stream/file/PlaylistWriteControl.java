package com.lanteza.wms.stream.file;

/**
 * What a media reader may write in one write round: the timecode to write up to, the chunk size
 * and the audio/video filters a lagging client gets.
 */
public class PlaylistWriteControl
{
	private int chunkSize = 128;
	private long maxTC = 0;
	// video filter bits by FLV frame type: 1 key frames, 2 inter frames, 4 disposable inter frames
	private int videoFilter = 7;
	private boolean audioFilter = false;
	private boolean skipAudio = false;
	private boolean writeGeneratedKeyFrameSendSeekFrame = false;

	/**
	 * Only the per-round values are cleared; chunkSize and both filters carry over to the next
	 * round.
	 */
	public void reset()
	{
		maxTC = 0;
		skipAudio = false;
		writeGeneratedKeyFrameSendSeekFrame = false;
	}

	/**
	 * Frame type is bits 4-5 of the first byte and picks filter bit type-1. For example, 0x17
	 * gives type 1 and bit 1, and 0x27 gives type 2 and bit 2, so a filter of 1 passes only key
	 * frames.
	 */
	public boolean testVideoFrame(int firstByte)
	{
		return (videoFilter&(1<<((firstByte&0x30)>>4)-1)) != 0;
	}

	public int getChunkSize()
	{
		return chunkSize;
	}

	public void setChunkSize(int chunkSize)
	{
		this.chunkSize = chunkSize;
	}

	public long getMaxTC()
	{
		return maxTC;
	}

	public void setMaxTC(long maxTC)
	{
		this.maxTC = maxTC;
	}

	public int getVideoFilter()
	{
		return videoFilter;
	}

	public void setVideoFilter(int videoFilter)
	{
		this.videoFilter = videoFilter;
	}

	public boolean isAudioFilter()
	{
		return audioFilter;
	}

	public void setAudioFilter(boolean audioFilter)
	{
		this.audioFilter = audioFilter;
	}

	public boolean isSkipAudio()
	{
		return skipAudio;
	}

	public void setSkipAudio(boolean skipAudio)
	{
		this.skipAudio = skipAudio;
	}

	public boolean isWriteGeneratedKeyFrameSendSeekFrame()
	{
		return writeGeneratedKeyFrameSendSeekFrame;
	}

	public void setWriteGeneratedKeyFrameSendSeekFrame(boolean writeGeneratedKeyFrameSendSeekFrame)
	{
		this.writeGeneratedKeyFrameSendSeekFrame = writeGeneratedKeyFrameSendSeekFrame;
	}
}
