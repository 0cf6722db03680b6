package com.lanteza.wms.manifest.model.m3u8;

import com.lanteza.wms.manifest.model.m3u8.tag.TagModel;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A media playlist: target duration, its segments by media sequence number, optionally with
 * partial segments (low latency HLS: EXT-X-PART-INF part target, EXT-X-PART, preload hints),
 * and whether it has ended (EXT-X-ENDLIST).
 */
public class MediaPlaylist extends PlaylistModel
{
	public static final String TAG_MAP = "EXT-X-MAP";
	
	protected long targetDuration = 0;
	protected double partTargetDuration = 0;
	protected boolean endList = false;
	/**
	 * Sorted by media sequence number, so segments are written in ascending order and the first
	 * key is EXT-X-MEDIA-SEQUENCE.
	 */
	protected TreeMap<Long, Segment> segments = new TreeMap<Long, Segment>();
	
	@Override
	public boolean isMediaPlaylist()
	{
		return true;
	}
	
	/**
	 * Target duration in seconds; 0 lets the writer derive it from the segment durations.
	 */
	public long getTargetDuration()
	{
		return targetDuration;
	}
	
	public void setTargetDuration(long targetDuration)
	{
		this.targetDuration = targetDuration;
	}
	
	/**
	 * Part target duration in seconds; 0 when the playlist has no partial segments.
	 */
	public double getPartTargetDuration()
	{
		return partTargetDuration;
	}
	
	public void setPartTargetDuration(double partTargetDuration)
	{
		this.partTargetDuration = partTargetDuration;
	}
	
	public boolean isEndList()
	{
		return endList;
	}
	
	public void setEndList(boolean endList)
	{
		this.endList = endList;
	}
	
	public TreeMap<Long, Segment> getSegments()
	{
		return segments;
	}
	
	public void addSegment(Segment segment)
	{
		// A segment with an existing media sequence number replaces the earlier one.
		segments.put(Long.valueOf(segment.getMediaSequenceNumber()), segment);
	}
	
	/**
	 * The media sequence number of the first segment (EXT-X-MEDIA-SEQUENCE).
	 */
	public long getMediaSequence()
	{
		return segments.isEmpty() ? 0 : segments.firstKey().longValue();
	}
	
	/**
	 * Returns the EXT-X-PART tag of the given segment and part, or null when the playlist
	 * does not list it.
	 */
	public TagModel getPartTag(long mediaSegmentNumber, long partIndex)
	{
		Segment segment = segments.get(Long.valueOf(mediaSegmentNumber));
		if (segment == null || partIndex < 0)
			return null;
		
		List<TagModel> parts = segment.getPartialSegments();
		if (partIndex >= parts.size())
			return null;
		// The cast cannot truncate: partIndex is below parts.size(), which fits in an int.
		return parts.get((int)partIndex);
	}
	
	/**
	 * Returns the EXT-X-MAP tag that applies to the given segment and part (segment -1: to the
	 * newest segment), or null when the playlist does not list that segment or part.
	 */
	public TagModel getMapTag(long mediaSegmentNumber, long partIndex)
	{
		if (segments.isEmpty())
			return findMapTag(tags);
		
		// Segment -1 means the newest segment, and partIndex is then not checked.
		Long segmentKey = mediaSegmentNumber == -1 ? segments.lastKey() : Long.valueOf(mediaSegmentNumber);
		if (!segments.containsKey(segmentKey))
			return null;
		if (mediaSegmentNumber != -1 && partIndex >= 0 && getPartTag(mediaSegmentNumber, partIndex) == null)
			return null;
		
		// Walks from the given segment back to the oldest, so the nearest EXT-X-MAP at or before
		// it wins. Example: maps on segments 10 and 14, a query for 12 returns segment 10's map.
		// Playlist tags are the fallback.
		for(Map.Entry<Long, Segment> entry : segments.headMap(segmentKey, true).descendingMap().entrySet())
		{
			TagModel mapTag = findMapTag(entry.getValue().getTags());
			if (mapTag != null)
				return mapTag;
		}
		return findMapTag(tags);
	}
	
	private static TagModel findMapTag(List<TagModel> tagList)
	{
		for(TagModel tag : tagList)
		{
			if (TAG_MAP.equals(tag.getName()))
				return tag;
		}
		return null;
	}
	
	/**
	 * The last partial segment listed (part -1 when the newest segment has no parts), or null
	 * when there are no segments.
	 */
	public SegmentPartId getLastSegmentPart()
	{
		if (segments.isEmpty())
			return null;
		
		Segment last = segments.lastEntry().getValue();
		// Gives part -1 when the newest segment has no parts.
		return new SegmentPartId(last.getMediaSequenceNumber(), last.getPartialSegments().size() - 1);
	}
}
