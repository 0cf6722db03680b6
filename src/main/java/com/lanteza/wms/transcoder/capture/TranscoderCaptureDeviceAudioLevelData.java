/*
 * Holds one audio-level sample: its id, arrays of average and peak levels, and a count. The arrays
 * start as null.
 */
package com.lanteza.wms.transcoder.capture;

import com.lanteza.wms.transcoder.model.LiveStreamTranscoderActionNotifyBase$1;
import com.lanteza.wms.transcoder.model.TranscoderEncodeFrameHolder$1;

public class TranscoderCaptureDeviceAudioLevelData
{
	private static final Class<TranscoderCaptureDeviceAudioLevelData> CLASS = TranscoderCaptureDeviceAudioLevelData.class;
	private static final String CLASSNAME = "TranscoderCaptureDeviceAudioLevelData";
	
	public long sampleId = 0;
	public int[] levelAverageData = null;
	public int[] levelPeakData = null;
	public int count = 0;
	
	/**
	 * Prints the array lengths rather than their contents, using -1 for a null array.
	 */
	public String toString()
	{
		int key = LiveStreamTranscoderActionNotifyBase$1.concat();
		return String.format(LiveStreamTranscoderActionNotifyBase$1.concat(42 + 61, key * 4 % key != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 118) : ""), sampleId, (levelAverageData != null ? levelAverageData.length : -1), (levelPeakData != null ? levelPeakData.length : -1), count);
	}

}
