package com.lanteza.wms.manifest.model.m3u8;

/**
 * A partial segment by media sequence number and part index (-1: the segment has no parts).
 */
public class SegmentPartId
{
	private final long mediaSegmentNumber;
	private final long partIndex;
	
	public SegmentPartId(long mediaSegmentNumber, long partIndex)
	{
		this.mediaSegmentNumber = mediaSegmentNumber;
		this.partIndex = partIndex;
	}
	
	public long getMediaSegmentNumber()
	{
		return mediaSegmentNumber;
	}
	
	public long getPartIndex()
	{
		return partIndex;
	}
	
	@Override
	public String toString()
	{
		// Example: segment 42 part 3 gives "42.3"; a segment with no parts gives "42.-1".
		return mediaSegmentNumber + "." + partIndex;
	}
}
