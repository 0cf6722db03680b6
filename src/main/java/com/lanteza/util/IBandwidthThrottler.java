package com.lanteza.util;

/**
 * Hands out bytes that may be written now.
 */
public interface IBandwidthThrottler
{
	/**
	 * Returns how many of the requested bytes may be written now (0 up to requested).
	 */
	public long getByteAllocation(long requested);
}
