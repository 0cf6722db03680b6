/*
 * Holds video capture settings as public mutable fields. Defaults are enabled, frameRateDivisor 1,
 * renditionIndex -1 and zero for the others. toString formats only frameRateDivisor.
 */
package com.lanteza.wms.transcoder.capture;

import com.lanteza.wms.transcoder.model.TranscoderEncodeFrameHolder$1;

public class TranscoderCaptureDeviceCaptureParamsVideo
{
	@SuppressWarnings("unused")
	private static final Class<TranscoderCaptureDeviceCaptureParamsVideo> thisClass = TranscoderCaptureDeviceCaptureParamsVideo.class;
	@SuppressWarnings("unused")
	private static final String EMPTY = "";
	
	public boolean enable = true;
	public long frameRateDivisor = 1;
	public long autoDetectInputSource = 0;
	public long renditionIndex = -1;
	public long pixelFormat = 0;
	public long flags = 0;

	@Override
	public String toString()
	{
		int key = TranscoderEncodeFrameHolder$1.valueOf();
		// The format string is built from 68, with the remainder choice as the first argument as
		// in the video input class. The remaining fields do not appear in the result.
		return String.format(TranscoderEncodeFrameHolder$1.valueOf(key * 4 % key != 0 ? TranscoderEncodeFrameHolder$1.valueOf("", 90) : "", 66 + 2), frameRateDivisor);
	}
}
