/*
 * Callbacks for when a media cache store is created and destroyed.
 */
package com.lanteza.wms.mediacache.model;

public interface IMediaCacheStoreNotify
{
	public void onMediaCacheStoreCreate(MediaCacheStore store);

	public void onMediaCacheStoreDestory(MediaCacheStore store);
}
