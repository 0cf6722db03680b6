/*
 * Opens multicast send sockets for a virtual host and spreads the connections over a fixed pool of
 * shared UDPSender instances. init sizes the pool and takes the executor the senders use, so it
 * must run before connect. connect and disconnect keep the connection list, the total count and
 * each sender's load count in step under connectionLock. A connection's socket is closed only
 * after it leaves the list.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class MulticastOutgoing implements IUDPTransportOutgoing
{	
	/**
	 * Load per sender below which new connections keep going to the first such sender, before the
	 * pool falls back to the least loaded one.
	 */
	public static int MINCONNECTIONS = 20;
	
	
	class ConnectorHolder
	{
		public int count = 0;
		public UDPSender sender = null;
		
		public ConnectorHolder(final UDPSender sender)
		{
			this.sender = sender;
		}
	}
	
	private int connectorCount = -1;
	private IVHost vhost = null;
	private Executor executor = null;
	
	private ConnectorHolder[] connectorHolders = null;
	
	private List<MulticastOutgoingConnection> connections = new ArrayList<MulticastOutgoingConnection>();
	private Object connectionLock = new Object();
	private long connectionCount = 0;
	
	
	public void init(int connectorCount, IVHost vhost)
	{
		this.connectorCount = connectorCount;
		connectorHolders = new ConnectorHolder[connectorCount];
		this.vhost = vhost;
		executor = this.vhost.getTransportThreadPool().getExecutor();
	}
	
	/**
	 * Caller must hold connectionLock. Picks the first empty slot (creating its sender) or the
	 * first holder under MINCONNECTIONS, otherwise the first lowest count; with counts 20, 25 and
	 * 22 and MINCONNECTIONS 20 it returns 0. With a pool size of 0 it returns 0 for an empty
	 * array, so connect fails and returns null.
	 */
	private final int acquireConnectorIndex() 
	{
		int lowest = 0;
		int lowestCount = Integer.MAX_VALUE;
		for(int i=0; i<connectorCount; i++)
		{
			if (connectorHolders[i] == null)
			{
				connectorHolders[i] = new ConnectorHolder(new UDPSender(executor));
				lowest = i;
				break;
			}
			else if (connectorHolders[i].count < MINCONNECTIONS)
			{
				lowest = i;
				break;
			}
			else if (connectorHolders[i].count < lowestCount)
			{
				lowestCount = connectorHolders[i].count;
				lowest = i;
			}
		}
		
		return lowest;
	}

	@Override
	public IUDPTransportOutgoingConnection connect(RTPUDPDatagramConfig config, String remoteAddress, int remotePort)
	{
		MulticastOutgoingConnection connection = null;
		MulticastSocket mcSocket = null; 
		try
		{
			synchronized (connectionLock)
			{
				
				int connectorIndex = acquireConnectorIndex();				
				ConnectorHolder connector = connectorHolders[connectorIndex];
				
				InetAddress mcAddress = InetAddress.getByName(remoteAddress);
				// The socket is bound to the remote port and joins the remote group; the
				// connection sends through this socket.
				mcSocket = new MulticastSocket(remotePort);
				
				mcSocket.setTrafficClass(config.getTrafficClass());
				mcSocket.setReceiveBufferSize(config.getReceiveBufferSize());
				mcSocket.setSendBufferSize(config.getSendBufferSize());
				mcSocket.setReuseAddress(config.isReuseAddress());
				mcSocket.setSoTimeout(config.getMulticastTimeout());
				mcSocket.joinGroup(mcAddress);
				
				connection = new MulticastOutgoingConnection(this, mcSocket, connector.sender, connectorIndex); 
				connections.add(connection);
                // Counts rise only after the connection is built, so a failed connect leaves them
                // unchanged, though a newly created holder stays in the pool with count 0.
                connector.count++;
                connectionCount++;
					
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MulticastOutgoing.class).error(JSON.concat("",-16- -10), e);
		}
		
		// On failure the partly configured socket is closed here.
		if (connection == null)
		{
			try
			{
				if (mcSocket !=  null)
					mcSocket.close();
			}
			catch (Exception e1)
			{
			}
			mcSocket = null;
		}
				
		return connection;
	}
	public void disconnect(IUDPTransportOutgoingConnection connection)
	{
		MulticastOutgoingConnection conn = null;
		MulticastSocket mcSocket = null;
		
		try
		{
			synchronized (connectionLock)
			{
				// Unknown or already removed connections are ignored, so repeated disconnects do
				// not lower the counts twice.
				if (connection instanceof MulticastOutgoingConnection && connections.contains(connection))
				{
					
					conn = (MulticastOutgoingConnection)connection;
					ConnectorHolder connector = connectorHolders[conn.connectorIndex];					
					connector.count--;
					connectionCount--;
					mcSocket = conn.socket;
					connections.remove(conn);

				}
				
			}
								
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MulticastOutgoing.class).error(JSON.concat("",-44-12), e);
		}
		
		if(conn != null)
		{
			// This holds the connection's monitor, which its send methods also lock, so no send
			// runs while isOpen is cleared and the socket closed.
			synchronized (conn) 
			{
				conn.isOpen = false;
				
				try
				{
					if (mcSocket != null)
						mcSocket.close();
					
					mcSocket = null;
				}
				catch (Exception e)
				{
				}
				
			}
		}
	}
	
	public long getConnectionCount()
	{
		synchronized (connectionLock)
		{
			return connectionCount;
		}
	}
	
}
