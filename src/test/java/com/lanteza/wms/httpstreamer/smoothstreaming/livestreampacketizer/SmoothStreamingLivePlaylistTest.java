/*
 * Checks that remapBitrates renames bitrate keys in place, so order, entries, indexes and stream
 * names all stay as they were.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class SmoothStreamingLivePlaylistTest
{
	private static SmoothStreamingLivePlaylistEntry entry(String streamName)
	{
		SmoothStreamingLivePlaylistEntry entry = new SmoothStreamingLivePlaylistEntry();
		entry.setStreamName(streamName);
		return entry;
	}

	@Test
	public void remapKeepsPlaylistOrderAndPositions()
	{
		SmoothStreamingLivePlaylist playlist = new SmoothStreamingLivePlaylist();
		SmoothStreamingLivePlaylistEntry high = entry("high");
		SmoothStreamingLivePlaylistEntry low = entry("low");
		// Insertion order gives high index 0 and low index 1.
		playlist.put("1000000", high);
		playlist.put("300000", low);

		Map<String, String> remap = new HashMap<String, String>();
		remap.put("1000000", "950000");
		// Only 1000000 is in the map; 300000 has no entry and keeps its key.
		playlist.remapBitrates(remap);

		assertEquals(Arrays.asList("950000", "300000"), playlist.getBitrates());
		assertSame(high, playlist.get("950000"));
		assertNull(playlist.get("1000000"));
		assertSame(low, playlist.get(1));
		assertEquals(1, low.getIndex());
		assertEquals(Arrays.asList("high", "low"), playlist.getStreamNames());
		// There are only two entries, so index 2 is past the end and gives null.
		assertNull(playlist.get(2));
	}
}
