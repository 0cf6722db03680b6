package com.lanteza.io;

/**
 * Outcome of an HTTP request made by HTTPByteReader/HTTPByteWriter: status code, header and
 * content lengths, the received bytes (header followed by content) and how many retries it took.
 */
public class HTTPByteReaderResult
{
	public int status = 0;
	public long headerLength = 0;
	public long contentLength = 0;
	/**
	 * Null until bytes are received; per the class comment, content begins at index headerLength.
	 */
	public byte[] buffer = null;
	public int retries = 0;
}
