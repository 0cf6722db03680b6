package com.lanteza.wms.webrtc.tcpsession;

import com.lanteza.wms.vhost.IVHost;

/**
 * Finds the WebRTC session that the first STUN message of a new TCP connection belongs to.
 */
public interface IWebRTCTCPSessionFactory
{
	// null if no session matches the STUN message in data
	public IWebRTCTCPSessionHolder createWebRTCTCPSessionHolder(IVHost vhost, byte[] data, int offset, int length);
}
