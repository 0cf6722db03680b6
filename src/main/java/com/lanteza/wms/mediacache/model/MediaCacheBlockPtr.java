package com.lanteza.wms.mediacache.model;

/**
 * A run of blocks of a media cache item, and the buffer of a block being read from the source for
 * the store. readResult: 0 while the read is pending, 1 read, 2 failed; readers waiting for the
 * block wait on this object.
 */
public class MediaCacheBlockPtr
{
	public long blockId = 0;
	public long blockSize = 0;
	public long blockCount = 0;
	public byte[] buffer = null;
	public long bufferOffset = 0;
	public long bufferLen = 0;
	public int readResult = 0;

	/**
	 * This stays null until setPendingRequestTracker is called.
	 */
	private MediaCachePendingRequestTracker pendingRequestTracker = null;

	public long getBlockId()
	{
		return blockId;
	}

	public long getBlockSize()
	{
		return blockSize;
	}

	public long getBlockCount()
	{
		return blockCount;
	}

	// position of the first block in the media
	public long getBlockOffset()
	{
		// Example: blockId 3 with blockSize 65536 gives offset 196608, and the run spans
		// blockCount blocks from there. The product of two longs can overflow for extreme values.
		return blockId * blockSize;
	}

	public byte[] getBuffer()
	{
		return buffer;
	}

	public long getBufferOffset()
	{
		return bufferOffset;
	}

	public long getBufferLen()
	{
		return bufferLen;
	}

	public int getReadResult()
	{
		return readResult;
	}

	public MediaCachePendingRequestTracker getPendingRequestTracker()
	{
		return pendingRequestTracker;
	}

	public void setPendingRequestTracker(MediaCachePendingRequestTracker pendingRequestTracker)
	{
		this.pendingRequestTracker = pendingRequestTracker;
	}
}
