/*
 * Gives WebM reads access to a file by passing each call straight to the wrapped RandomAccessFile.
 */
package com.lanteza.wms.mediareader.webm.util;

import java.io.IOException;
import java.io.RandomAccessFile;

public class WebMRandomAccessReaderFile implements IWebMRandomAccessReader
{
	private RandomAccessFile file = null;

	public WebMRandomAccessReaderFile(RandomAccessFile file)
	{
		this.file = file;
	}

	@Override
	public long getFilePointer() throws IOException
	{
		return file.getFilePointer();
	}

	@Override
	public long length() throws IOException
	{
		return file.length();
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException
	{
		// Unlike the buffer reader, this can return fewer bytes than requested, or -1 at end of
		// file, without throwing.
		return file.read(buffer, offset, length);
	}

	@Override
	public void seek(long pos) throws IOException
	{
		file.seek(pos);
	}
}
