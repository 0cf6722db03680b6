package com.lanteza.util;

import java.nio.charset.StandardCharsets;

/**
 * Base64 (RFC 4648) as the code uses it. Options are bit flags: 8 = no line breaks (without it the
 * output is broken into lines of 76 characters with '\n'), 16 = URL-safe alphabet ('-' and '_'
 * for '+' and '/'). Decoding skips white space, accepts both alphabets and missing padding, and
 * returns null for text that is not Base64.
 */
public class Base64
{
	private static final int DONT_BREAK_LINES = 8;
	private static final int URL_SAFE = 16;
	private static final int MAX_LINE_LENGTH = 76;

	/**
	 * Text helper through which the code's string literals reach it. It hands back the text it is
	 * given; the number only tells the call sites apart.
	 */
	public static String indexOf(int index, String text)
	{
		return text;
	}

	public static String encodeBytes(byte[] source)
	{
		return encodeBytes(source, 0, source.length, 0);
	}

	public static String encodeBytes(byte[] source, int options)
	{
		return encodeBytes(source, 0, source.length, options);
	}

	public static String encodeBytes(byte[] source, int off, int len, int options)
	{
		java.util.Base64.Encoder encoder = (options & URL_SAFE) != 0 ? java.util.Base64.getUrlEncoder() : java.util.Base64.getEncoder();
		byte[] part = source;
		// Copies only for a sub-range; a whole array is encoded as it is.
		if (off != 0 || len != source.length)
		{
			part = new byte[len];
			System.arraycopy(source, off, part, 0, len);
		}
		String encoded = encoder.encodeToString(part);

		// Output of 76 characters or fewer stays on one line even without the flag. Longer output
		// gets '\n' between 76-character lines and none at the end: 200 characters come out as 76,
		// 76 and 48.
		if ((options & DONT_BREAK_LINES) != 0 || encoded.length() <= MAX_LINE_LENGTH)
			return encoded;

		StringBuilder sb = new StringBuilder(encoded.length() + (encoded.length() / MAX_LINE_LENGTH) + 1);
		for (int i = 0; i < encoded.length(); i += MAX_LINE_LENGTH)
		{
			if (i > 0)
				sb.append('\n');
			sb.append(encoded, i, Math.min(encoded.length(), i + MAX_LINE_LENGTH));
		}
		return sb.toString();
	}

	/**
	 * UTF-8 bytes of the text, Base64 without line breaks, with '+' written as '-' and '/' as '_'
	 * so the result can stand in a URL path or query.
	 */
	public static String encodeAndReplacePlusesAndDashes(String text)
	{
		// The padding '=' is kept.
		return encodeBytes(text.getBytes(StandardCharsets.UTF_8), DONT_BREAK_LINES).replace('+', '-').replace('/', '_');
	}

	public static byte[] decode(String text)
	{
		return decode(text, 0);
	}

	/**
	 * The options do not change decoding (both alphabets are read); returns null when the text is
	 * null or not Base64.
	 */
	public static byte[] decode(String text, int options)
	{
		if (text == null)
			return null;

		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			if (Character.isWhitespace(c))
				continue;
			// '-' and '_' go back to '+' and '/', so the standard decoder also reads URL-safe
			// text. The decoder accepts text without padding.
			if (c == '-')
				c = '+';
			else if (c == '_')
				c = '/';
			sb.append(c);
		}

		try
		{
			return java.util.Base64.getDecoder().decode(sb.toString());
		}
		catch (IllegalArgumentException e)
		{
			// A bad character or an impossible length gives null rather than an exception.
			return null;
		}
	}
}
