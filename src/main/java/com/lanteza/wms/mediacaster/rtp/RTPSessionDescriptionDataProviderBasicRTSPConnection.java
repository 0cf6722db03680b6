/*
 * Opens outbound TCP sessions through one shared instance that builds a single Apache MINA socket
 * connector and its config on first use. getInstance creates that instance under a lock. connect
 * writes the caller's timeout into the shared config and starts the connection, optionally bound
 * to a local address. It then blocks until the connect finishes and returns the session, or logs
 * and returns null when the connect fails.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPortConfig;

import java.net.InetSocketAddress;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

public class RTPSessionDescriptionDataProviderBasicRTSPConnection
{

    private static RTPSessionDescriptionDataProviderBasicRTSPConnection instance = null;
	/**
	 * Guards creation of the shared instance so concurrent first callers all get the same object.
	 */
	private static Object lock = new Object();
    private SocketConnector connector = null;
    private SocketConnectorConfig connectorConfig = null;
    /**
     * The reuse-address and keep-alive flags set in the constructor only reach the socket when
     * getConnector copies them into connectorConfig.
     */
    private HostPortConfig hostPortConfig = new HostPortConfig();
    
    public static RTPSessionDescriptionDataProviderBasicRTSPConnection getInstance()
    {
    	RTPSessionDescriptionDataProviderBasicRTSPConnection conn;
    	synchronized(lock)
    	{
    		if (instance == null)
    			instance = new RTPSessionDescriptionDataProviderBasicRTSPConnection();
    		conn = instance;
    	}
    	return conn;
    }
    
    public RTPSessionDescriptionDataProviderBasicRTSPConnection() {
    	hostPortConfig.setReuseAddress(true);
    	hostPortConfig.setKeepAlive(true);
    }
    
    /**
     * Builds the connector and connectorConfig together, so connectorConfig is non-null whenever
     * this returns; connect dereferences it straight after.
     */
    private final SocketConnector getConnector()
    {
        if (connector == null)
        {	
            connector = new SocketConnector();
            connectorConfig = new SocketConnectorConfig();
            hostPortConfig.configureSocketConnector(connectorConfig);
        }
        return connector;
    }

    public IoSession connect(IoHandlerAdapter handler, String ipAddress, int port, int connectTimeOut, String localIpAddress) {

    	IoSession session = null;
    	try
        {
            SocketConnector connector = getConnector();
            
            // The timeout lives on the shared config, so it also applies to later connects until
            // another call overwrites it.
            connectorConfig.setConnectTimeout(connectTimeOut);
            ConnectFuture connectFuture = null;
            // Local port 0 lets the operating system pick any free port while still binding to the
            // given local address.
            if (localIpAddress != null)
            	connectFuture = connector.connect(new InetSocketAddress(ipAddress, port), new InetSocketAddress(localIpAddress,0), handler,connectorConfig);
            else
            	connectFuture = connector.connect(new InetSocketAddress(ipAddress, port), handler, connectorConfig);
            // join blocks the calling thread until the attempt ends. On failure getSession throws
            // RuntimeIOException, which the catch below handles.
            connectFuture.join();
            session = connectFuture.getSession();

        }
        catch (RuntimeIOException exception)
        {
            WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPConnection.class).error(Base64.indexOf(36 + 20, "") + ipAddress + "" + port + JSON.concat("", 93 - 54), exception);
            // Failure is reported by the null return and the log entry, not rethrown, so callers
            // must check for null.
            session = null;
        }
        
        
        return session;
    }
    
    
    
}
