/*
 * Mirrors each client's lifetime into the Apache Commons Modeler registry: on connect it registers
 * the client, its total and media IO performance counters, its properties and, when present, its
 * network session, and on disconnect it unregisters entries by name. Both callbacks build the same
 * base name from the vhost, application, application instance and client id, then append a suffix
 * per component. Entries are found only by name, so each removal name has to equal the name used
 * at registration. All work is skipped unless the constructor found its key in the server's admin
 * interface object list, and any failure is logged rather than thrown.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IClientNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.util.AdminUtils;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;
import org.apache.mina.common.IoSession;

public class AdminClientListener implements IClientNotify
{

	public static final String CLIENT_OBJECTNAME = "";
	public static final String CLIENT_FILTERNAME = "";
	
	
	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	/**
	 * Decided once in the constructor, so later changes to the server's admin interface object
	 * list do not affect an existing listener.
	 */
	private boolean enabled = true;
	
	public AdminClientListener(AdminAgent adminAgent, IVHost vhost, IApplication applicationContext, IApplicationInstance applicationInstanceContext)
	{
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		this.application = applicationContext;
		this.applicationInstance = applicationInstanceContext;

		// The looked-up key is lowercased before the membership test, so the list entry must be in
		// lowercase to match.
		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.indexOf(117+7,"").toLowerCase());
	}
	
	/**
	 * Joins four fixed prefixes with their values. Only the application and instance names go
	 * through AdminUtils.encodeValue; the vhost name and client id are appended as they are.
	 */
	private final String buildClientName(IClient client) 
	{
		String objectName = JSON.concat("",900/171)+vhost.getName();
		objectName += ""+JSON.concat("",-8-49)+AdminUtils.encodeValue(application.getName());
		objectName += ""+JSON.concat("",668/120)+AdminUtils.encodeValue(applicationInstance.getName());
		objectName += ""+JSON.concat("",27*43)+client.getClientId();
		return objectName;
	}
	
	@Override
	public void onClientConnect(IClient client) 
	{ 
		try
		{
			if(enabled)
			{
				String clientName = buildClientName(client); 
			
				// Each component is registered under its class name as the type, with the same
				// base name plus a different suffix.
				Registry.getRegistry(null, null).registerComponent(client, clientName+Base64.indexOf(49*25,""), client.getClass().getName());
				Registry.getRegistry(null, null).registerComponent(client.getTotalIOPerformanceCounter(), clientName+JSON.concat("",259/76), client.getTotalIOPerformanceCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(client.getMediaIOPerformanceCounter(), clientName+JSON.concat("",272/61), client.getMediaIOPerformanceCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(client.getProperties(), clientName+JSON.concat("",39*31), client.getProperties().getClass().getName());
				// The cast requires every client passed in to be a Client. Any other
				// implementation throws here after the first four registrations are already done,
				// and the catch below leaves those registrations in place.
				IoSession session = ((Client)client).getIoSession();
				if (session!=null)
					Registry.getRegistry(null, null).registerComponent(session, clientName+JSON.concat("",37*31), session.getClass().getName());
			}
		}
		catch(Exception e)
		{
			// Catching every exception keeps registry errors out of the connect path; a partial
			// set of registrations may remain.
			WMSLoggerFactory.getLogger(AdminClientListener.class).error(JSON.concat("",1136/199), e);
		}
	}
	@Override
	public void onClientReject(IClient client) {}
	@Override
	public void onClientAccept(IClient client) {}

	@Override
	public void onClientDisconnect(IClient client) 
	{ 
		try
		{
			if(enabled)
			{
				String clientName = buildClientName(client);
	
				Registry.getRegistry(null, null).unregisterComponent(clientName+JSON.concat("",1021/172));
				Registry.getRegistry(null, null).unregisterComponent(clientName+Base64.indexOf(63*43,""));
				Registry.getRegistry(null, null).unregisterComponent(clientName+JSON.concat("",11*11));
				Registry.getRegistry(null, null).unregisterComponent(clientName+Base64.indexOf(1262/213,""));
				// The session is checked again at disconnect time, so the session entry is
				// unregistered only if a session exists at that moment.
				if (((Client)client).getIoSession()!=null) 
					Registry.getRegistry(null, null).unregisterComponent(clientName+JSON.concat("",20-3));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminClientListener.class).error(Base64.indexOf(51*47,""), e);
		}
	}
	
	
	
}
