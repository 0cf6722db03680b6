package com.lanteza.util;

import java.io.IOException;

/**
 * An output stream that can take bytes by reference: with reference true the array is kept, not
 * copied, so the caller must not change those bytes afterwards.
 */
public interface IFasterByteArrayWriteReference
{
	/**
	 * With reference false the bytes are copied, so the caller may reuse the array at once.
	 */
	public void write(byte[] buffer, int offset, int len, boolean reference) throws IOException;
}
