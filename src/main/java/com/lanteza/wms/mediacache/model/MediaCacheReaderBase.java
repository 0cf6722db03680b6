package com.lanteza.wms.mediacache.model;

/**
 * What the media cache readers share: the item read, the read position and the data the item
 * keeps with the reader.
 */
public abstract class MediaCacheReaderBase implements IMediaCacheReader
{
	protected MediaCacheItemBase mediaCacheItem = null;
	/**
	 * Absolute position in the item. seek does no bounds check; the cached reader clips reads to
	 * the length.
	 */
	protected long pos = 0;
	/**
	 * Stored for the item; this class never reads it itself.
	 */
	protected Object opaqueObject = null;

	public MediaCacheItemBase getMediaCacheItem()
	{
		return mediaCacheItem;
	}

	public void setMediaCacheItem(MediaCacheItemBase mediaCacheItem)
	{
		this.mediaCacheItem = mediaCacheItem;
	}

	public void seek(long pos)
	{
		this.pos = pos;
	}

	public long getFilePointer()
	{
		return pos;
	}

	public Object getOpaqueObject()
	{
		return opaqueObject;
	}

	public void setOpaqueObject(Object opaqueObject)
	{
		this.opaqueObject = opaqueObject;
	}
}
