/*
 * Receiver of a UDP transport's events: a transport session opening or closing, and a message
 * arriving from a socket address.
 */
package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;

public interface IUDPMessageHandler
{
	public void sessionOpened(IUDPTransportSession session);
	public void sessionClosed(IUDPTransportSession session);
	public void handleMessage(SocketAddress socketAddr, Object message);
}
