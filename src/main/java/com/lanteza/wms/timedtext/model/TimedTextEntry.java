package com.lanteza.wms.timedtext.model;

import com.lanteza.wms.application.WMSProperties;

import java.nio.charset.StandardCharsets;

/**
 * One timed text cue: start and end time in milliseconds, the caption text and, when
 * the cue came from a binary caption stream, the raw sample bytes it was built from.
 */
public class TimedTextEntry
{
	protected long startTime = 0;

	protected long endTime = 0;

	protected String text = null;

	protected String regionRef = null;

	protected String styleRef = null;

	/**
	 * Defaults to one. Only the five-argument constructor sets another count.
	 */
	protected int sampleCount = 1;

	/**
	 * Stored as given, without a copy. It is null for entries built from text alone.
	 */
	protected byte[] data = null;

	protected WMSProperties properties = null;

	public TimedTextEntry(long startTime, long endTime, String text)
	{
		this.startTime = startTime;
		this.endTime = endTime;
		this.text = text;
	}

	public TimedTextEntry(long startTime, long endTime, String text, int sampleCount, byte[] data)
	{
		this(startTime, endTime, text);
		this.sampleCount = sampleCount;
		this.data = data;
	}

	public long getStartTime()
	{
		return startTime;
	}

	public long getEndTime()
	{
		return endTime;
	}

	public String getText()
	{
		return text;
	}

	public void setRegionRef(String regionRef)
	{
		this.regionRef = regionRef;
	}

	public void setStyleRef(String styleRef)
	{
		this.styleRef = styleRef;
	}

	/**
	 * Size in bytes of the sample this entry is carried in: the raw data if there is any, else the
	 * text in UTF-8.
	 */
	public long getSampleSize()
	{
		// Raw data wins even when text is also set. Text is counted in UTF-8 bytes, so "é" counts
		// 2.
		if (data != null)
			return data.length;
		if (text != null)
			return text.getBytes(StandardCharsets.UTF_8).length;
		return 0;
	}

	public synchronized WMSProperties getProperties()
	{
		// Created on first use under the lock, so concurrent callers share one instance.
		if (properties == null)
			properties = new WMSProperties();
		return properties;
	}

	@Override
	public String toString()
	{
		return "[" + startTime + "-" + endTime + "] " + text;
	}
}
