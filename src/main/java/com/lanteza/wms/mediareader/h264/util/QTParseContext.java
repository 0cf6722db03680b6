package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.FastTypeBuffer;

/**
 * Settings and state of one parse of an MP4 file: which tracks to keep, the reader that large
 * sample tables are read from on demand (tables larger than the index buffer size stay in the
 * file), how many tables refer to that reader, the track numbering and a reusable box buffer.
 */
public class QTParseContext
{
	/**
	 * -1 until a client id is set.
	 */
	private int clientId = -1;
	private int indexBufferSize = FastTypeBuffer.DEFAULT_BUFFER_SIZE;
	private boolean parseAudioTrack = true;
	private boolean parseVideoTrack = true;
	private IRandomAccessReader indexFilePtr = null;
	/**
	 * Counts the tables that read from indexFilePtr; this class only ever increases it and never
	 * closes the reader.
	 */
	private int indexRefCount = 0;
	private int trackIndex = 0;
	private byte[] atomBuffer = null;

	public QTParseContext()
	{
	}

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public int getIndexBufferSize()
	{
		return indexBufferSize;
	}

	public void setIndexBufferSize(int indexBufferSize)
	{
		this.indexBufferSize = indexBufferSize;
	}

	public boolean isParseAudioTrack()
	{
		return parseAudioTrack;
	}

	public void setParseAudioTrack(boolean parseAudioTrack)
	{
		this.parseAudioTrack = parseAudioTrack;
	}

	public boolean isParseVideoTrack()
	{
		return parseVideoTrack;
	}

	public void setParseVideoTrack(boolean parseVideoTrack)
	{
		this.parseVideoTrack = parseVideoTrack;
	}

	public IRandomAccessReader getIndexFilePtr()
	{
		return indexFilePtr;
	}

	public void setIndexFilePtr(IRandomAccessReader indexFilePtr)
	{
		this.indexFilePtr = indexFilePtr;
	}

	public int getIndexRefCount()
	{
		return indexRefCount;
	}

	public void incIndexRefCount()
	{
		indexRefCount++;
	}

	/**
	 * Returns the current number, then advances it: the first track gets 0, the next 1.
	 */
	public int getAndIncTrackIndex()
	{
		return trackIndex++;
	}

	/**
	 * A buffer of at least size bytes, reused from box to box.
	 */
	public byte[] getAtomBuffer(int size)
	{
		// Grows only when a larger size is asked for and never shrinks. Old contents are not
		// copied over, and the array may be longer than size.
		if (atomBuffer == null || atomBuffer.length < size)
			atomBuffer = new byte[size];
		return atomBuffer;
	}
}
