package com.lanteza.wms.mediacache.model;

/**
 * Bytes read from a media cache source: len bytes in buffer from offset.
 */
public class MediaCacheReadResult
{
	public byte[] buffer = null;
	public long offset = 0;
	/**
	 * Longs, but the cached reader casts offset to int when copying.
	 */
	public long len = 0;
}
