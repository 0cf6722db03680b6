/*
 * Callbacks for a live stream packetizer's creation and initialization, each with the stream name,
 * and for its destruction.
 */
package com.lanteza.wms.stream.livepacketizer;

public interface ILiveStreamPacketizerActionNotify
{
	public abstract void onLiveStreamPacketizerCreate(ILiveStreamPacketizer liveStreamPacketizer, String streamName);

	public abstract void onLiveStreamPacketizerInit(ILiveStreamPacketizer liveStreamPacketizer, String streamName);

	public abstract void onLiveStreamPacketizerDestroy(ILiveStreamPacketizer liveStreamPacketizer);
}
