/*
 * Keeps a growable array of long values looked up one slot per second of a millisecond timecode,
 * together with a count of filled slots and an end-reached flag. indexFileSet fills slots, growing
 * the array 3600 slots at a time, indexFileGet maps a timecode to its slot, and indexFileShrink
 * trims spare capacity.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaStreamIndex
{
	private long index[] = null;
	private int length = 0;
	private boolean hitEnd = false;

	public void reset()
	{
		index = null;
		length = 0;
		hitEnd = false;
	}
	
	/**
	 * The whole array is copied and the clone's length is set to its size, which equals the
	 * source's length after indexFileShrink.
	 */
	public MediaStreamIndex clone()
	{
		MediaStreamIndex newIndex = new MediaStreamIndex();
		newIndex.length = 0;
		newIndex.hitEnd = hitEnd;
		
		if (index != null)
		{
			newIndex.index = new long[this.index.length];
			System.arraycopy(index, 0, newIndex.index, 0, newIndex.index.length);
			newIndex.length = newIndex.index.length;
		}
		return newIndex;
	}

	public void indexFileDump()
	{
		WMSLoggerFactory.getLogger(MediaStreamIndex.class).info(Base64.indexOf(562 / 118, "") + length);
		for (int i = 0; i < length; i++)
		{
			WMSLoggerFactory.getLogger(MediaStreamIndex.class).info(Base64.indexOf(271 / 59, "") + i + Base64.indexOf(33 * 49, "") + index[i]);
		}
	}

	/**
	 * Only grows: a request at or below the current capacity changes nothing, and old entries keep
	 * their positions.
	 */
	public void indexFileIncSize(int allocLength)
	{
		int oldLength = 0;
		long newIndex[];

		if (index == null)
			oldLength = 0;
		else
			oldLength = index.length;

		if (allocLength > oldLength)
		{
			newIndex = new long[allocLength];
			if (index != null)
				System.arraycopy(index, 0, newIndex, 0, index.length);
			index = newIndex;
		}
		return;
	}

	public void indexFileShrink()
	{
		if (index == null)
			return;

		if (length == 0)
			index = null;

		else if (length != index.length)
		{
			long newIndex[] = new long[length];
			System.arraycopy(index, 0, newIndex, 0, length);
			index = newIndex;
		}
	}

	public void indexFileSet(int position, long fileTC)
	{
		int oldLength = 0;

		if (index == null)
			oldLength = 0;
		else
			oldLength = index.length;

		// Growth is 3600 slots past the old capacity, so on an empty index position 5000 gets
		// capacity 3600 and is not stored; a stored position always sets length to position + 1,
		// even below the old length.
		if (position >= oldLength)
			indexFileIncSize(oldLength + 3600);
		
		if (position < index.length)
		{
			index[position] = fileTC;
			length = position + 1;
		}

		return;
	}

	public long indexFileGet(long fileTC)
	{
		// For example, 2500 ms reads slot 2, negative timecodes read slot 0, and timecodes past
		// the filled length read the last filled slot; -1 means no array.
		int position = (int)(fileTC / 1000);
		if (fileTC < 0)
			position = 0;

		if (index != null)
		{
			if (position < length)
				return index[position];
			return index[length - 1];
		}
		return -1;
	}

	public long indexFileLast()
	{
		if (index != null)
			return index[length - 1];
		return -1;
	}

	public long get(int position)
	{
		return index[position];
	}

	
	public boolean isHitEnd()
	{
		return hitEnd;
	}

	
	public void setHitEnd(boolean hitEnd)
	{
		this.hitEnd = hitEnd;
	}

	
	public long[] getIndex()
	{
		return index;
	}

	
	public void setIndex(long[] index)
	{
		this.index = index;
	}

	
	public int getLength()
	{
		return length;
	}

	
	public void setLength(int length)
	{
		this.length = length;
	}

	
}
