package com.lanteza.wms.webrtc.sdp;

/**
 * Text helper through which the WebRTC code's string literals reach it. It hands back the text
 * it is given; the numbers only tell the call sites apart.
 */
public class WebRTCSDPStrings
{
	// seed the call sites combine with their index; never 0
	public static int startsWith()
	{
		return 1;
	}

	/**
	 * Returns text unchanged for any index; the index is never read.
	 */
	public static String startsWith(String text, int index)
	{
		return text;
	}
}
