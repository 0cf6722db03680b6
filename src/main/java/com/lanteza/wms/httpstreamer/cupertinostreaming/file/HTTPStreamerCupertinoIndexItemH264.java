package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;

/**
 * A chunk of an HLS VOD index made by a media reader: besides its timecodes it holds the video
 * sample the chunk starts at and the key frame sample that starts the next chunk (-1 when the chunk
 * runs to the end of the file or has no video, -2 when it runs to the end of the play duration).
 */
public class HTTPStreamerCupertinoIndexItemH264 implements IHTTPStreamerCupertinoIndexItem
{
	private int index = 0;
	private long startTimecode = 0;
	private long stopTimecode = 0;
	private long startVideoSample = 0;
	/**
	 * Besides sample numbers this can hold the -1 or -2 markers, so check for a negative value
	 * before using it as a sample.
	 */
	private long lastVideoSample = 0;
	/**
	 * Null, or a key that is not valid, means the chunk is sent unencrypted.
	 */
	private CupertinoEncInfo encInfo = null;

	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}

	public void setStartTimecode(long startTimecode)
	{
		this.startTimecode = startTimecode;
	}

	public long getStopTimecode()
	{
		return stopTimecode;
	}

	public void setStopTimecode(long stopTimecode)
	{
		this.stopTimecode = stopTimecode;
	}

	public long getStartVideoSample()
	{
		return startVideoSample;
	}

	public void setStartVideoSample(long startVideoSample)
	{
		this.startVideoSample = startVideoSample;
	}

	public long getLastVideoSample()
	{
		return lastVideoSample;
	}

	public void setLastVideoSample(long lastVideoSample)
	{
		this.lastVideoSample = lastVideoSample;
	}

	public CupertinoEncInfo getEncInfo()
	{
		return encInfo;
	}

	public void setEncInfo(CupertinoEncInfo encInfo)
	{
		this.encInfo = encInfo;
	}
}
