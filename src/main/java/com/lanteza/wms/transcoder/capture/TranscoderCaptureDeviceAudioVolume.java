/*
 * Holds a single volume setting that starts at DEFAULT_VOLUME (100). toString formats it through a
 * helper-supplied pattern.
 */
package com.lanteza.wms.transcoder.capture;

import com.lanteza.wms.transcoder.model.LiveStreamTranscoderActionNotifyBase$1;
import com.lanteza.wms.transcoder.model.TranscoderEncodeFrameHolder$1;

public class TranscoderCaptureDeviceAudioVolume
{
	private static final Class<TranscoderCaptureDeviceAudioVolume> CLASS = TranscoderCaptureDeviceAudioVolume.class;
	private static final String CLASSNAME = "TranscoderCaptureDeviceAudioVolume";

	public static final long DEFAULT_VOLUME = 100;
	public long volume = DEFAULT_VOLUME;
	
	/**
	 * Returns null when the helper throws the declared exception.
	 */
	public String toString()
	{
		try {
			int key = LiveStreamTranscoderActionNotifyBase$1.concat();
			return String.format(LiveStreamTranscoderActionNotifyBase$1.concat(43 + 9, key * 5 % key == 0 ? "" : TranscoderEncodeFrameHolder$1.valueOf("", 11)), volume);
		} catch (TranscoderCaptureDeviceAudioVolume$ParseException e) {
			return null;
		}
	}
}
