package com.lanteza.wms.webrtc.model;

import java.net.SocketAddress;

/**
 * A packet of a WebRTC session on its way in or out: the bytes, the peer address, the message
 * handler it belongs to (-1 when any handler of the session may send it) and its kind.
 */
public class WebRTCTransportPacket
{
	public enum MESSAGE_TYPE
	{
		DTLS, STUN, RTCP_RTP
	}

	/**
	 * Only buffer[offset, offset + len) is the packet; the array may hold other bytes around it.
	 */
	public byte[] buffer = null;
	public int offset = 0;
	public int len = 0;
	public SocketAddress socketAddr = null;
	public long handlerId = -1;
	public MESSAGE_TYPE messageType = null;

	public WebRTCTransportPacket(byte[] buffer, int offset, int len, SocketAddress socketAddr, long handlerId, MESSAGE_TYPE messageType)
	{
		this.buffer = buffer;
		this.offset = offset;
		this.len = len;
		this.socketAddr = socketAddr;
		this.handlerId = handlerId;
		this.messageType = messageType;
	}

	// the whole array is the packet
	public WebRTCTransportPacket(byte[] buffer, SocketAddress socketAddr, long handlerId, MESSAGE_TYPE messageType)
	{
		// buffer must not be null, since its length is read here.
		this(buffer, 0, buffer.length, socketAddr, handlerId, messageType);
	}
}
