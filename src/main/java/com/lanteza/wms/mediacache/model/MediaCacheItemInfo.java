/*
 * A mutable holder with no logic and no synchronization. Each field is read and written only
 * through its getter and setter, so the code that fills in a snapshot decides what each value
 * means and must publish the object itself if other threads read it.
 */
package com.lanteza.wms.mediacache.model;

/**
 * The state of a media cache item at one time, for the cache's garbage collection.
 */
public class MediaCacheItemInfo
{
	private boolean active = false;
	private boolean inStore = false;
	private long length = 0;
	/**
	 * Starts at -1, while the other numeric fields start at 0, so a negative value means no
	 * release time has been recorded.
	 */
	private long lastRelease = -1;
	private int readerSize = 0;
	private long pendingWriteCount = 0;
	private int pendingReadAheadCount = 0;
	/**
	 * Both time-to-live bounds start at 0 and are stored exactly as given. Nothing here checks
	 * that the minimum is not larger than the maximum.
	 */
	private long minTimeToLive = 0;
	private long maxTimeToLive = 0;

	public boolean isActive()
	{
		return active;
	}

	public void setActive(boolean active)
	{
		this.active = active;
	}

	public boolean isInStore()
	{
		return inStore;
	}

	public void setInStore(boolean inStore)
	{
		this.inStore = inStore;
	}

	public long getLength()
	{
		return length;
	}

	public void setLength(long length)
	{
		this.length = length;
	}

	public long getLastRelease()
	{
		return lastRelease;
	}

	public void setLastRelease(long lastRelease)
	{
		this.lastRelease = lastRelease;
	}

	public int getReaderSize()
	{
		return readerSize;
	}

	public void setReaderSize(int readerSize)
	{
		this.readerSize = readerSize;
	}

	public long getPendingWriteCount()
	{
		return pendingWriteCount;
	}

	public void setPendingWriteCount(long pendingWriteCount)
	{
		this.pendingWriteCount = pendingWriteCount;
	}

	public int getPendingReadAheadCount()
	{
		return pendingReadAheadCount;
	}

	public void setPendingReadAheadCount(int pendingReadAheadCount)
	{
		this.pendingReadAheadCount = pendingReadAheadCount;
	}

	public long getMinTimeToLive()
	{
		return minTimeToLive;
	}

	public void setMinTimeToLive(long minTimeToLive)
	{
		this.minTimeToLive = minTimeToLive;
	}

	public long getMaxTimeToLive()
	{
		return maxTimeToLive;
	}

	public void setMaxTimeToLive(long maxTimeToLive)
	{
		this.maxTimeToLive = maxTimeToLive;
	}
}
