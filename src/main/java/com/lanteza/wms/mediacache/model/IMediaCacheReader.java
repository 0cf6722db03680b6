package com.lanteza.wms.mediacache.model;

/**
 * Reads a media cache item: from the cache store where the blocks are there, else from the source.
 */
public interface IMediaCacheReader
{
	/**
	 * MediaCache.acquireReader calls open() before handing the reader out. releaseReader has the
	 * item close it.
	 */
	public void open();

	public void close();

	public long length();

	public long lastModified();

	public int read(byte[] buffer, int offset, int len);

	public void seek(long pos);

	public long getFilePointer();

	public IMediaCacheItem getMediaCacheItem();

	public void setMediaCacheItem(MediaCacheItemBase mediaCacheItem);

	// data the item keeps with the reader
	public Object getOpaqueObject();

	public void setOpaqueObject(Object opaqueObject);
}
