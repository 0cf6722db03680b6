/*
 * Handle for a multicast binding: the MulticastIncoming that made it, its MulticastListener, and
 * whether it is still open (open on creation).
 */
package com.lanteza.wms.transport.udp;

public class MulticastIncomingConnection implements IUDPTransportIncomingConnection
{
	public MulticastIncoming parent = null;
	public MulticastListener listener = null;
	public boolean isOpen = true;

	public MulticastIncomingConnection(MulticastIncoming parent, MulticastListener listener)
	{
		this.parent = parent;
		this.listener = listener;
	}
}
