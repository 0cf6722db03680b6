/*
 * Pairs one MINA DatagramAcceptor, whose I/O work runs on the given vhost's thread pool executor,
 * with its own ExpiringSessionRecycler. Only newInstance sets the acceptor, so an instance made
 * with the implicit constructor returns null from getAcceptor.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.ExpiringSessionRecycler;
import org.apache.mina.common.IoSessionRecycler;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;

/**
 * One MINA datagram acceptor (with its session recycler) that RTP ports bound for receiving share.
 */
public class UDPTransportUnicastAcceptor
{
	private DatagramAcceptor acceptor = null;
	private IoSessionRecycler recycler = new ExpiringSessionRecycler();

	public static UDPTransportUnicastAcceptor newInstance(IVHost vhost)
	{
		UDPTransportUnicastAcceptor ret = new UDPTransportUnicastAcceptor();
		// The vhost's thread pool must already exist; a null pool makes this line throw.
		ret.acceptor = new DatagramAcceptor(vhost.getThreadPool().getExecutor());
		return ret;
	}

	public DatagramAcceptor getAcceptor()
	{
		return acceptor;
	}

	public IoSessionRecycler getRecycler()
	{
		return recycler;
	}
}
