package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

/**
 * Data handler told of the whole life of each live HLS chunk: its start, each media and data
 * packet (the ID3 frames added to id3Frames are written into the chunk) and its end.
 */
public interface IHTTPStreamerCupertinoLivePacketizerDataHandler2
{
	public void onFillChunkStart(LiveStreamPacketizerCupertinoChunk chunk);

	public void onFillChunkMediaPacket(LiveStreamPacketizerCupertinoChunk chunk, CupertinoPacketHolder holder, AMFPacket packet);

	/**
	 * Called once per enabled rendition, each with its own id3Frames. Exceptions are caught and
	 * logged.
	 */
	public void onFillChunkDataPacket(LiveStreamPacketizerCupertinoChunk chunk, CupertinoPacketHolder holder, AMFPacket packet, ID3Frames id3Frames);

	/**
	 * chunk can be null. timecode is the next chunk's start.
	 */
	public void onFillChunkEnd(LiveStreamPacketizerCupertinoChunk chunk, long timecode);
}
