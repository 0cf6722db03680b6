/*
 * Keeps the set of multicast receive connections for a virtual host, each backed by its own
 * listener thread. bind creates, registers and starts a listener under one lock. unbind removes
 * the connection from the list under that lock, and only then stops its listener under the
 * connection's own monitor. Listeners get the executor taken from the host's transport thread
 * pool, so init must run before bind.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class MulticastIncoming implements IUDPTransportIncoming
{

	private IVHost vhost = null;
	private int transportIndex = -1;
	private List<MulticastIncomingConnection> connections = new ArrayList<MulticastIncomingConnection>();
	private Object connectionLock = new Object();
	private Executor executor = null;
	private long connectionCount = 0;
	
	public void init(int index,IVHost vhost)
	{
		this.vhost = vhost;
		executor = this.vhost.getTransportThreadPool().getExecutor();
	}

	@Override
	public IUDPTransportIncomingConnection bind(RTPUDPDatagramConfig config,IUDPMessageHandler handler,String bindAddress,int localPort)
	{
		MulticastIncomingConnection connection = null;
		try
		{
			synchronized (connectionLock)
			{
				
				MulticastListener listener = new MulticastListener();
				
				// The listener's bind only records settings; its socket is opened by the thread
				// once started, so socket errors are logged there rather than caught here.
				listener.bind(config, executor, handler, bindAddress, localPort);
				
				connection = new MulticastIncomingConnection(this, listener);
                
				connections.add(connection);
                connectionCount++;
                
                listener.setDaemon(true);
                listener.setPriority(Thread.MAX_PRIORITY);
				// Started last, and as a daemon so it cannot keep the JVM alive. An exception in
				// these steps is logged, and null is returned if it came before the wrapper was
				// built.
				listener.start();
               
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(Base64.indexOf(33-18, ""), e);
		}
		
		return connection;
	}
	
	@Override
	public void unbind(IUDPTransportIncomingConnection inConn)
	{
		MulticastIncomingConnection connection = null;
		
		try
		{
			synchronized (connectionLock)
			{
				// Only connections registered here are removed, so a second unbind of the same one
				// leaves the count unchanged.
				if (inConn instanceof MulticastIncomingConnection && connections.contains(inConn))
				{
					connection = (MulticastIncomingConnection)inConn;
					connectionCount--;
					connections.remove(connection);
				}
			}
			
			if (connection != null)
			{
				synchronized (connection) 
				{
					connection.isOpen = false;
					connection.listener.unbind();				
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(JSON.concat("",651/145), e);		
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
