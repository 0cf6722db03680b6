/*
 * Decides, per packetizer name and stream, whether the stream is packetized.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.wms.stream.IMediaStream;

public interface ILiveStreamPacketizerControl
{
	public abstract boolean isLiveStreamPacketize(String packetizerName, IMediaStream stream);
}
