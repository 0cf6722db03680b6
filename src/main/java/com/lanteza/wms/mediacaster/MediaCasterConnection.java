/*
 * Opens outbound TCP sessions for media casters through one MINA SocketConnector per instance. The
 * connector and its config are created on first use from the virtual host's media caster settings
 * and thread pool, then reused. connect blocks until the attempt finishes and returns the session,
 * optionally binding a local host and port first.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

public class MediaCasterConnection
{
	private VHost vhost = null;
	private SocketConnector connector = null;
	private SocketConnectorConfig connectorConfig = null;
	
	public MediaCasterConnection(VHost vhost)
	{
		this.vhost = vhost;
	}
	/**
	 * Lazily creates the connector with the configured processor count and the host's executor,
	 * and fills connectorConfig at the same time; connect needs this call to have set
	 * connectorConfig before passing it on.
	 */
	private final SocketConnector getConnector()
	{
		if (connector == null)
		{
			connector = new SocketConnector(vhost.getMediaCasterSettings().getMediaCasterProcessorCount(), vhost.getThreadPool().getExecutor());
			connectorConfig  = new SocketConnectorConfig();
			vhost.getMediaCasterSettings().getMediaCasterHostPortConfig().configureSocketConnector(connectorConfig);
		}
		return(connector);
	}

	public IoSession connect(IoHandlerAdapter ioHandlerAdapter, String connectToHost, int connectToPort, int port) throws RuntimeIOException
	{
		return connect(ioHandlerAdapter,connectToHost,connectToPort,port, null);
	}
	
	public IoSession connect(IoHandlerAdapter ioHandlerAdapter, String connectToHost, int connectToPort, int port, String localAddr) throws RuntimeIOException
	{
       SocketConnector connector = this.getConnector();
       IoSession session = null;

       ConnectFuture connFuture;
       if (localAddr != null)
       {

		// localAddr is host or host:port. For "name:5000" the bind is name and port 5000, while
		// "name" alone or "name:abc" binds port 0, leaving the choice of port to the system.
		int localPort=0;
		String localHost = localAddr;
		int i = localHost.indexOf(":");
		if (i >= 0)
		{
			try
			{
				localPort = Integer.parseInt(localHost.substring(i+1));
			}
			catch(Exception e)
			{
				localPort = 0;
			}
			localHost = localHost.substring(0, i);
		}
		connFuture = connector.connect(new InetSocketAddress(connectToHost, connectToPort), new InetSocketAddress(localHost,localPort), ioHandlerAdapter, connectorConfig);
       }
       else
       {
       	connFuture = connector.connect(new InetSocketAddress(connectToHost, connectToPort), ioHandlerAdapter, connectorConfig);
       }

       // Waits for the connect attempt to complete; a failure surfaces from getSession as the
       // declared RuntimeIOException.
       connFuture.join();
       session = connFuture.getSession();

       return session;
	}
}
