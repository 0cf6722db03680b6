/*
 * Holds audio capture settings as public mutable fields. Defaults are enabled, 48000 Hz sample
 * rate, two channels and two bytes per sample. toString formats the three numeric values.
 */
package com.lanteza.wms.transcoder.capture;

import com.lanteza.wms.transcoder.model.LiveStreamTranscoderActionNotifyBase$1;

public class TranscoderCaptureDeviceCaptureParamsAudio
{
	@SuppressWarnings("unused")
	private static final Class<TranscoderCaptureDeviceCaptureParamsAudio> thisClass = TranscoderCaptureDeviceCaptureParamsAudio.class;
	@SuppressWarnings("unused")
	private static final String EMPTY = "";
	
	public static final int DEFAULT_SAMPLERATE = 48000;
	public static final int DEFAULT_CHANNELS = 2;
	public static final int DEFAULT_BYTESPERSAMPLE = 2;

	public boolean enable = true;
	public long sampleRate = DEFAULT_SAMPLERATE;
	public long channels = DEFAULT_CHANNELS;
	public long bytesPerSample = DEFAULT_BYTESPERSAMPLE;

	@Override
	public String toString()
	{
		int key = LiveStreamTranscoderActionNotifyBase$1.concat();
		// enable is left out of the text. The values are passed in the order sample rate,
		// channels, bytes per sample.
		return String.format(LiveStreamTranscoderActionNotifyBase$1.concat(58 - -25, key * 3 % key == 0 ? "" : LiveStreamTranscoderActionNotifyBase$1.concat(116, "")),sampleRate,channels,bytesPerSample);
	}
}
