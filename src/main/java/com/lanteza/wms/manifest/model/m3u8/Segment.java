package com.lanteza.wms.manifest.model.m3u8;

import com.lanteza.wms.manifest.model.m3u8.tag.TagModel;

import java.util.ArrayList;
import java.util.List;

/**
 * A media segment of a low latency media playlist: its media sequence number and its
 * partial segments (EXT-X-PART tags). While the segment is still being produced it has parts
 * but no URI yet, and is written without an EXTINF line.
 */
public class Segment extends MediaSegmentModel
{
	/**
	 * This number is the segment's key in MediaPlaylist.segments, so it cannot change.
	 */
	private final long mediaSequenceNumber;
	/**
	 * A tag's position in this list is the part index used by getPartTag and SegmentPartId.
	 */
	private List<TagModel> partialSegments = new ArrayList<TagModel>();
	
	public Segment(long mediaSequenceNumber)
	{
		this.mediaSequenceNumber = mediaSequenceNumber;
	}
	
	public long getMediaSequenceNumber()
	{
		return mediaSequenceNumber;
	}
	
	public List<TagModel> getPartialSegments()
	{
		return partialSegments;
	}
	
	public void addPartialSegment(TagModel partTag)
	{
		partialSegments.add(partTag);
	}
}
