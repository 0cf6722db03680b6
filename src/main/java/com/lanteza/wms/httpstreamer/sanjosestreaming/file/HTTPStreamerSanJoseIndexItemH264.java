package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.util.JSON;

public class HTTPStreamerSanJoseIndexItemH264 extends HTTPStreamerSanJoseIndexItemBase
{
	/**
	 * First and last video sample numbers covered by this segment, set by whoever builds the
	 * index.
	 */
	private long startVideoSample = 0;
	private long lastVideoSample = 0;
	
	public long getStartVideoSample()
	{
		return startVideoSample;
	}

	public void setStartVideoSample(long startVideoSample)
	{
		this.startVideoSample  = startVideoSample;
	}

	public long getLastVideoSample()
	{
		return lastVideoSample;
	}
	
	public void setLastVideoSample(long lastVideoSample)
	{
		this.lastVideoSample  = lastVideoSample;
	}
	
	
	@Override
	public String toString()
	{
		// Includes the index, both timecodes and the sample range, which are handy for tracing
		// segment boundaries.
		return String.format(JSON.concat("", 26 - -62),getIndex(),getStartTimecode(),getStopTimecode(),startVideoSample,lastVideoSample);
	}	
}
