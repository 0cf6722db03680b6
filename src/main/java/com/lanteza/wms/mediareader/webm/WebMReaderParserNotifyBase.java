/*
 * Empty bodies for every event of IWebMReaderParserNotify: the parser can report to any listener,
 * and a subclass overrides only the events it needs.
 */
package com.lanteza.wms.mediareader.webm;

import java.util.Date;

/**
 * Parser listener that ignores every event; listeners extend it and override the events they use.
 */
public class WebMReaderParserNotifyBase implements IWebMReaderParserNotify
{
	/**
	 * Arguments are not read here, so a null docType or other null reference passes without error.
	 */
	public void onHeader(long version, long docTypeVersion, long docTypeReadVersion, long readVersion, long maxIdLength, String docType)
	{
	}

	public void onInfo(byte[] segmentUID, long timecodeScale, String muxingApp, String writingApp, Date dateUTC)
	{
	}

	public void onTracksStart()
	{
	}

	public void onTrack(long trackNumber, long trackType, byte[] trackUID, long defaultDuration, String codecID, String trackName, byte[] codecPrivate)
	{
	}

	public void onTrackVideo(long pixelWidth, long pixelHeight, long displayWidth, long displayHeight, long[] crop, double frameRate, boolean interlaced)
	{
	}

	public void onTrackAudio(double samplingFrequency, double outputSamplingFrequency, long channels, long bitDepth)
	{
	}

	public void onTracksEnd()
	{
	}

	public void onClusterStart()
	{
	}

	public void onClusterTimecode(long timecode)
	{
	}

	/**
	 * No state is kept between events, so a subclass that handles only samples works without
	 * overriding the cluster start and end events.
	 */
	public void onClusterSample(int trackType, long timecode, long filePosition, int size, boolean keyframe, int flags)
	{
	}

	public void onClusterEnd()
	{
	}
}
