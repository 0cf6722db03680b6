package com.lanteza.wms.mediacache.model;

/**
 * The reader a read from a media cache source is made for.
 */
public class MediaCacheReadContext
{
	/**
	 * Set only in the constructor; there is no setter.
	 */
	private IMediaCacheReader reader = null;

	public MediaCacheReadContext(IMediaCacheReader reader)
	{
		this.reader = reader;
	}

	public IMediaCacheReader getReader()
	{
		return reader;
	}
}
