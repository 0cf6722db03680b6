/*
 * Binds a local address and port for incoming datagrams to a handler, and releases the binding
 * again.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;

public interface IUDPTransportIncoming
{
	public IUDPTransportIncomingConnection bind(RTPUDPDatagramConfig config, IUDPMessageHandler handler, String bindAddress, int localPort);
	public void unbind(IUDPTransportIncomingConnection connection);
}
