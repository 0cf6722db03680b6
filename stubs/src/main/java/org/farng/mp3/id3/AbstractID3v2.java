/*
 * Stand-in for org.farng.mp3.id3.AbstractID3v2 of the jid3lib ID3 tag library (not served by
 * Maven Central): an ID3v2.2, 2.3 or 2.4 tag, whose frames the MP3 reader iterates.
 */
package org.farng.mp3.id3;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AbstractID3v2
{
	private List<AbstractID3v2Frame> frames = new ArrayList<AbstractID3v2Frame>();

	/**
	 * Size of the tag data following the 10 byte header, 0 when the header is no ID3v2 header.
	 */
	public static int getTagSize(byte[] header)
	{
		if (header[0] != 'I' || header[1] != 'D' || header[2] != '3')
			return 0;
		int version = header[3] & 0xFF;
		if (version < 2 || version > 4)
			return 0;
		for (int i = 6; i < 10; i++)
		{
			if ((header[i] & 0x80) != 0)
				return 0;
		}
		return syncSafe(header, 6);
	}

	private static int syncSafe(byte[] data, int pos)
	{
		return ((data[pos] & 0x7F) << 21) | ((data[pos + 1] & 0x7F) << 14) | ((data[pos + 2] & 0x7F) << 7) | (data[pos + 3] & 0x7F);
	}

	private static int bigEndian(byte[] data, int pos, int len)
	{
		int value = 0;
		for (int i = 0; i < len; i++)
			value = (value << 8) | (data[pos + i] & 0xFF);
		return value;
	}

	// undoes unsynchronisation: every 0xFF 0x00 becomes 0xFF
	private static byte[] resync(byte[] data, int start, int end)
	{
		byte[] out = new byte[end - start];
		int len = 0;
		for (int i = start; i < end; i++)
		{
			out[len++] = data[i];
			if ((data[i] & 0xFF) == 0xFF && i + 1 < end && data[i + 1] == 0)
				i++;
		}
		byte[] result = new byte[len];
		System.arraycopy(out, 0, result, 0, len);
		return result;
	}

	/**
	 * header is the 10 byte tag header, tagData the getTagSize bytes after it.
	 */
	public AbstractID3v2(byte[] header, byte[] tagData)
	{
		int version = header[3] & 0xFF;
		int flags = header[5] & 0xFF;

		byte[] data = tagData;
		if (version < 4 && (flags & 0x80) != 0)
			data = resync(tagData, 0, tagData.length);

		int pos = 0;
		if (version >= 3 && (flags & 0x40) != 0 && data.length >= 4)
		{
			// extended header: its size counts itself in ID3v2.4, not in ID3v2.3
			pos = version == 4 ? syncSafe(data, 0) : bigEndian(data, 0, 4) + 4;
		}

		int idLength = version == 2 ? 3 : 4;
		int headerLength = version == 2 ? 6 : 10;
		while (pos >= 0 && pos + headerLength <= data.length)
		{
			if (data[pos] == 0)
				break;	// padding

			String identifier = new String(data, pos, idLength, java.nio.charset.StandardCharsets.ISO_8859_1);
			int size;
			int formatFlags = 0;
			if (version == 2)
				size = bigEndian(data, pos + 3, 3);
			else if (version == 3)
				size = bigEndian(data, pos + 4, 4);
			else
			{
				size = syncSafe(data, pos + 4);
				formatFlags = data[pos + 9] & 0xFF;
			}

			int bodyStart = pos + headerLength;
			if (size < 0 || bodyStart + size > data.length)
				break;

			int bodyEnd = bodyStart + size;
			if ((formatFlags & 0x01) != 0)
				bodyStart += 4;	// data length indicator
			byte[] body;
			if ((formatFlags & 0x02) != 0)
				body = resync(data, bodyStart, bodyEnd);
			else
			{
				body = new byte[Math.max(bodyEnd - bodyStart, 0)];
				System.arraycopy(data, bodyStart, body, 0, body.length);
			}

			// compressed or encrypted frames are kept without a body
			boolean unreadable = (version == 3 && (bigEndian(data, pos + 8, 2) & 0x00C0) != 0) || (formatFlags & 0x0C) != 0;
			frames.add(new AbstractID3v2Frame(identifier, unreadable ? null : body));

			pos += headerLength + size;
		}
	}

	public Iterator<AbstractID3v2Frame> iterator()
	{
		return frames.iterator();
	}
}
