package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

/**
 * VOD action listener that is also told of each data packet of a chunk; the ID3 frames it adds to
 * packetFrames are written into the chunk.
 */
public interface IHTTPStreamerCupertinoVODActionNotify2 extends IHTTPStreamerCupertinoVODActionNotify
{
	/**
	 * The listener adds ID3 frames to packetFrames rather than reading from it. The audioOnly
	 * forms of onFillChunkStart and onFillChunkEnd still apply.
	 */
	public void onFillChunkDataPacket(IHTTPStreamerCupertinoIndex playlist, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean audioOnly, AMFPacket packet, ID3Frames packetFrames);
}
