package com.lanteza.wms.mediareader.mp3;

import com.lanteza.wms.stream.IMediaReaderStreamPosition;

/**
 * Stream position of the MP3 reader: the file position of a frame and the number of audio
 * samples before it.
 */
public class MP3StreamPosition implements IMediaReaderStreamPosition
{
	/**
	 * -1 marks an unset position; isValid is false until a non-negative file position is given.
	 */
	private long filePos = -1;
	private long sample = 0;

	public MP3StreamPosition()
	{
	}

	public MP3StreamPosition(long filePos, long sample)
	{
		this.filePos = filePos;
		this.sample = sample;
	}

	public boolean isValid()
	{
		// Position 0 counts as valid.
		return filePos >= 0;
	}

	public long getFilePos()
	{
		return filePos;
	}

	public void setFilePos(long filePos)
	{
		this.filePos = filePos;
	}

	public long getSample()
	{
		return sample;
	}

	public void setSample(long sample)
	{
		this.sample = sample;
	}
}
