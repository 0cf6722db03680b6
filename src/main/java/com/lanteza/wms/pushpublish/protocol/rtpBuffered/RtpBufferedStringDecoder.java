package com.lanteza.wms.pushpublish.protocol.rtpBuffered;

import java.util.Random;

/**
 * String helper of the push publishers: the string methods hand back the text they are given; the key methods give a
 * non-zero key in the range 1..75.
 */
public class RtpBufferedStringDecoder
{
	public static String indexOf(int index, String text)
	{
		return text;
	}

	public static String decode(int index, String text)
	{
		return text;
	}

	public static int indexOf()
	{
		return randomKey();
	}

	public static int randomKey()
	{
		// nextInt(75) yields 0 to 74, so the key is 1 to 75 and never 0. Each call creates a new
		// Random.
		return 1 + new Random().nextInt(75);
	}
}
