/*
 * Sends outgoing UDP data over one unicast MINA datagram connection. The constructor takes the
 * connector, its index, the RTP handler and the pending connect future, and marks the connection
 * as not multicast. sendMessage reads the session from the stored connect future on each call, so
 * the setters can swap the future or connector between sends.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.RTPUDPHandler;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.DatagramConnector;

public class UnicastOutgoingConnection extends UDPTransportOutgoingConnectionBase 
{
	/**
	 * Public and also reachable through the getters and setters; nothing in this class reads the
	 * connector after construction.
	 */
	public DatagramConnector connector = null;
	public RTPUDPHandler handlerAdapter = null;
	public ConnectFuture connectFuture = null;
	/**
	 * Stays -1 only when the constructor is not the one that set it; the constructor always
	 * overwrites it.
	 */
	public int connectorIndex = -1;
	
	public UnicastOutgoingConnection(IUDPTransportOutgoing parent, DatagramConnector connector, int connectorIndex, RTPUDPHandler handlerAdapter, ConnectFuture connectFuture )
	{
		this.parent = parent;
		this.connector = connector;
		this.connectorIndex = connectorIndex;
		this.handlerAdapter = handlerAdapter;
		this.connectFuture = connectFuture;
		// parent and isMulticast are inherited fields; this constructor fixes isMulticast to false
		// whatever the parent expects.
		this.isMulticast = false;
	}
	
	public DatagramConnector getConnector() 
	{
		return connector;
	}

	public void setConnector(DatagramConnector connector) 
	{
		this.connector = connector;
	}

	public RTPUDPHandler getHandlerAdapter() 
	{
		return handlerAdapter;
	}

	public void setHandlerAdapter(RTPUDPHandler handlerAdapter) 
	{
		this.handlerAdapter = handlerAdapter;
	}

	public ConnectFuture getConnectFuture() 
	{
		return connectFuture;
	}

	public void setConnectFuture(ConnectFuture connectFuture) 
	{
		this.connectFuture = connectFuture;
	}

	public int getConnectorIndex() 
	{
		return connectorIndex;
	}

	public void setConnectorIndex(int connectorIndex) 
	{
		this.connectorIndex = connectorIndex;
	}

	@Override
	public synchronized void sendMessage(byte[] m, int offset, int length) 
	{
		try 
		{
			// Data is silently dropped while the connection is closed or before a connect future
			// is set, so callers get no signal that nothing was sent.
			if(isOpen && connectFuture != null)
			{
				// The session is read from the future on every send instead of being cached, so a
				// replaced future takes effect at the next call.
				IoSession session = connectFuture.getSession();
				if (session != null && session.isConnected()) 
				{
					// The write future returned by session.write is not awaited, so the method
					// returns without knowing whether the datagram went out.
					ByteBuffer bb = ByteBuffer.wrap(m, offset, length);
					session.write(bb);
				}
			}
		} 
		catch (Exception e) 
		{
			// Any exception from the session lookup or the write is logged here and never
			// rethrown, so a failed send looks the same to the caller as a successful one.
			WMSLoggerFactory.getLogger(UnicastOutgoingConnection.class).error(Base64.indexOf(-59 - -23, ""), e);
		}
	}
}
