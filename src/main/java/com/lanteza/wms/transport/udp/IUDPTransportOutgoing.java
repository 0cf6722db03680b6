/*
 * Opens a UDP connection to a remote address and port; disconnect takes back the returned
 * connection.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;

public interface IUDPTransportOutgoing
{
	public IUDPTransportOutgoingConnection connect(RTPUDPDatagramConfig config, String remoteAddress, int remotePort);
	public void disconnect(IUDPTransportOutgoingConnection connection);
}
