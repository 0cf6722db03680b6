package com.lanteza.wms.mediacache.model;

import com.lanteza.wms.application.WMSProperties;

/**
 * A source the media cache reads media from (file system, HTTP server...).
 */
public interface IMediaCacheSource
{
	public String getName();

	public WMSProperties getProperties();

	public String getSourcePath();

	public String getReaderClass();

	public int getDefaultBlockSize();

	public boolean isReadAhead();

	public int getReadAheadThreshold();

	public MediaCache getMediaCache();

	public void setMediaCache(MediaCache mediaCache);

	public MediaCachePerformanceCounter getPerformanceCount();

	// true when the media name belongs to this source
	public boolean canHandle(String mediaName);

	public IMediaCacheItem newCacheItem(String mediaName);

	/**
	 * loadStores passes -1 for both numbers when empty metadata is allowed, or when a value is
	 * missing or unparsable.
	 */
	public IMediaCacheItem loadCacheItem(String mediaName, IMediaCacheStoreItem mediaCacheStoreItem, long length, long lastModified);
}
