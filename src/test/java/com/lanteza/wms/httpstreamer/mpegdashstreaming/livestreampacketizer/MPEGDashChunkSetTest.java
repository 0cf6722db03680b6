/*
 * Checks how MPEGDashChunkSet trims each track and how it finds a video or audio chunk by time. A
 * helper builds each chunk from a track type, an id, a start timecode and a duration, and the
 * chunk is then put under its id.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class MPEGDashChunkSetTest
{
	/**
	 * The tests pass type 1 for video chunks and 2 for audio chunks.
	 */
	private static MPEGDashDashChunk chunk(int type, long id, long timecode, long duration)
	{
		MPEGDashDashChunk chunk = new MPEGDashDashChunk(type, id);
		chunk.setTimecode(timecode);
		chunk.setDuration(duration);
		return chunk;
	}

	@Test
	public void trimKeepsNewestSegmentsOfEachTrack()
	{
		MPEGDashChunkSet chunkSet = new MPEGDashChunkSet();
		// Video gets ids 1 to 7, each 90000 long and starting at id times 90000, and audio only
		// gets ids 4 to 7, each 48000 long.
		for(long id = 1; id <= 7; id++)
		{
			chunkSet.putVideoChunk(id, chunk(1, id, id * 90000, 90000));
			if (id > 3)
				chunkSet.putAudioChunk(id, chunk(2, id, id * 48000, 48000));
		}

		// Trimming to 3 keeps ids 5 to 7 in each track, so audio drops id 4 and video drops ids 1
		// to 4.
		chunkSet.trim(3);

		assertEquals(5, chunkSet.getVideoChunkIDFirst());
		assertEquals(7, chunkSet.getVideoChunkIDLast());
		assertEquals(5, chunkSet.getAudioChunkIDFirst());
		assertEquals(3, chunkSet.getChunkCountVideo());
		assertNull(chunkSet.getVideoChunk(4));
	}

	@Test
	public void chunkByTimeFindsTheSegmentHoldingTheTime()
	{
		MPEGDashChunkSet chunkSet = new MPEGDashChunkSet();
		MPEGDashDashChunk first = chunk(1, 1, 0, 900);
		MPEGDashDashChunk second = chunk(1, 2, 900, 900);
		chunkSet.putVideoChunk(1L, first);
		chunkSet.putVideoChunk(2L, second);

		// A chunk covers its start up to, but not including, start plus duration: 900 falls in the
		// second chunk, 899 in the first, and 1800 in neither.
		assertSame(second, chunkSet.getVideoChunkByTime(900));
		assertSame(first, chunkSet.getVideoChunkByTime(899));
		assertNull(chunkSet.getVideoChunkByTime(1800));
		// No audio chunk was put, so any time gives null.
		assertNull(chunkSet.getAudioChunkByTime(0));
	}
}
