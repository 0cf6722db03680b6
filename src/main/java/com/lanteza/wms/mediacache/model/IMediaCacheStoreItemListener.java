package com.lanteza.wms.mediacache.model;

/**
 * Told of each media cache item the cache is about to remove (the classes named by the cache store
 * item listener setting).
 */
public interface IMediaCacheStoreItemListener
{
	public void init();

	/**
	 * Called with the cache's item lock and the item's write lock both held.
	 */
	public void processMediaCacheItemEvent(IMediaCacheStoreItemEvent event);
}
