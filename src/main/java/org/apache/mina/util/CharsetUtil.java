package org.apache.mina.util;

import java.nio.charset.Charset;

/**
 * Charset used to encode text into buffers.
 */
public class CharsetUtil
{
	public static Charset getDefaultCharset()
	{
		// This is the JVM's default charset, so the encoded bytes depend on the platform's
		// settings.
		return Charset.defaultCharset();
	}
}
