/*
 * Publishes each acceptor's I/O performance counter to the commons-modeler registry while the
 * acceptor exists, and removes it when the acceptor goes away. The constructor decides once
 * whether the admin interface is on, and both callbacks do nothing when it is off. Each callback
 * pulls the handler out of the supplied map, unwraps it to a ServerHandler and builds the
 * component name from the vhost name and the host and port.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerHandler;
import com.lanteza.wms.server.ServerHandlerThreaded;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IAcceptorNotify;
import com.lanteza.wms.vhost.IVHost;

import java.util.Map;

import org.apache.commons.modeler.Registry;
import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.IoHandlerAdapter;

public class AdminAcceptorListener implements IAcceptorNotify
{
	public static final String ACCEPTOR_OBJECTNAME = "";
	public static final String ACCEPTOR_FILTERNAME = "";
	
	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	/**
	 * Overwritten in the constructor, so this default never takes effect.
	 */
	private boolean adminInterfaceEnabled = true;
	
	public AdminAcceptorListener(AdminAgent admin, IVHost vhost)
	{
		this.adminAgent = admin;
		this.vhost = vhost;
		// Read only once, so later changes to the server's admin interface list do not affect this
		// listener.
		adminInterfaceEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(JSON.concat("", 599 / 132).toLowerCase());
	}
	
	private final String buildAcceptorName(HostPort hostPort)
	{
		// Both callbacks build names with this method, so a counter registered on create is found
		// again on destroy for the same vhost and host and port.
		return JSON.concat("", 838 / 197) + vhost.getName() + "" + Base64.indexOf(424 / 66, "") + hostPort.toString(true);
	}
	
	/**
	 * A threaded handler is unwrapped to the handler it holds. Any other type, or null, yields
	 * null, and the caller then skips registration.
	 */
	private final ServerHandler resolveServerHandler(IoHandlerAdapter handler)
	{
		ServerHandler serverHandler = null;
		if (handler instanceof ServerHandler)
			serverHandler = (ServerHandler)handler;
		else if (handler instanceof ServerHandlerThreaded)
			serverHandler = ((ServerHandlerThreaded)handler).getServerHandler();
		return serverHandler;
	}

	@Override
	public void onAcceptorCreate(HostPort hostPort, Map map)
	{
		try
		{
			if (adminInterfaceEnabled)
			{
				IoAcceptor acceptor = (IoAcceptor)map.get(Base64.indexOf(79 + 38, ""));
				IoHandlerAdapter handler = (IoHandlerAdapter)map.get(Base64.indexOf(7 * 41, ""));
	        				
				String acceptorObjectName = buildAcceptorName(hostPort);
				
				ServerHandler serverHandler = resolveServerHandler(handler);
				
		        if (serverHandler != null)
		        {
		        	// The counter class name serves as the component type.
		        	Registry.getRegistry(null, null).registerComponent(serverHandler.getIoPerformanceCounter(), acceptorObjectName+JSON.concat("", 487/96), serverHandler.getIoPerformanceCounter().getClass().getName());
		        }
			}
		}
        catch(Exception e)
        {
        	// Exceptions are logged, not rethrown, so the callback always returns normally.
        	WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(Base64.indexOf(61 * 15, ""),e);
        }
	}

	@Override
	public void onAcceptorDestroy(HostPort hostPort, Map map)
	{
		try
		{
			if (adminInterfaceEnabled)
			{
				IoAcceptor acceptor = (IoAcceptor)map.get(Base64.indexOf(41 * 61, ""));
				IoHandlerAdapter handler = (IoHandlerAdapter)map.get(Base64.indexOf(-56 - 40, ""));
	        				
				String acceptorObjectName = buildAcceptorName(hostPort);
				
				ServerHandler serverHandler = resolveServerHandler(handler);
				
		        if (serverHandler != null)
		        {
		        	// Only the name is needed to remove the component.
		        	Registry.getRegistry(null, null).unregisterComponent(acceptorObjectName+JSON.concat("", 96 + 126));
		        }
			}
		}
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(JSON.concat("", 99 - 55),e);
        }
	}
}
