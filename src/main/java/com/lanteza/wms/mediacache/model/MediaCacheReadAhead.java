package com.lanteza.wms.mediacache.model;

/**
 * Task of the read-ahead pool: reads the next pending block of an item into the cache.
 */
public class MediaCacheReadAhead implements Runnable
{
	private IMediaCacheItem cacheItem = null;

	public MediaCacheReadAhead(IMediaCacheItem cacheItem)
	{
		this.cacheItem = cacheItem;
	}

	/**
	 * Delegates entirely to the item; this task keeps no state of its own.
	 */
	public void run()
	{
		cacheItem.readAhead();
	}
}
