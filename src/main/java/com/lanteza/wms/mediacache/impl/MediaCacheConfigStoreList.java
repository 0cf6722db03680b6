/*
 * An ordered list of media cache store configurations. Items are appended in call order, and
 * getItems returns the backing list itself, so changes made through it change this list.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * MediaCacheConfigStoreList
 * <p>
 * Media Cache Store Configuration
 */

public class MediaCacheConfigStoreList
{
	List<MediaCacheConfigStoreItem> stores = new ArrayList<MediaCacheConfigStoreItem>();

	public MediaCacheConfigStoreList()
	{
	}

	public List<MediaCacheConfigStoreItem> getItems()
	{
		return this.stores;
	}

	public void addItem(MediaCacheConfigStoreItem mediaCacheConfigStoreItem)
	{
		this.stores.add(mediaCacheConfigStoreItem);
	}

	/**
	 * Logs each store's toString at info level, one line per store, in insertion order.
	 */
	public void log()
	{
		for (MediaCacheConfigStoreItem store : this.stores)
			WMSLoggerFactory.getLogger(MediaCacheConfigStoreList.class).info(store.toString());
	}
}
