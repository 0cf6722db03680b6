/*
 * An outgoing UDP connection that sends len bytes of buffer from offset.
 */
package com.lanteza.wms.transport.udp;

public interface IUDPTransportOutgoingConnection
{
	public void sendMessage(byte[] buffer, int offset, int len);
}
