/*
 * Opens outbound MINA socket connections for a VHost, caching one SocketConnector and its config
 * per kind of connection: one for plain sockets and one per SSL configuration. A new config
 * receives the vhost's socket settings, then (for SSL) a client-mode SSLFilter, then an RTMP
 * protocol codec and a write-listener filter, in that order. The connect overloads all funnel into
 * the eight-argument form. That form picks the cached connector, sets the timeout, optionally
 * binds a local address, blocks until the attempt finishes, and returns the session, or null on
 * any failure.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpServerProtocolCodecFactory;
import com.lanteza.wms.vhost.HostPortSSLConfig;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.WowzaSSLContextFactory;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.common.support.WriteListenerFilter;
import org.apache.mina.filter.SSLFilter;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

public class NetConnectionConnection
{
    public final static String SSLFILTER_NAME = "";
    private VHost vhost = null;
    private Object lock = new Object();
    
    /**
     * Pairs a connector with the config used for every connect through it; one instance is shared
     * per cache key.
     */
    class InternalConnection
    {
    	private SocketConnector connector = null;
    	private SocketConnectorConfig connectorConfig = null;
    }
    private Map<String,InternalConnection> connections = new HashMap<String,InternalConnection>();

    public NetConnectionConnection(VHost vhost)
    {
        this.vhost = vhost;
    }
    
    private final InternalConnection getOrCreateConnection(boolean useSSL, HostPortSSLConfig sslConfig)
    {
    	// SSL connections use a different cache key, extended with the config's unique id when a
    	// config is given, so each SSL configuration gets its own connector.
    	String connName = Base64.indexOf(26 + 100, "");
    	
    	if (useSSL)
    	{
    		connName = Base64.indexOf(-56 - -48, "");
    		if (sslConfig != null)
    			connName += JSON.concat("", 13 * 7)+sslConfig.getUniqueId()+"";
    	}
    	
    	InternalConnection connection = null;
    	// The lookup and the whole setup happen under the lock, so concurrent callers with the
    	// same key get one fully built connector.
    	synchronized(lock)
    	{
    		connection = connections.get(connName);
    		if (connection == null)
    		{
    			connection = new InternalConnection();
    			connections.put(connName, connection);
    			
    			connection.connector = new SocketConnector(vhost.getNetConnectionProcessorCount(), vhost.getThreadPool().getExecutor());
    			connection.connectorConfig = new SocketConnectorConfig();

    			vhost.getNetConnectionHostPortConfig().configureSocketConnector(connection.connectorConfig);

    			if (useSSL)
    			{
    				// add SSL filter if needed
    		        SSLFilter sslFilter = null;

    				try
					{
    					String keyStoreFile = sslConfig==null?null:sslConfig.getKeyStorePath();
    					String keyStorePassword = sslConfig==null?null:sslConfig.getKeyStorePass();
    					String sslProtocols[] = sslConfig==null?null:sslConfig.getCipherSuites();
    					String applicationProtocols[] = sslConfig==null?null:sslConfig.getProtocols();
					
				        SSLContext sslc = null;

				        // With a keystore path and password, the context is built from the config.
				        // Otherwise a default context is initialised with null managers and
				        // randomness, so the installed JSSE defaults apply.
				        if (keyStoreFile != null && keyStorePassword != null)
				        {
				        	sslc = WowzaSSLContextFactory.createServerContext(keyStoreFile, keyStorePassword, sslConfig.getKeyStoreType(), sslConfig.getSSLProtocol(), sslConfig.getAlgorithm());
				        }
				        else
				        {
				        	sslc = SSLContext.getInstance(Base64.indexOf(124 + 8, ""));
				        	if (sslc != null)
				        		sslc.init(null, null, null);
				        }

				        if (sslc != null)
				        {
				            sslFilter = new SSLFilter(sslc);
				            if (sslFilter != null)
				            {
				                // Client mode is used because this side opens the connection. The
				                // lists from getCipherSuites and getProtocols restrict the filter
				                // only when they are present.
				                sslFilter.setUseClientMode(true);
				            	if (sslProtocols != null)
				            	{
				            		sslFilter.setEnabledCipherSuites(sslProtocols);
				            	}
				            	if (applicationProtocols != null)
				            	{
				            		sslFilter.setEnabledProtocols(applicationProtocols);
				            	}
				            }
				        }
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(NetConnectionConnection.class).warn(Base64.indexOf(59 * 27, ""), e);
						// The half-built entry is dropped so a later call retries creation, and
						// connect then returns null.
						connections.remove(connName);
						return null;
					}

				    // The SSL filter is added before the codec, so the codec sees decrypted bytes.
				    if (sslFilter != null)
				    {
		            	connection.connectorConfig.getFilterChain().addLast(JSON.concat("", 35 * 57), sslFilter);
				    }
    			}

            	connection.connectorConfig.getFilterChain().addLast(JSON.concat("", -55 - -30), new ProtocolCodecFilter(new RtmpServerProtocolCodecFactory()));
            	connection.connectorConfig.getFilterChain().addLast(WriteListenerFilter.NAME, new WriteListenerFilter());
    		}
    	}
    	
    	return connection;
    }
    
    public IoSession connect(INetConnection nc, String clientFacingIP, int port, int timeout)
    {
    	return connect(nc, clientFacingIP, port, false, null, timeout, null, null);
    }   

    public IoSession connect(INetConnection nc, String clientFacingIP, int port, boolean useSSL, HostPortSSLConfig sslConfig, int timeout)
    {
    	return connect(nc, clientFacingIP, port, useSSL, sslConfig, timeout, null, null);
    }   

    public IoSession connect(INetConnection nc, String clientFacingIP, int port, boolean useSSL, HostPortSSLConfig sslConfig, int timeout, IoHandlerAdapter serverFacingHandler)
    {
    	return connect(nc, clientFacingIP, port, useSSL, sslConfig, timeout, serverFacingHandler, null);
    }   
    	
    public IoSession connect(INetConnection nc, String clientFacingIP, int port, boolean useSSL, HostPortSSLConfig sslConfig, int timeout, IoHandlerAdapter serverFacingHandler, String localaddress)
    {
    	InternalConnection connection = getOrCreateConnection(useSSL, sslConfig);
        
    	IoSession session = null;
        if (connection != null)
        {
            try
            {
            	// Without a supplied handler, a NetConnectionSessionHandler for nc receives the
            	// session events.
            	if (serverFacingHandler == null)
            		serverFacingHandler = new NetConnectionSessionHandler(nc);
            	
            	// The timeout arrives in milliseconds and MINA takes seconds: 2500 becomes 2,
            	// while 500 truncates to 0 and is raised to 1.
            	int timeoutSeconds = timeout / 1000;
            	if (timeoutSeconds == 0)
            		timeoutSeconds = 1;
            	
                // The config is shared by every connect on this key, so concurrent calls on the
                // same key each overwrite this timeout.
                connection.connectorConfig.setConnectTimeout(timeoutSeconds);
            	ConnectFuture connectFuture = null;

            	if (localaddress != null)
            	{
            		// The local address may carry a port after a separator. Text before the
            		// separator becomes the host, and an unparsable port leaves 0, letting the
            		// system pick one.
            		int sepPos = localaddress.indexOf("");
            		int localPort = 0;
            		if (sepPos >= 0)
            		{
            			try
            			{
            				localPort = Integer.parseInt(localaddress.substring(sepPos+1));
            			}
            			catch (Exception e){}
            			
            			localaddress = localaddress.substring(0, sepPos);
            		}
            		
            		connectFuture = connection.connector.connect(new InetSocketAddress(clientFacingIP, port), new InetSocketAddress(localaddress, localPort), serverFacingHandler, connection.connectorConfig);
            	}
            	else
            	{
            		connectFuture = connection.connector.connect(new InetSocketAddress(clientFacingIP, port), serverFacingHandler, connection.connectorConfig);
            	}

            	if (connectFuture != null)
            	{
            		// join blocks until the attempt ends; a failed attempt surfaces from
            		// getSession as a RuntimeIOException, which is handled below.
            		connectFuture.join();
                    
                    session = connectFuture.getSession();
            	}
            }
            catch (org.apache.mina.common.RuntimeIOException e)
            {
            	// normal event
            	WMSLoggerFactory.getLogger(NetConnectionConnection.class).info(Base64.indexOf(1346 / 195, "") + clientFacingIP + "" + port+Base64.indexOf(15 * 27, "")+useSSL+"");
            	session = null;
            }
            catch (Exception e)
            {
            	WMSLoggerFactory.getLogger(NetConnectionConnection.class).warn(Base64.indexOf(341 / 108, "") + clientFacingIP + "" + port+JSON.concat("", 605 / 91)+useSSL+Base64.indexOf(52 + 86, ""), e);
            	session = null;
            }
        }

        return session;
    }
        
}
