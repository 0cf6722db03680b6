/*
 * Opens unicast datagram sessions to remote addresses, spreading them over a fixed array of MINA
 * connectors that are created on first use. init must run first because it sizes the connector
 * array and the per-connector usage counts. connect picks the connector with the fewest open
 * connections, connects, waits for the session and records the connection. disconnect removes the
 * connection, lowers that connector's count and closes its session. connectionLock guards the list
 * and the counts.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPHandler;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.DatagramConnector;
import org.apache.mina.transport.socket.nio.DatagramConnectorConfig;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

/**
 * Unicast counterpart of {@link MulticastOutgoing}: connects datagram sessions to remote
 * addresses, spread over a fixed number of MINA connectors.
 */
public class UnicastOutgoing implements IUDPTransportOutgoing
{
	private int connectorCount = 1;
	private IVHost vhost = null;
	private DatagramConnector[] connectors = null;
	private int[] connectorUse = null;
	private List<UnicastOutgoingConnection> connections = new ArrayList<UnicastOutgoingConnection>();
	private Object connectionLock = new Object();

	/**
	 * With a count of 0 the arrays are empty, so connect fails on index 0, logs the error and
	 * returns null.
	 */
	public void init(int connectorCount, IVHost vhost)
	{
		this.connectorCount = connectorCount;
		this.connectors = new DatagramConnector[connectorCount];
		this.connectorUse = new int[connectorCount];
		this.vhost = vhost;
	}

	@Override
	public IUDPTransportOutgoingConnection connect(RTPUDPDatagramConfig config, String remoteAddress, int remotePort)
	{
		UnicastOutgoingConnection connection = null;
		try
		{
			synchronized (connectionLock)
			{
				// Picks the least-used connector, with ties going to the lowest index; for
				// example, uses {2,1,1} pick index 1.
				int index = 0;
				for (int i = 1; i < connectorCount; i++)
				{
					if (connectorUse[i] < connectorUse[index])
						index = i;
				}
				// Each connector is built once and runs on the vhost's transport executor.
				if (connectors[index] == null)
					connectors[index] = new DatagramConnector(vhost.getTransportThreadPool().getExecutor());

				DatagramConnectorConfig connectorConfig = new DatagramConnectorConfig();
				if (config != null && connectorConfig.getSessionConfig() instanceof DatagramSessionConfig)
					config.configureSessionConfig(connectorConfig.getSessionConfig());

				RTPUDPHandler handlerAdapter = new RTPUDPHandler(null, null, null);
				ConnectFuture connectFuture = connectors[index].connect(new InetSocketAddress(remoteAddress, remotePort), handlerAdapter, connectorConfig);
				// Blocks until the connect completes while still holding connectionLock, so other
				// connects and disconnects wait for it.
				connectFuture.join();

				connection = new UnicastOutgoingConnection(this, connectors[index], index, handlerAdapter, connectFuture);
				connections.add(connection);
				// The count rises only after a successful connect; on any exception nothing is
				// recorded and null is returned.
				connectorUse[index]++;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error("UnicastOutgoing.connect: ", e);
		}
		return connection;
	}

	@Override
	public void disconnect(IUDPTransportOutgoingConnection connection)
	{
		UnicastOutgoingConnection conn = null;
		synchronized (connectionLock)
		{
			// Only a connection still in the list is counted down, so disconnecting the same
			// connection twice changes the counts once.
			if (connection instanceof UnicastOutgoingConnection && connections.remove(connection))
			{
				conn = (UnicastOutgoingConnection)connection;
				connectorUse[conn.connectorIndex]--;
			}
		}
		if (conn != null)
		{
			// The session is closed outside connectionLock, under the connection's own monitor.
			synchronized (conn)
			{
				conn.isOpen = false;
				IoSession session = conn.connectFuture.getSession();
				if (session != null)
					session.close();
			}
		}
	}
}
