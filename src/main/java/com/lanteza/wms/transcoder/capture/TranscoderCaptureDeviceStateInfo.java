/*
 * Holds a capture device's state and status codes as two longs, both starting at 0, and renders
 * them together in one formatted string.
 */
package com.lanteza.wms.transcoder.capture;

import com.lanteza.wms.transcoder.model.LiveStreamTranscoderActionNotifyBase$1;
import com.lanteza.wms.transcoder.model.TranscoderEncodeFrameHolder$1;

public class TranscoderCaptureDeviceStateInfo
{
	private static final Class<TranscoderCaptureDeviceStateInfo> clazz = TranscoderCaptureDeviceStateInfo.class;
	private static final String name = "TranscoderCaptureDeviceStateInfo";
	public long state = 0;
	public long status = 0;

	public TranscoderCaptureDeviceStateInfo()
	{

	}

	
	/**
	 * Decodes a format pattern and fills it with state first and then status, each boxed as a
	 * Long, so swapping the arguments swaps their places in the output.
	 */
	@Override
	public String toString()
	{
		// the format pattern is decoded at runtime
		int key = TranscoderEncodeFrameHolder$1.valueOf();
		return String.format(TranscoderEncodeFrameHolder$1.valueOf(key * 3 % key == 0 ? "" : LiveStreamTranscoderActionNotifyBase$1.concat(118, "gekmom"), 83 + 41), Long.valueOf(state), Long.valueOf(status));
	}
}
