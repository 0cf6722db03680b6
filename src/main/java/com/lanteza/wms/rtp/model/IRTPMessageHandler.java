/*
 * Receives one message, as a slice of a byte array, along with the socket address it came from.
 */
package com.lanteza.wms.rtp.model;

import java.net.SocketAddress;

public interface IRTPMessageHandler
{
	public void handleMessage(SocketAddress address, byte[] message, int offset, int length);
}
