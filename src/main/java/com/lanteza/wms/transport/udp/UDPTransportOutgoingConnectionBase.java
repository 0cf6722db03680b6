/*
 * Shared fields of outgoing UDP connections: owning transport, multicast flag, open flag.
 */
package com.lanteza.wms.transport.udp;

public abstract class UDPTransportOutgoingConnectionBase implements IUDPTransportOutgoingConnection
{
	public IUDPTransportOutgoing parent = null;
	public boolean isMulticast = false;
	public boolean isOpen = true;
}
