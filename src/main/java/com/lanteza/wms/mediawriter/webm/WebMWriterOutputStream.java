/*
 * Byte sink for the WebM writer with two modes: a growable in-memory buffer, or pass-through
 * writes to a RandomAccessFile when constructed with one. Only buffer mode advances position, and
 * setPosition lets callers rewind to overwrite earlier bytes, which popGroupStart relies on to
 * fill in group sizes before getBuffer hands the bytes out.
 */
package com.lanteza.wms.mediawriter.webm;

import java.io.RandomAccessFile;

public class WebMWriterOutputStream
{
	private byte[] buffer = null;
	private int position = 0;
	private int incrementSize = 8192;
	private RandomAccessFile randomAccessFile = null;
	
	public WebMWriterOutputStream(int initialSize)
	{
		this.buffer = new byte[initialSize];
	}
	
	public WebMWriterOutputStream(RandomAccessFile randomAccessFile)
	{
		// The buffer stays null here, so only the write methods are usable in this mode and
		// position stays at 0.
		this.randomAccessFile = randomAccessFile;
	}
	
	public byte[] getBuffer()
	{
		return buffer;
	}

	public byte[] getBuffer(boolean copy)
	{
		// Without copy this is the whole backing array, usually longer than the written data; with
		// copy it is trimmed to the first position bytes.
		byte[] b = buffer;
		if (copy)
		{
			b = new byte[position];
			System.arraycopy(buffer, 0, b, 0, b.length);
		}
		
		return b;
	}

	public int getPosition()
	{
		return position;
	}

	public void setPosition(int i)
	{
		position = i;
	}
	
	/**
	 * Grows only when position+offset reaches the length, keeping one spare byte. Growth is by
	 * incrementSize, or to exactly position+offset+1 if one increment is not enough: length 100,
	 * position 95, offset 10, increment 4 gives 106. Only the first position bytes are copied, so
	 * after a rewind any bytes past position are not carried over if growth happens then.
	 */
	private final void ensureCapacity(int offset)
	{
		if (position+offset >= buffer.length)
		{
			int newSize = buffer.length+incrementSize;
			// a single write may need more than one increment
			if (newSize <= position+offset)
				newSize = position+offset+1;
			byte[] newBuffer = new byte[newSize];
			System.arraycopy(buffer, 0, newBuffer, 0, position);
			buffer = newBuffer;
		}
	}

	public void write(int b) throws Exception
	{
		if (randomAccessFile != null)
			randomAccessFile.write(b);
		else
		{
			ensureCapacity(1);
			buffer[position] = (byte) b;
			position++;
		}
	}

	public void write(byte[] b) throws Exception
	{
		write(b, 0, b.length);
	}
	
	public void write(byte b[], int offset, int len) throws Exception
	{
		if (randomAccessFile != null)
			randomAccessFile.write(b, offset, len);
		else
		{
			ensureCapacity(len);
			System.arraycopy(b, offset, buffer, position, len);
			position += len;
		}
	}

	public int getIncrementSize()
	{
		return incrementSize;
	}

	public void setIncrementSize(int i)
	{
		incrementSize = i;
	}	
}
