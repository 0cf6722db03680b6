package com.lanteza.wms.mediacache.model;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

/**
 * A media item held in the media cache: its source, its store item and the reads from the source.
 */
public interface IMediaCacheItem
{
	public boolean init(String mediaName, IMediaCacheStoreItem mediaCacheStoreItem);

	public String getMediaName();

	public void setMediaName(String mediaName);

	public IMediaCacheSource getMediaCacheSource();

	public void setMediaCacheSource(IMediaCacheSource mediaCacheSource);

	public IMediaCacheStoreItem getStoreItem();

	/**
	 * With true, a store item is created when there is none. gc does this for active items that
	 * are not yet in a store.
	 */
	public IMediaCacheStoreItem getStoreItem(boolean create);

	public MediaCacheItemInfo getInfo();

	/**
	 * gc takes the write side of this lock, inside the cache's item lock, while it decides whether
	 * to remove the item.
	 */
	public WMSReadWriteLock getSyncLock();

	public boolean exists();

	public long length();

	public void setLength(long length);

	public long lastModified();

	public void setLastModified(long lastModified);

	public void setMinTimeToLive(long minTimeToLive);

	public void setMaxTimeToLive(long maxTimeToLive);

	public int lock();

	public int unlock();

	public void close();

	// reads from the source into a new buffer
	public MediaCacheReadResult read(MediaCacheReadContext readContext, long offset, long len);

	// reads from the source into the buffer given; returns the bytes read
	public long read(MediaCacheReadContext readContext, long offset, byte[] buffer, long bufferOffset, long len);

	public void readAhead();

	public void saveBlock(MediaCacheBlockPtr block);
}
