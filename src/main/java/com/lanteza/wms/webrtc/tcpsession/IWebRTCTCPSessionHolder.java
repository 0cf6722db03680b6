package com.lanteza.wms.webrtc.tcpsession;

import org.apache.mina.common.IoSession;

/**
 * A WebRTC session carried over a TCP connection of the server (ICE-TCP).
 */
public interface IWebRTCTCPSessionHolder
{
	public void init();
	public void setIoSession(IoSession ioSession);

	// handles the complete frames in the data; returns the number of bytes used
	public int messageReceived(byte[] buf, int offset, int len);

	/**
	 * WebRTCRequestAdapter calls this on idle events and sessionClosed when the connection closes.
	 */
	public void sessionIdle();
	public void sessionClosed();
}
