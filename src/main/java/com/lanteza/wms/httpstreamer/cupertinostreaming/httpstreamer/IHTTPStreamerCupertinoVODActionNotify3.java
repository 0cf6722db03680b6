package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

/**
 * VOD action listener told of chunk fills with the full rendition (audio only, video only,
 * audio/video or key frames only) instead of an audio-only flag.
 */
public interface IHTTPStreamerCupertinoVODActionNotify3 extends IHTTPStreamerCupertinoVODActionNotify
{
	/**
	 * These overloads take the rendition where the base interface takes audioOnly. Java still
	 * requires implementers to supply the inherited audioOnly methods, so both forms must be
	 * written.
	 */
	public void onFillChunkStart(IHTTPStreamerCupertinoIndex playlist, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, CupertinoStreamingRendition rendition);

	public void onFillChunkEnd(IHTTPStreamerCupertinoIndex playlist, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, CupertinoStreamingRendition rendition);

	/**
	 * This matches the data-packet call of IHTTPStreamerCupertinoVODActionNotify2 but takes the
	 * rendition. This interface does not extend that one.
	 */
	public void onFillChunkDataPacket(IHTTPStreamerCupertinoIndex playlist, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, CupertinoStreamingRendition rendition, AMFPacket packet, ID3Frames packetFrames);
}
