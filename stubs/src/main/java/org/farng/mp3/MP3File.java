/*
 * Stand-in for org.farng.mp3.MP3File of the jid3lib ID3 tag library (not served by Maven
 * Central), in the form the MP3 reader calls it: built over the reader's random access file, it
 * reads the ID3v2 tag at the start of the file and the ID3v1 tag in its last 128 bytes.
 */
package org.farng.mp3;

import com.lanteza.io.IRandomAccessReader;

import org.farng.mp3.id3.AbstractID3v1;
import org.farng.mp3.id3.AbstractID3v2;

public class MP3File
{
	private AbstractID3v2 id3v2Tag = null;
	private AbstractID3v1 id3v1Tag = null;

	/**
	 * Reads the tags; the file is only read (the writeable flag of jid3lib is kept for its form).
	 */
	public MP3File(IRandomAccessReader file, boolean writeable)
	{
		long fileLength = file.length();

		byte[] header = new byte[10];
		if (fileLength >= header.length && readFully(file, 0, header))
		{
			int tagSize = AbstractID3v2.getTagSize(header);
			if (tagSize > 0 && tagSize <= fileLength - header.length)
			{
				byte[] tagData = new byte[tagSize];
				if (readFully(file, header.length, tagData))
					id3v2Tag = new AbstractID3v2(header, tagData);
			}
		}

		byte[] trailer = new byte[AbstractID3v1.TAG_SIZE];
		if (fileLength >= trailer.length && readFully(file, fileLength - trailer.length, trailer) && AbstractID3v1.isTag(trailer))
			id3v1Tag = new AbstractID3v1(trailer);
	}

	private static boolean readFully(IRandomAccessReader file, long pos, byte[] buffer)
	{
		file.seek(pos);
		int total = 0;
		while (total < buffer.length)
		{
			int len = file.read(buffer, total, buffer.length - total);
			if (len <= 0)
				break;
			total += len;
		}
		return total == buffer.length;
	}

	public boolean hasID3v2Tag()
	{
		return id3v2Tag != null;
	}

	public AbstractID3v2 getID3v2Tag()
	{
		return id3v2Tag;
	}

	public boolean hasID3v1Tag()
	{
		return id3v1Tag != null;
	}

	public AbstractID3v1 getID3v1Tag()
	{
		return id3v1Tag;
	}
}
