package com.lanteza.wms.serverlistener;

/**
 * Audio track of the WebM file the demo publisher reads: codec id and audio settings.
 */
public class PublisherWebMDemoTrackAudio extends PublisherWebMDemoTrackBase
{
	/**
	 * Starts at -1 until a codec id is assigned; the settings below start at 0.
	 */
	public int codecId = -1;
	public double samplingFrequency = 0;
	public double outputSamplingFrequency = 0;
	public long channels = 0;
	public long bitDepth = 0;
}
