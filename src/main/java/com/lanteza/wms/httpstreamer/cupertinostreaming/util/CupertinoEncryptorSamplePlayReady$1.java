package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import java.util.Random;

/**
 * Hidden-string helper of the cupertinostreaming classes: hands back the text it is given.
 */
public class CupertinoEncryptorSamplePlayReady$1
{
	/**
	 * The key is not used.
	 */
	public static String regionMatches(String text, int key)
	{
		return text;
	}

	// a non-zero key for the callers' key * n % key tests
	public static int regionMatches()
	{
		// nextInt(75) + 1 gives 1 to 75, so the key is never zero.
		return new Random().nextInt(75) + 1;
	}
}
