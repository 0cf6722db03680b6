/*
 * Hands a listener an H.264 video packet of a stream together with the SEI messages that go with
 * it.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.h264.H264SEIMessages;

public interface IMediaStreamH264SEINotify
{
	public abstract void onVideoH264Packet(IMediaStream stream, AMFPacket packet, H264SEIMessages seiMessages);
}
