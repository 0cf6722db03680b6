package com.lanteza.wms.mediareader.h264;

import com.lanteza.wms.stream.IMediaReaderStreamPosition;

/**
 * Stream position of the MP4 reader: the audio, video and data sample to continue from, -1 for a
 * track that is not positioned.
 */
public class H264StreamPosition implements IMediaReaderStreamPosition
{
	private long audioSample = -1;
	private long videoSample = -1;
	private long dataSample = -1;

	public H264StreamPosition()
	{
	}

	public H264StreamPosition(long audioSample, long videoSample, long dataSample)
	{
		this.audioSample = audioSample;
		this.videoSample = videoSample;
		this.dataSample = dataSample;
	}

	/**
	 * Valid once at least one track has a sample to continue from.
	 */
	public boolean isValid()
	{
		return audioSample >= 0 || videoSample >= 0 || dataSample >= 0;
	}

	public long getAudioSample()
	{
		return audioSample;
	}

	public long getVideoSample()
	{
		return videoSample;
	}

	public long getDataSample()
	{
		return dataSample;
	}
}
