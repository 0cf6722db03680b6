/*
 * Pairs a setter with a getter for each fact about one cache item under review for removal. The
 * cache fills in the event, and listeners read it and decide through the remove flag.
 */
package com.lanteza.wms.mediacache.model;

/**
 * A media cache item about to leave the cache; a store item listener may keep it (setItemRemove(false)).
 */
public interface IMediaCacheStoreItemEvent
{
	public void setItemName(String itemName);

	public String getItemName();

	public void setItemStorePath(String itemStorePath);

	public String getItemStorePath();

	public void setItemReleaseTime(long itemReleaseTime);

	/**
	 * Returns the value set by setItemReleaseTime, although the getter's name puts the words in a
	 * different order.
	 */
	public long getReleaseItemTime();

	public void setBadItemTime(boolean badItemTime);

	public boolean getBadItemTime();

	public void setMaxTTLReached(boolean maxTTLReached);

	public boolean getMaxTTLReached();

	public void setMinTTLReached(boolean minTTLReached);

	public boolean getMinTTLReached();

	public void setItemSize(long itemSize);

	public long getItemSize();

	public void setFreedSpaceTotal(long freedSpaceTotal);

	public long getFreedSpaceTotal();

	public void setItemRemove(boolean itemRemove);

	public boolean getItemRemove();

	public void setItemTotalCount(int itemTotalCount);

	public int getItemTotalCount();

	public void setItemNumber(int itemNumber);

	public int getItemNumber();
}
