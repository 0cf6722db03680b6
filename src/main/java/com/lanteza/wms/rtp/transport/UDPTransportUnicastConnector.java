/*
 * Pairs one MINA DatagramConnector, whose I/O work runs on the given vhost's thread pool executor,
 * with its own ExpiringSessionRecycler. Only newInstance sets the connector, so an instance made
 * with the implicit constructor returns null from getConnector.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.ExpiringSessionRecycler;
import org.apache.mina.common.IoSessionRecycler;
import org.apache.mina.transport.socket.nio.DatagramConnector;

/**
 * One MINA datagram connector (with its session recycler) that RTP ports bound for sending share.
 */
public class UDPTransportUnicastConnector
{
	private DatagramConnector connector = null;
	private IoSessionRecycler recycler = new ExpiringSessionRecycler();

	public static UDPTransportUnicastConnector newInstance(IVHost vhost)
	{
		UDPTransportUnicastConnector ret = new UDPTransportUnicastConnector();
		// The vhost's thread pool must already exist; a null pool makes this line throw.
		ret.connector = new DatagramConnector(vhost.getThreadPool().getExecutor());
		return ret;
	}

	public DatagramConnector getConnector()
	{
		return connector;
	}

	public IoSessionRecycler getRecycler()
	{
		return recycler;
	}
}
