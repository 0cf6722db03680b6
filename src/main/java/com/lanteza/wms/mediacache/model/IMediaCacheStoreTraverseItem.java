/*
 * Visitor callback that is given a store item while a cache store is walked.
 */
package com.lanteza.wms.mediacache.model;

public interface IMediaCacheStoreTraverseItem
{
	public void onItem(IMediaCacheStoreItem storeItem);
}
