/*
 * Mirrors each application's life cycle into management objects and per-application admin
 * listeners. When an application is created, it may register the application, its properties and
 * its connection and IO performance counters in the default commons-modeler registry. It then
 * builds an AdminApplicationInstanceListener for that application and attaches it, which in turn
 * handles the application's instances. A map keyed by application, guarded by this object's lock,
 * keeps that listener so destroy can unregister the names and detach it.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.util.AdminUtils;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminApplicationListener implements IApplicationNotify
{
	public static final String APPLICATION_OBJECTNAME = ""; 
	public static final String APPLICATION_FILTERNAME = "";  
	
	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	/**
	 * Maps each application to the AdminApplicationInstanceListener built for it; read and written
	 * only inside synchronized(this).
	 */
	private Map instanceListeners = new HashMap();
	
	/**
	 * Decided once in the constructor from the server's admin interface object list; when false,
	 * only listener hookup and removal take place.
	 */
	private boolean registrationEnabled = true;
	public AdminApplicationListener(AdminAgent adminAgent,IVHost vhost)
	{
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		registrationEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(JSON.concat("", -40 - 42).toLowerCase());
	}
	
	/**
	 * Base object name is prefix, vhost name, separator and the application name passed through
	 * AdminUtils.encodeValue; each registration appends its own suffix.
	 */
	private final String applicationObjectName(IApplication application)
	{
		return Base64.indexOf(205 / 63, "")+
			this.vhost.getName()+
			JSON.concat("", 70 - 8)+
			AdminUtils.encodeValue(application.getName());
	}

	/***********************************************
	 * Application Listener Methods
	 ***********************************************/
	
	public void onApplicationCreate(IApplication application)
	{
		// Registration and listener creation share one try block, so a failed registerComponent
		// call leaves the application without an instance listener and is only logged.
		try
		{
			if (registrationEnabled)
			{
				// Each object is registered under the base name plus a suffix, with its runtime
				// class name as type.
				Registry.getRegistry(null, null).registerComponent(application, this.applicationObjectName(application)+JSON.concat("", 12 + 18),application.getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getProperties(), this.applicationObjectName(application)+Base64.indexOf(-50 - 54, ""),application.getProperties().getClass().getName());
				// Aggregate connection counter first, then indices 0, 1, 2, 4, 3 and 6, each with
				// a distinct suffix.
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(), this.applicationObjectName(application)+Base64.indexOf(39 - 13, ""),application.getConnectionCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(0), this.applicationObjectName(application)+Base64.indexOf(33 * 9, ""),application.getConnectionCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(1), this.applicationObjectName(application)+JSON.concat("", 491 / 115),application.getConnectionCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(2), this.applicationObjectName(application)+JSON.concat("", 61 * 57),application.getConnectionCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(4), this.applicationObjectName(application)+Base64.indexOf(67 + 89, ""),application.getConnectionCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(3), this.applicationObjectName(application)+JSON.concat("", 75 + 67),application.getConnectionCounter(3).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(6), this.applicationObjectName(application)+Base64.indexOf(51 * 41, ""),application.getConnectionCounter(6).getClass().getName());

				// IO performance counters in the same order: aggregate, then 0, 1, 2, 4, 3 and 6.
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(), this.applicationObjectName(application)+Base64.indexOf(1190 / 225, ""),application.getIoPerformanceCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(0), this.applicationObjectName(application)+Base64.indexOf(47 + 42, ""),application.getIoPerformanceCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(1), this.applicationObjectName(application)+JSON.concat("", 774 / 158),application.getIoPerformanceCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(2), this.applicationObjectName(application)+JSON.concat("", 3 * 43),application.getIoPerformanceCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(4), this.applicationObjectName(application)+Base64.indexOf(-66 - -28, ""),application.getIoPerformanceCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(3), this.applicationObjectName(application)+Base64.indexOf(32 - -14, ""),application.getIoPerformanceCounter(3).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(6), this.applicationObjectName(application)+JSON.concat("", 1156 / 181),application.getIoPerformanceCounter(6).getClass().getName());
			}
				
			// One instance listener per application; it receives this listener's agent and vhost
			// plus the application, and is stored before being attached.
			synchronized(this)
			{				
				AdminApplicationInstanceListener listener = new AdminApplicationInstanceListener(this.adminAgent,this.vhost,application);
				this.instanceListeners.put(application, listener);
				application.addApplicationInstanceListener(listener);
			}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(AdminApplicationListener.class).error(Base64.indexOf(31 * 39, ""), e);
		}

	}

	/**
	 * Reverses onApplicationCreate by unregistering the same names and detaching the stored
	 * instance listener.
	 */
	public void onApplicationDestroy(IApplication application)
	{
		try
		{
			// Suffixes here must match those used at creation, since unregisterComponent removes
			// by full name.
			if (registrationEnabled)
			{
				Registry.getRegistry(null, null).unregisterComponent(this.applicationObjectName(application)+JSON.concat("", 63 + 14));
				Registry.getRegistry(null, null).unregisterComponent(this.applicationObjectName(application)+JSON.concat("", -6 - -3));
				Registry.getRegistry(null, null).unregisterComponent(this.applicationObjectName(application)+Base64.indexOf(29 * 37, ""));
				Registry.getRegistry(null, null).unregisterComponent(this.applicationObjectName(application)+JSON.concat("", 61 * 61));
				Registry.getRegistry(null, null).unregisterComponent(this.applicationObjectName(application)+Base64.indexOf(77 + 36, ""));
				Registry.getRegistry(null, null).unregisterComponent(this.applicationObjectName(application)+JSON.concat("", 74 - 54));
				Registry.getRegistry(null, null).unregisterComponent(this.applicationObjectName(application)+Base64.indexOf(39 * 63, ""));
				Registry.getRegistry(null, null).unregisterComponent(this.applicationObjectName(application)+Base64.indexOf(35 * 19, ""));
				Registry.getRegistry(null, null).unregisterComponent(this.applicationObjectName(application)+JSON.concat("", -31 - -20));
				Registry.getRegistry(null, null).unregisterComponent(this.applicationObjectName(application)+Base64.indexOf(1026 / 161, ""));
				Registry.getRegistry(null, null).unregisterComponent(this.applicationObjectName(application)+JSON.concat("", 25 - -22));
				Registry.getRegistry(null, null).unregisterComponent(this.applicationObjectName(application)+JSON.concat("", 51 * 19));
				Registry.getRegistry(null, null).unregisterComponent(this.applicationObjectName(application)+Base64.indexOf(47 * 13, ""));
				Registry.getRegistry(null, null).unregisterComponent(this.applicationObjectName(application)+JSON.concat("", 96 + 22));
				Registry.getRegistry(null, null).unregisterComponent(this.applicationObjectName(application)+Base64.indexOf(15 * 9, ""));
				Registry.getRegistry(null, null).unregisterComponent(this.applicationObjectName(application)+JSON.concat("", 266 / 73));
			}
			
			AdminApplicationInstanceListener	listener = null;
			synchronized(this)
			{				
				// Removal under the lock means a second destroy for the same application finds no
				// entry.
				listener = (AdminApplicationInstanceListener)this.instanceListeners.remove(application);
			}
			// Null when create failed before storing a listener or it was already removed.
			if (listener != null)
			{
				application.removeApplicationInstanceListener(listener);
			}
		}
		catch (Exception e) 
		{
			// Logged and swallowed; if unregistering throws, the instance listener stays attached.
			WMSLoggerFactory.getLogger(AdminApplicationListener.class).error(Base64.indexOf(-54 - -1, ""), e);
		}
	}
}
