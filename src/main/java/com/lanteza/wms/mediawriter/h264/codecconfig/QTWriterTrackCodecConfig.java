package com.lanteza.wms.mediawriter.h264.codecconfig;

import java.util.Arrays;

/**
 * One sample description (sample entry of the stsd box) of a track being written. As this base
 * class it holds a complete sample entry box copied from an existing file (pre-formatted), which is
 * written back as it is. Subclasses produce the fields of their sample entry.
 */
public class QTWriterTrackCodecConfig
{
	// size, type, 6 reserved bytes and the data reference index
	public static final int SAMPLEENTRY_HEADERSIZE = 16;

	private byte[] bytes = null;

	public QTWriterTrackCodecConfig()
	{
	}

	public boolean isPreFormatted()
	{
		return bytes != null;
	}

	/**
	 * Makes this a pre-formatted sample entry: bytes is the whole box, header included.
	 */
	public void setBytes(byte[] bytes)
	{
		this.bytes = bytes;
	}

	/**
	 * The pre-formatted box; subclasses return the fields following the data reference index.
	 */
	public byte[] getBytes()
	{
		return bytes;
	}

	/**
	 * Goes through getBytes, so subclasses report the length of their generated fields, which
	 * excludes the header.
	 */
	public int getSize()
	{
		byte[] data = getBytes();
		return data == null ? 0 : data.length;
	}

	/**
	 * Reads the common head of a sample entry box (size, type, reserved, data reference index) and
	 * returns the index of the bytes after it, 0 when the box is too short.
	 */
	public int parse(byte[] buffer)
	{
		// Only the length is checked; the header fields themselves are not read.
		if (buffer == null || buffer.length < SAMPLEENTRY_HEADERSIZE)
			return 0;
		return SAMPLEENTRY_HEADERSIZE;
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof QTWriterTrackCodecConfig))
			return false;
		// For subclasses that are not pre-formatted both arrays are null, so this part matches.
		return Arrays.equals(bytes, ((QTWriterTrackCodecConfig)o).bytes);
	}
}
