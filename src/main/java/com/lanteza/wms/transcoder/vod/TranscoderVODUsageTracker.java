/*
 * Counts acquisitions under a lock; getAndClearAcquireCount reads and resets in one locked step,
 * so each acquisition is reported once.
 */
package com.lanteza.wms.transcoder.vod;

public class TranscoderVODUsageTracker {
	private Object lock = new Object();
	private long acquireCount = 0;
	
	public void incAcquireCount() {
		synchronized(lock) {
			acquireCount++;
		}
	}
	
	public long getAndClearAcquireCount() {
		synchronized(lock) {
			long ret = acquireCount;
			acquireCount = 0;
			return ret;
		}
	}
}
