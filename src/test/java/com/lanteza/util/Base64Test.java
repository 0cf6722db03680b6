package com.lanteza.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class Base64Test
{
	private static byte[] bytes(int count)
	{
		byte[] data = new byte[count];
		for (int i = 0; i < count; i++)
			data[i] = (byte)(i * 7 + 3);
		return data;
	}

	@Test
	public void option8WritesOneLineAndDecodesBack()
	{
		byte[] data = bytes(100);
		String encoded = Base64.encodeBytes(data, 8);
		assertFalse(encoded.contains("\n"));
		assertEquals(136, encoded.length());
		assertArrayEquals(data, Base64.decode(encoded, 8));
	}

	@Test
	public void defaultBreaksLinesAt76AndDecodeSkipsThem()
	{
		byte[] data = bytes(100);
		String encoded = Base64.encodeBytes(data);
		assertEquals(76, encoded.indexOf('\n'));
		assertArrayEquals(data, Base64.decode(encoded));
		assertEquals("TWFu", Base64.encodeBytes("Man".getBytes(StandardCharsets.US_ASCII)));
	}

	@Test
	public void encodeAndReplacePlusesAndDashesIsUrlSafe()
	{
		String text = "\u00ff\u00fe\u00fd subtitle?>";
		String encoded = Base64.encodeAndReplacePlusesAndDashes(text);
		assertFalse(encoded.contains("+"));
		assertFalse(encoded.contains("/"));
		assertTrue(encoded.contains("-") || encoded.contains("_"));
		assertEquals(text, new String(Base64.decode(encoded), StandardCharsets.UTF_8));
	}

	@Test
	public void decodeReturnsNullForNonBase64()
	{
		assertNull(Base64.decode("not base64!"));
		assertNull(Base64.decode(null));
	}
}
