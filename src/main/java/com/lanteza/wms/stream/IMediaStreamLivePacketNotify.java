/*
 * Hands a listener a live packet together with its stream.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFPacket;

public interface IMediaStreamLivePacketNotify
{
	public abstract void onLivePacket(IMediaStream stream, AMFPacket packet);
}
