/*
 * Holds one channel's level reading: a timecode with average and peak values, all longs that start
 * at zero.
 */
package com.lanteza.wms.transcoder.capture;

public class TranscoderCaptureDeviceAudioLevelDataAllChannel
{
	private static final Class<TranscoderCaptureDeviceAudioLevelDataAllChannel> CLASS = TranscoderCaptureDeviceAudioLevelDataAllChannel.class;
	private static final String CLASSNAME = "TranscoderCaptureDeviceAudioLevelDataAllChannel";
	
	public long timecode = 0;
	public long average = 0;
	public long peak = 0;

}
