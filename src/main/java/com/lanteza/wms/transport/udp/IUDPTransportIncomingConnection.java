package com.lanteza.wms.transport.udp;

/**
 * A bound incoming UDP address, as handed out by {@link IUDPTransportIncoming#bind} and given back to unbind.
 */
public interface IUDPTransportIncomingConnection
{
}
