package com.lanteza.wms.mediacache.model;

/**
 * Task of the writer pool: saves a block read from the source to the item's store file.
 */
public class MediaCacheWriter implements Runnable
{
	private IMediaCacheItem cacheItem = null;
	private MediaCacheBlockPtr blockPtr = null;

	public MediaCacheWriter(IMediaCacheItem cacheItem, MediaCacheBlockPtr blockPtr)
	{
		this.cacheItem = cacheItem;
		this.blockPtr = blockPtr;
	}

	/**
	 * Hands the block pointer to saveBlock unchanged.
	 */
	public void run()
	{
		cacheItem.saveBlock(blockPtr);
	}
}
