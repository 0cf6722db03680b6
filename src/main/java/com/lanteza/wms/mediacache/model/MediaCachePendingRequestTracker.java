package com.lanteza.wms.mediacache.model;

import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Keeps the bytes of the pending source reads (blocks waiting to be written to a store, or read
 * ahead) under a maximum. Registered as a management bean.
 */
public class MediaCachePendingRequestTracker
{
	private long maxPendingRequestSize = 0;
	private long pendingRequestSize = 0;
	private boolean debugLog = false;
	private String contextStr = "";

	/**
	 * A maximum of 0 refuses every request of more than 0 bytes.
	 */
	public MediaCachePendingRequestTracker(long maxPendingRequestSize)
	{
		this.maxPendingRequestSize = maxPendingRequestSize;
	}

	/**
	 * Adds the request when it fits under the maximum: true when added.
	 */
	public synchronized boolean incPendingRequestSizeIfOK(long size)
	{
		// Example: with max 1000 and 800 pending, a request of 300 is refused and one of 200 is
		// accepted, reaching exactly 1000. A request above max on its own is always refused.
		if (pendingRequestSize + size > maxPendingRequestSize)
		{
			if (debugLog)
				WMSLoggerFactory.getLogger(MediaCachePendingRequestTracker.class).info("MediaCachePendingRequestTracker[" + contextStr + "]: request of " + size + " bytes refused, pending: " + pendingRequestSize + " max: " + maxPendingRequestSize);
			return false;
		}

		pendingRequestSize += size;
		return true;
	}

	public synchronized void decPendingRequestSize(long size)
	{
		pendingRequestSize -= size;
		// The total is clamped at 0 so that an oversized decrement cannot leave it negative, which
		// would let later requests exceed max.
		if (pendingRequestSize < 0)
			pendingRequestSize = 0;
	}

	public synchronized long getPendingRequestSize()
	{
		return pendingRequestSize;
	}

	public long getMaxPendingRequestSize()
	{
		return maxPendingRequestSize;
	}

	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}

	public void setContextStr(String contextStr)
	{
		this.contextStr = contextStr;
	}
}
