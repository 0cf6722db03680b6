/*
 * Stand-in for org.farng.mp3.AbstractMP3FragmentBody of the jid3lib ID3 tag library (not served
 * by Maven Central): the body of one ID3v2 frame, decoded by frame kind. Text, URL, comment and
 * lyrics frames give their text as brief description; attached picture frames give the jid3lib
 * objects TextEncoding, MIMEType, PictureType, Description and PictureData.
 */
package org.farng.mp3;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class AbstractMP3FragmentBody
{
	private String briefDescription = null;
	private Map<String, Object> objects = new HashMap<String, Object>();

	/**
	 * identifier is the frame id (3 characters in ID3v2.2, 4 later), body the frame data.
	 */
	public AbstractMP3FragmentBody(String identifier, byte[] body)
	{
		if (body.length == 0)
			return;

		int encoding = body[0] & 0xFF;
		if (identifier.equals("APIC") || identifier.equals("PIC"))
			decodePicture(identifier.length() == 3, encoding, body);
		else if (identifier.equals("COMM") || identifier.equals("COM") || identifier.equals("USLT") || identifier.equals("ULT"))
		{
			// encoding, language (3), content descriptor, text
			int pos = Math.min(4, body.length);
			int end = findTerminator(body, pos, encoding);
			briefDescription = decodeText(body, nextPos(end, encoding, body.length), body.length, encoding);
		}
		else if (identifier.equals("TXXX") || identifier.equals("TXX") || identifier.equals("WXXX") || identifier.equals("WXX"))
		{
			// encoding, description, value (URL always ISO-8859-1)
			int end = findTerminator(body, 1, encoding);
			int valueStart = nextPos(end, encoding, body.length);
			if (identifier.charAt(0) == 'W')
				briefDescription = decodeText(body, valueStart, body.length, 0);
			else
				briefDescription = decodeText(body, valueStart, body.length, encoding);
		}
		else if (identifier.charAt(0) == 'T')
			briefDescription = decodeText(body, 1, body.length, encoding);
		else if (identifier.charAt(0) == 'W')
			briefDescription = decodeText(body, 0, body.length, 0);
	}

	private final void decodePicture(boolean isV22, int encoding, byte[] body)
	{
		int pos = 1;
		String mimeType;
		if (isV22)
		{
			// image format, 3 characters
			mimeType = decodeText(body, pos, Math.min(pos + 3, body.length), 0);
			pos += 3;
		}
		else
		{
			int end = findTerminator(body, pos, 0);
			mimeType = decodeText(body, pos, end, 0);
			pos = nextPos(end, 0, body.length);
		}
		if (pos >= body.length)
			return;

		int pictureType = body[pos++] & 0xFF;
		int end = findTerminator(body, pos, encoding);
		String description = decodeText(body, pos, end, encoding);
		pos = nextPos(end, encoding, body.length);

		byte[] pictureData = new byte[body.length - pos];
		System.arraycopy(body, pos, pictureData, 0, pictureData.length);

		objects.put("TextEncoding", Long.valueOf(encoding));
		objects.put("MIMEType", mimeType);
		objects.put("PictureType", Long.valueOf(pictureType));
		objects.put("Description", description);
		objects.put("PictureData", pictureData);
		briefDescription = description;
	}

	// index of the string terminator from pos on (two zero bytes for UTF-16), or the end
	private static int findTerminator(byte[] body, int pos, int encoding)
	{
		boolean wide = encoding == 1 || encoding == 2;
		int i = pos;
		while (i < body.length)
		{
			if (wide)
			{
				if (i + 1 < body.length && body[i] == 0 && body[i + 1] == 0)
					return i;
				i += 2;
			}
			else
			{
				if (body[i] == 0)
					return i;
				i++;
			}
		}
		return body.length;
	}

	private static int nextPos(int terminator, int encoding, int length)
	{
		return Math.min(terminator + ((encoding == 1 || encoding == 2) ? 2 : 1), length);
	}

	private static String decodeText(byte[] body, int start, int end, int encoding)
	{
		if (start >= end)
			return "";

		Charset charset;
		switch (encoding)
		{
			case 1:
				charset = StandardCharsets.UTF_16;
				break;
			case 2:
				charset = StandardCharsets.UTF_16BE;
				break;
			case 3:
				charset = StandardCharsets.UTF_8;
				break;
			default:
				charset = StandardCharsets.ISO_8859_1;
				break;
		}

		String text = new String(body, start, end - start, charset);
		// trailing terminators; ID3v2.4 separates several values with a terminator
		int len = text.length();
		while (len > 0 && text.charAt(len - 1) == 0)
			len--;
		return text.substring(0, len).replace('\0', '/');
	}

	public String getBriefDescription()
	{
		return briefDescription;
	}

	public Object getObject(String identifier)
	{
		return objects.get(identifier);
	}
}
