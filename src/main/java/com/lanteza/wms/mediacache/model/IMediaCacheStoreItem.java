package com.lanteza.wms.mediacache.model;

import java.util.Properties;

/**
 * The files of a media item in a cache store: the media data, its properties and its block mask.
 */
public interface IMediaCacheStoreItem
{
	public MediaCacheStore getStore();

	public long length();

	/**
	 * gc counts this length as freed space when it deletes the item from its store.
	 */
	public void setLength(long length);

	public String getMediaPath();

	public String getPropertiesPath();

	public String getBlockPath();

	public Properties getProperties();

	public void setProperties(Properties properties);

	public byte[] getBlockMask();

	public void setBlockMask(byte[] blockMask);

	// writes len bytes of the mask from pos
	public void updateBlockMask(byte[] blockMask, long pos, long len);

	public void initMedia(long length);
}
