package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;

/**
 * Transport session of a multicast group: writes go to the group through the listener's socket.
 */
public class RTPMulticastTransportSession implements IUDPTransportSession
{
	private RTPMulticastListener listener = null;

	public void init(RTPMulticastListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void write(byte[] buff, int off, int len, SocketAddress socketAddress)
	{
		// Writes before init, or with a null listener, are dropped without error.
		if (listener != null)
			listener.write(buff, off, len, socketAddress);
	}
}
