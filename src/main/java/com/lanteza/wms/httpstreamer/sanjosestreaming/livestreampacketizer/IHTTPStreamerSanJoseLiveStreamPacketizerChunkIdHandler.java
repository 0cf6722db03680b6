package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

/**
 * Assigns the fragment id of each new live HDS fragment (the id written to the bootstrap's
 * fragment run table). The class is named in the packetizer properties and made by
 * LiveStreamPacketizerSanJose.
 */
public interface IHTTPStreamerSanJoseLiveStreamPacketizerChunkIdHandler
{
	public void init(LiveStreamPacketizerSanJose liveStreamPacketizer);

	/**
	 * The returned id goes into the fragment run table. A negative id is left out of the custom-id
	 * lookup map.
	 */
	public long onAssignChunkId(HTTPStreamerSanJoseLiveStreamPacketizerChunkIdContext context);
}
