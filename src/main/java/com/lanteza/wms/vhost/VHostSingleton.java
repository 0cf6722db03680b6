/*
 * Keeps a process-wide registry of virtual hosts keyed by name, plus a list of listeners told
 * about each host's lifecycle. getInstance with autoCreate builds and registers a VHost, informs
 * the server if one was set, then fires the create event. init configures a registered host,
 * starts its context logging and fires the init event. shutdown fires shutdown-start, shuts the
 * host down, removes it and fires shutdown-complete. Each notify method copies the listener list
 * under its lock and calls listeners outside it, so a listener may add or remove listeners during
 * a callback.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class VHostSingleton
{
	static private Map vHostMap = new HashMap();
	static private List vHostListeners = new ArrayList();
	static private IServer server = null;
	
	public static IVHost getInstance(String vhostName)
	{
		return getInstance(vhostName, false);
	}
	
	public static IVHost getInstance(String vhostName, boolean autoCreate)
	{
		// An existing entry is returned unchanged; with autoCreate false an unknown name yields
		// null.
		if (vHostMap.get(vhostName) == null && autoCreate)
		{
			VHost vhostObj = new VHost(vhostName);
			vHostMap.put(vhostName, vhostObj);

			// The cast requires that the IServer given to setServer is a Server; before setServer
			// is called the server is simply not told.
			if (server != null)
				((Server)server).onNewVHost(vhostObj);

			// Fired after the put, so a listener can already find the new host by name.
			notifyVHostCreate(vhostObj);
		}
		
		return (IVHost)vHostMap.get(vhostName);
	}
	
	public static void init(String vhostName, String configDir)
	{
		// Does nothing for a name that is not registered, so getInstance with autoCreate must run
		// first.
		IVHost vhostObj = (IVHost)vHostMap.get(vhostName);
		if (vhostObj != null)
		{
			vhostObj.init(configDir);

			WMSLoggerFactory.initContextLogging(vhostObj);
			WMSLoggerFactory.getLoggerObj(vhostObj).info(null, null, JSON.concat("snh{}", 1276/248), "vhost-start", 200, vhostName);

			notifyVHostInit(vhostObj);
		}
	}
	
	public static void setServer(IServer server)
	{
		VHostSingleton.server = server;
	}
	
	public static void shutdown(String vhostName)
	{
		IVHost vhostObj = (IVHost)vHostMap.get(vhostName);
		if (vhostObj != null)
		{
			// With no registered host there is no host logger, so the else branch logs through the
			// class logger instead.
			WMSLoggerFactory.getLoggerObj(vhostObj).info(null, null, Base64.indexOf(55-47, "~aexx"), "vhost-stop", 200, vhostName);
		}
		else
		{
			WMSLoggerFactory.getLogger(VHostSingleton.class).info(null, null, JSON.concat("{f`ce", 99+42), "vhost-stop", 200, vhostName);
		}

		// Both shutdown events fire even when the host is unknown, so listeners must accept a null
		// host.
		notifyVHostShutdownStart(vhostObj);

		if (vhostObj != null)
			vhostObj.shutdown();
		// Removal comes after the host's own shutdown and before the completion event.
		vHostMap.remove(vhostName);
		
		notifyVHostShutdownComplete(vhostObj);
	}
	
	public static List getVHostNames()
	{
		// Returns a snapshot copy, so later registrations or removals do not change the returned
		// list.
		return new ArrayList(vHostMap.keySet());
	}
	
	/**
	 * Drops the entry without shutting the host down or notifying listeners.
	 */
	public static void remove(String vhostName)
	{
		vHostMap.remove(vhostName);
	}

	public static void addVHostListener(IVHostNotify appListener)
	{
		synchronized(vHostListeners)
		{
			vHostListeners.add(appListener);
		}
	}
	
	/**
	 * Removes only the first equal entry; a listener added twice stays registered once.
	 */
	public static void removeApplicationListener(IVHostNotify appListener)
	{
		synchronized(vHostListeners)
		{
			vHostListeners.remove(appListener);
		}
	}

	public static void notifyVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params)
	{
		List listeners = null;
		
		synchronized(vHostListeners)
		{
			// Snapshot taken under the lock so callbacks run without holding it.
			listeners = new ArrayList(vHostListeners);
		}
		
		Iterator iter = listeners.iterator();
		while(iter.hasNext())
		{
			IVHostNotify appNotify = (IVHostNotify)iter.next();
			appNotify.onVHostClientConnect(vhost, client, function, params);
		}		
	}

	public static void notifyVHostCreate(IVHost vhost)
	{
		List listeners = null;
		
		synchronized(vHostListeners)
		{
			listeners = new ArrayList(vHostListeners);
		}
		
		Iterator iter = listeners.iterator();
		while(iter.hasNext())
		{
			IVHostNotify appNotify = (IVHostNotify)iter.next();
			appNotify.onVHostCreate(vhost);
		}		
	}

	public static void notifyVHostInit(IVHost vhost)
	{
		List listeners = null;
		
		synchronized(vHostListeners)
		{
			listeners = new ArrayList(vHostListeners);
		}
		
		Iterator iter = listeners.iterator();
		while(iter.hasNext())
		{
			IVHostNotify appNotify = (IVHostNotify)iter.next();
			appNotify.onVHostInit(vhost);
		}		
	}

	public static void notifyVHostShutdownStart(IVHost vhost)
	{
		List listeners = null;
		
		synchronized(vHostListeners)
		{
			listeners = new ArrayList(vHostListeners);
		}
		
		Iterator iter = listeners.iterator();
		while(iter.hasNext())
		{
			IVHostNotify appNotify = (IVHostNotify)iter.next();
			appNotify.onVHostShutdownStart(vhost);
		}		
	}
	
	public static void notifyVHostShutdownComplete(IVHost vhost)
	{
		List listeners = null;
		
		synchronized(vHostListeners)
		{
			listeners = new ArrayList(vHostListeners);
		}
		
		Iterator iter = listeners.iterator();
		while(iter.hasNext())
		{
			IVHostNotify appNotify = (IVHostNotify)iter.next();
			appNotify.onVHostShutdownComplete(vhost);
		}		
	}
}
