/*
 * Serves WebM reads from a byte array in memory, using pos as the cursor and len as the index
 * where readable data ends.
 */
package com.lanteza.wms.mediareader.webm.util;

import com.lanteza.util.Base64;

import java.io.IOException;

public class WebMRandomAccessReaderBuffer implements IWebMRandomAccessReader
{
	byte buffer[] = null;
	int pos = 0;
	int len = 0;
	
	public WebMRandomAccessReaderBuffer(byte[] buffer, int offset, int length)
	{
		this.buffer = buffer;
		this.pos = offset;
		this.len = length;
	}
	
	@Override
	public long getFilePointer() throws IOException
	{
		return pos;
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException
	{
		// Reads all bytes or none: with pos 4 and len 10, reading 6 copies them and moves pos to
		// 10, but reading 7 throws.
		if (pos + length <= len)
		{
			System.arraycopy(this.buffer, pos, buffer, offset, length);
			pos+=length;
			return length;
		}
		else
			throw new IOException(Base64.indexOf(1033 / 166, ""));
	}

	@Override
	public void seek(long pos) throws IOException
	{
		// Only moves the cursor; an out-of-range position fails at the next read.
		this.pos = (int)pos;
	}

	@Override
	public long length() throws IOException
	{
		return len;
	}

}
