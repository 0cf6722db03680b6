package com.lanteza.wms.dvr;

/**
 * What a stream store did with one chunk: its index (-1 if it was not stored) and the DVR, packet and
 * UTC start times of its video, audio and data parts.
 */
public class DvrChunkStorageInfo
{
	public long index = -1;

	public long vDvrStartTime = -1;
	public long vPacketTime = -1;
	public long vUtcTime = -1;

	public long aDvrStartTime = -1;
	public long aPacketTime = -1;
	public long aUtcTime = -1;

	public long dDvrStartTime = -1;
	public long dPacketTime = -1;
	public long dUtcTime = -1;

	public DvrChunkStorageInfo()
	{
	}

	/**
	 * Marks the chunk as stored at this index. All time fields stay -1 until they are set.
	 */
	public DvrChunkStorageInfo(long index)
	{
		this.index = index;
	}
}
