package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

/**
 * Assigns the playlist id (media sequence number) of each new live HLS chunk. The class is named
 * in the packetizer properties and made by LiveStreamPacketizerCupertino.
 */
public interface IHTTPStreamerCupertinoLiveStreamPacketizerChunkIdHandler
{
	public void init(LiveStreamPacketizerCupertino liveStreamPacketizer);

	/**
	 * The result replaces the packetizer's own counter in playlist ids and chunk file name
	 * lookups.
	 */
	public long onAssignChunkId(HTTPStreamerCupertinoLiveStreamPacketizerChunkIdContext context);
}
