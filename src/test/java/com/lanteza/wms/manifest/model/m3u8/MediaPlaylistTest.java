/*
 * Checks how a media playlist finds the map and part tags for a segment number and part index.
 * Segment 10 is complete and carries a map. Segment 11 is in progress with one part.
 */
package com.lanteza.wms.manifest.model.m3u8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.lanteza.wms.manifest.model.m3u8.tag.TagModel;

import java.net.URI;

import org.junit.Test;

public class MediaPlaylistTest
{
	@Test
	public void mapAndPartTagsAreFoundOnlyForListedSegmentsAndParts()
	{
		TagModel map = new TagModel(MediaPlaylist.TAG_MAP).setAttribute("URI", "init.mp4", true);
		MediaPlaylist playlist = new MediaPlaylist();
		
		Segment first = new Segment(10);
		first.addTag(map);
		first.setUri(URI.create("s_10.m4s"));
		playlist.addSegment(first);
		
		Segment current = new Segment(11);
		TagModel part = new TagModel("EXT-X-PART");
		current.addPartialSegment(part);
		playlist.addSegment(current);
		
		// the map of an earlier segment applies to the later ones
		assertSame(map, playlist.getMapTag(11, 0));
		// Passing -1, -1 also resolves to the map of segment 10.
		assertSame(map, playlist.getMapTag(-1, -1));
		// Segment 12 is not in the playlist and part 1 of segment 11 does not exist, so both
		// lookups return null.
		assertNull(playlist.getMapTag(12, 0));
		assertNull(playlist.getMapTag(11, 1));
		
		assertSame(part, playlist.getPartTag(11, 0));
		// Segment 10 has no partial segments, and a negative part index matches none.
		assertNull(playlist.getPartTag(10, 0));
		assertNull(playlist.getPartTag(11, -1));
		
		SegmentPartId last = playlist.getLastSegmentPart();
		assertEquals(11, last.getMediaSegmentNumber());
		assertEquals(0, last.getPartIndex());
		// The media sequence comes from the first segment's number.
		assertEquals(10, playlist.getMediaSequence());
	}
}
