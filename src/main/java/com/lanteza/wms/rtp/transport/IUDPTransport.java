/*
 * Contract of a UDP transport. bind opens a socket for a local and target address and a direction,
 * using a datagram config and a message handler, and returns the bound address; unbind takes that
 * address back. The setters and copyContext carry the shared settings that UDPTransportBase holds.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.rtp.model.RTPContext;

import java.net.InetAddress;
import java.net.InetSocketAddress;

public interface IUDPTransport
{
	public InetSocketAddress bind(RTPUDPDatagramConfig cfg, IUDPMessageHandler handler, String localIp, int localPort, String targetIp, int targetPort, int direction);
	public void unbind(InetSocketAddress socketAddress);
	public void unbindAll();
	public void copyContext(UDPTransportBase transport);
	public void setRTPContext(RTPContext rtpContext);
	public void setTimeToLive(int timeToLive);
	public void setMulticastInterfaceAddress(InetAddress multicastInterfaceAddress);
	public void setLoggingContextStr(String loggingContextStr);
}
