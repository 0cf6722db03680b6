package com.lanteza.wms.mediacache.impl;

/**
 * The answer to an HTTP byte reader request: status, lengths, the bytes read (content after
 * headerLength bytes of buffer), the range returned, the tries made and the time taken (ms).
 */
public class MediaCacheHTTPByteReaderResult
{
	public int status = 0;
	public int tries = 0;
	public long elapseTime = 0;
	public long contentLength = 0;
	public long headerLength = 0;
	public long lastModified = 0;
	public byte[] buffer = null;
	public long roffset = 0;
	public long rlen = 0;

	public MediaCacheHTTPByteReaderResult()
	{
	}

	/**
	 * Sets only status, tries and time; the lengths, offsets and last-modified stay 0 and buffer
	 * stays null.
	 */
	public MediaCacheHTTPByteReaderResult(int status, int tries, long elapseTime)
	{
		this.status = status;
		this.tries = tries;
		this.elapseTime = elapseTime;
	}
}
