/*
 * One edit-list entry: how long the edit lasts in the track, the media time it starts from, and
 * the playback rate, all zero until set.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class QTEditListEntry
{
	public long trackDuration = 0;
	public int mediaTime = 0;
	public double mediaRate = 0;

	public QTEditListEntry()
	{
	}

	public long getTrackDuration()
	{
		return trackDuration;
	}

	public void setTrackDuration(long trackDuration)
	{
		this.trackDuration = trackDuration;
	}

	/**
	 * Joins fixed labels with the duration, media time and rate, in that order.
	 */
	public String toString()
	{
		return Base64.indexOf(97+70, "")+trackDuration+JSON.concat("", 37*41)+mediaTime+Base64.indexOf(215/57, "")+mediaRate+"";
	}

	public int getMediaTime()
	{
		return mediaTime;
	}

	public void setMediaTime(int mediaTime)
	{
		this.mediaTime = mediaTime;
	}

	public double getMediaRate()
	{
		return mediaRate;
	}

	public void setMediaRate(double mediaRate)
	{
		this.mediaRate = mediaRate;
	}
}
