/*
 * Declares a cached media index entry: last access time, a checksum taken from a source reader,
 * its extent, whether it hit the end, and a copy.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.IRandomAccessReader;

public interface IMediaIndexItem
{
	public abstract long getLastAccessed();

	public abstract void setLastAccessed(long lastAccessed);

	public abstract String getChecksum();

	public abstract void setChecksum(IRandomAccessReader srcReader);

	public abstract long getExtent();

	public abstract boolean isHitEnd();

	public abstract IMediaIndexItem clone();
}
