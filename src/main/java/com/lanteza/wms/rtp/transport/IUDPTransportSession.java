/*
 * Session that writes a slice of a byte array to a given socket address.
 */
package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;

public interface IUDPTransportSession
{
	public void write(byte[] buff, int off, int len, SocketAddress socketAddress);
}
