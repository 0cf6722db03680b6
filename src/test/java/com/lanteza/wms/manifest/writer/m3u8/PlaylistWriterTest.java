/*
 * Checks the text that MediaPlaylist.getManifest writes. One test covers a low-latency playlist
 * with parts, a map and a preload hint. Another covers target duration and the end-of-list tag. A
 * third checks that PlaylistWriter.write reports success or failure of the underlying stream as a
 * boolean.
 */
package com.lanteza.wms.manifest.writer.m3u8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.manifest.model.m3u8.MediaPlaylist;
import com.lanteza.wms.manifest.model.m3u8.Segment;
import com.lanteza.wms.manifest.model.m3u8.tag.TagModel;
import com.lanteza.wms.manifest.model.m3u8.tag.TagModelPreloadHintPart;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;

import org.junit.Test;

public class PlaylistWriterTest
{
	private static TagModel part(String duration, String uri, boolean independent)
	{
		// The third argument of setAttribute decides quoting: DURATION is written bare and URI is
		// written in quotes, as the expected text shows.
		TagModel tag = new TagModel("EXT-X-PART").setAttribute("DURATION", duration, false).setAttribute("URI", uri, true);
		// INDEPENDENT=YES is added only for parts flagged independent, so the part of segment 11
		// omits it.
		if (independent)
			tag.setAttribute("INDEPENDENT", "YES", false);
		return tag;
	}
	
	@Test
	public void writesLowLatencyMediaPlaylist()
	{
		MediaPlaylist playlist = new MediaPlaylist();
		playlist.setVersion(9);
		playlist.setTargetDuration(6);
		playlist.setPartTargetDuration(1.0);
		// The preload hint is added first among the playlist tags but is written last, after the
		// parts of the unfinished segment.
		playlist.addTag(new TagModelPreloadHintPart("p_11_1.m4s"));
		playlist.addTag(new TagModel("EXT-X-SERVER-CONTROL").setAttribute("CAN-BLOCK-RELOAD", "YES", false));
		
		Segment complete = new Segment(10);
		complete.addTag(new TagModel("EXT-X-MAP").setAttribute("URI", "init.mp4", true));
		complete.addPartialSegment(part("1.000", "p_10_0.m4s", true));
		complete.setUri(URI.create("s_10.m4s"));
		// 5.9946 is written as 5.995, rounded to three decimals.
		complete.setDuration(5.9946);
		playlist.addSegment(complete);
		
		// Segment 11 has no URI or duration, so only its part line appears, with no EXTINF.
		Segment current = new Segment(11);
		current.addPartialSegment(part("0.980", "p_11_0.m4s", false));
		playlist.addSegment(current);
		
		assertEquals("#EXTM3U\n"
				+ "#EXT-X-VERSION:9\n"
				+ "#EXT-X-TARGETDURATION:6\n"
				+ "#EXT-X-PART-INF:PART-TARGET=1.000\n"
				+ "#EXT-X-MEDIA-SEQUENCE:10\n"
				+ "#EXT-X-SERVER-CONTROL:CAN-BLOCK-RELOAD=YES\n"
				+ "#EXT-X-MAP:URI=\"init.mp4\"\n"
				+ "#EXT-X-PART:DURATION=1.000,URI=\"p_10_0.m4s\",INDEPENDENT=YES\n"
				+ "#EXTINF:5.995,\n"
				+ "s_10.m4s\n"
				+ "#EXT-X-PART:DURATION=0.980,URI=\"p_11_0.m4s\"\n"
				+ "#EXT-X-PRELOAD-HINT:TYPE=PART,URI=\"p_11_1.m4s\"\n", playlist.getManifest());
	}
	
	@Test
	public void targetDurationCoversLongestSegmentAndEndedPlaylistIsClosed()
	{
		MediaPlaylist playlist = new MediaPlaylist();
		// The target duration is set to 2, but the manifest shows 7, enough to cover the 6.6
		// second segment.
		playlist.setTargetDuration(2);
		playlist.setEndList(true);
		Segment segment = new Segment(0);
		segment.setUri(URI.create("s_0.ts"));
		segment.setDuration(6.6);
		playlist.addSegment(segment);
		
		String text = playlist.getManifest();
		assertTrue(text, text.contains("#EXT-X-TARGETDURATION:7\n"));
		// No part target duration was set, so no PART-INF line is written.
		assertFalse(text, text.contains("PART-INF"));
		assertTrue(text, text.endsWith("s_0.ts\n#EXT-X-ENDLIST\n"));
	}
	
	@Test
	public void reportsAFailedWrite()
	{
		// Every byte written throws, so the writer must catch the IOException and return false.
		OutputStream broken = new OutputStream()
		{
			@Override
			public void write(int b) throws IOException
			{
				throw new IOException("closed");
			}
		};
		assertFalse(new PlaylistWriter(broken, "test").write(new MediaPlaylist()));
		assertTrue(new PlaylistWriter(new ByteArrayOutputStream(), "test").write(new MediaPlaylist()));
	}
}
