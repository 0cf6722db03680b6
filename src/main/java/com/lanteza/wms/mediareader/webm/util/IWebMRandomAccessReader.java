package com.lanteza.wms.mediareader.webm.util;

import java.io.IOException;

/**
 * Positioned byte source the WebM (EBML) parser reads from: a file or a byte buffer.
 */
public interface IWebMRandomAccessReader
{
	/**
	 * Current read position in bytes from the start of the source; seek and length use the same
	 * units.
	 */
	public long getFilePointer() throws IOException;

	public int read(byte[] buffer, int offset, int length) throws IOException;

	public void seek(long pos) throws IOException;

	public long length() throws IOException;
}
