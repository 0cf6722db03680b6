/*
 * Mutable value object carrying the details of one cache item for an IMediaCacheStoreItemEvent:
 * name, store path, release time, size, TTL and removal flags, a freed-space total, and the item's
 * number within a total count. Each setter stores its argument as given, with no checks, and each
 * getter returns that field, so readers see whatever was set last. None of the accessors are
 * synchronized, so sharing one instance across threads needs outside locking.
 */
package com.lanteza.wms.mediacache.model;

public class MediaCacheStoreItemEvent implements IMediaCacheStoreItemEvent 
{
	/**
	 * String fields start empty rather than null, so an unset name or path reads as an empty
	 * string, though a setter can still store null.
	 */
	protected String mediaCacheItemName = "";
	protected String mediaCacheItemStorePath = "";
	/**
	 * Numeric fields start at zero and flags at false until their setters are called.
	 */
	protected long mediaCacheItemReleaseTime = 0;
	protected boolean mediaCacheItemBadTime = false;
	protected boolean mediaCacheItemReachedMaxTTL = false;
	protected boolean mediaCacheItemReachedMinTTL = false;
	protected boolean mediaCacheItemRemove = false;
	protected long mediaCacheItemSize = 0;
	/**
	 * Backs setFreedSpaceTotal and getFreedSpaceTotal even though its name says space required.
	 */
	protected long mediaCacheSpaceRequired = 0;
	protected int mediaCacheTotalCount = 0;
	protected int mediaCacheItemNumber = 0;
	
	@Override
	public void setItemName(String mediaCacheItemName)
	{
		this.mediaCacheItemName = mediaCacheItemName;
	}
	
	@Override
	public String getItemName()
	{
		return mediaCacheItemName;
	}
	
	@Override
	public void setItemStorePath(String mediaCacheItemStorePath)
	{
		this.mediaCacheItemStorePath = mediaCacheItemStorePath;
	}
	
	@Override
	public String getItemStorePath()
	{
		return mediaCacheItemStorePath;
	}
	
	@Override
	public void setItemReleaseTime(long mediaCacheItemReleaseTime)
	{
		this.mediaCacheItemReleaseTime = mediaCacheItemReleaseTime;
	}
	
	@Override
	public long getReleaseItemTime()
	{
		return mediaCacheItemReleaseTime;
	}
	
	@Override
	public void setBadItemTime(boolean mediaCacheItemBadTime)
	{
		this.mediaCacheItemBadTime = mediaCacheItemBadTime;
	}
	
	@Override
	public boolean getBadItemTime()
	{
		return mediaCacheItemBadTime;
	}
	
	@Override
	public void setMaxTTLReached(boolean mediaCacheItemReachedMaxTTL)
	{
		this.mediaCacheItemReachedMaxTTL = mediaCacheItemReachedMaxTTL;
	}
	
	@Override
	public boolean getMaxTTLReached()
	{
		return mediaCacheItemReachedMaxTTL;
	}
	
	@Override
	public void setMinTTLReached(boolean mediaCacheItemReachedMinTTL)
	{
		this.mediaCacheItemReachedMinTTL = mediaCacheItemReachedMinTTL;
	}
	
	@Override
	public boolean getMinTTLReached()
	{
		return mediaCacheItemReachedMinTTL;
	}
	
	@Override
	public void setItemSize(long mediaCacheItemSize)
	{
		this.mediaCacheItemSize = mediaCacheItemSize;
	}
	
	@Override
	public long getItemSize()
	{
		return mediaCacheItemSize;
	}
	
	@Override
	public void setFreedSpaceTotal(long mediaCacheSpaceRequired)
	{
		this.mediaCacheSpaceRequired = mediaCacheSpaceRequired;
	}
	
	@Override
	public long getFreedSpaceTotal()
	{
		return mediaCacheSpaceRequired;
	}
	
	@Override
	public void setItemRemove(boolean mediaCacheItemRemove)
	{
		this.mediaCacheItemRemove = mediaCacheItemRemove;
	}
	
	@Override
	public boolean getItemRemove()
	{
		return mediaCacheItemRemove;
	}
	
	@Override
	public void setItemTotalCount(int mediaCacheTotalCount)
	{
		this.mediaCacheTotalCount = mediaCacheTotalCount;
	}
	
	@Override
	public int getItemTotalCount()
	{
		return mediaCacheTotalCount;
	}
	
	@Override
	public void setItemNumber(int mediaCacheItemNumber)
	{
		this.mediaCacheItemNumber = mediaCacheItemNumber;
	}
	
	@Override
	public int getItemNumber()
	{
		return mediaCacheItemNumber;
	}
}
