/*
 * Records one write round: whether the end was hit, the audio, video and data packet counts, the
 * first and last timecodes and the total size. reset puts every field back to its start value.
 */
package com.lanteza.wms.stream.file;

/**
 * What a media reader wrote in one write round.
 */
public class PlaylistReaderWriteResults
{
	private boolean hitEnd = false;
	private int audioPackets = 0;
	private int videoPackets = 0;
	private int dataPackets = 0;
	/**
	 * -1 until the first setLastTC after a reset.
	 */
	private long firstTC = -1;
	private long lastTC = -1;
	private int totalSize = 0;

	public void reset()
	{
		hitEnd = false;
		audioPackets = 0;
		videoPackets = 0;
		dataPackets = 0;
		firstTC = -1;
		lastTC = -1;
		totalSize = 0;
	}

	public boolean isHitEnd()
	{
		return hitEnd;
	}

	public void setHitEnd(boolean hitEnd)
	{
		this.hitEnd = hitEnd;
	}

	public int getAudioPackets()
	{
		return audioPackets;
	}

	public void incAudioPackets()
	{
		audioPackets++;
	}

	public int getVideoPackets()
	{
		return videoPackets;
	}

	public void incVideoPackets()
	{
		videoPackets++;
	}

	public void incDataPackets()
	{
		dataPackets++;
	}

	public long getFirstTC()
	{
		return firstTC;
	}

	public long getLastTC()
	{
		return lastTC;
	}

	public void setLastTC(long lastTC)
	{
		// The first timecode comes from the first setLastTC call. For example, calls with 500, 540
		// and 580 leave firstTC at 500 and lastTC at 580. If the first value is negative, firstTC
		// stays below zero and the next call overwrites it.
		if (firstTC < 0)
			firstTC = lastTC;
		this.lastTC = lastTC;
	}

	public void setTotalSize(int totalSize)
	{
		this.totalSize = totalSize;
	}
}
