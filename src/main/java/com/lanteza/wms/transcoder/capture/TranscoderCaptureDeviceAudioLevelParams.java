/*
 * Holds audio-level sampling settings: how many samples go into each data point and the total
 * number of data points. The constructor replaces the zero field defaults with 24 and 4000.
 */
package com.lanteza.wms.transcoder.capture;

import com.lanteza.wms.transcoder.model.LiveStreamTranscoderActionNotifyBase$1;
import com.lanteza.wms.transcoder.model.TranscoderEncodeFrameHolder$1;

public class TranscoderCaptureDeviceAudioLevelParams
{
	private static final Class<TranscoderCaptureDeviceAudioLevelParams> CLASS = TranscoderCaptureDeviceAudioLevelParams.class;

	private static final String emptyString = "";
	public long samplesPerData = 0;
	public long totalDataPoints = 0;
	public static final int DEFAULT_SAMPLESPERDATA = 24;
	
	public TranscoderCaptureDeviceAudioLevelParams()
	{
		samplesPerData = DEFAULT_SAMPLESPERDATA;
		totalDataPoints = 4000;
	}
	
	/**
	 * Returns null if the helper throws the declared exception; otherwise it formats both fields
	 * in declaration order.
	 */
	public String toString()
	{
		try {
			int key = TranscoderEncodeFrameHolder$1.valueOf();
			return String.format(TranscoderEncodeFrameHolder$1.valueOf(key * 2 % key == 0 ? "" : LiveStreamTranscoderActionNotifyBase$1.concat(7, ""), 11 - -38), samplesPerData, totalDataPoints);
		} catch (TranscoderCaptureDeviceAudioLevelParams$ParseException e) {
			return null;
		}
	}
}
