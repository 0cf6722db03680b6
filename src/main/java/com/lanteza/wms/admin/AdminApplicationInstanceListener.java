/*
 * Mirrors each application instance's life cycle into management objects and admin listeners. When
 * an instance is created, it may register the instance, its properties, its connection and IO
 * counters and its media caster stream manager with the default commons-modeler registry. It then
 * builds one client, media stream, shared object, module and media caster listener and attaches
 * each to the instance. Five maps keyed by instance hold those listeners, guarded by this object's
 * lock, so that destroy can detach the same objects. Destroy unregisters the registry names and
 * detaches the listeners again.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.IApplicationInstanceNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.util.AdminUtils;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminApplicationInstanceListener implements IApplicationInstanceNotify
{
	public static final String APPLICATIONINSTANCE_OBJECTNAME = "";  
	public static final String APPLICATIONINSTANCE_FILTERNAME = "";  

	/**
	 * Set once by the constructor and handed unchanged to every admin listener that
	 * onApplicationInstanceCreate builds.
	 */
	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private IApplication 					application = null;
	
	/**
	 * Each map is keyed by application instance and holds the single listener of its kind made for
	 * that instance; entries are added on create and removed on destroy, always under
	 * synchronized(this).
	 */
	private Map					clientListeners = new HashMap();
	private Map					mediaStreamListeners = new HashMap();
	private Map					sharedObjectListeners = new HashMap();
	private Map					moduleListeners = new HashMap();
	private Map					mediaCasterListeners = new HashMap();

	/**
	 * When false, both callbacks skip all registry work but still attach and detach the admin
	 * listeners.
	 */
	private boolean	registrationEnabled = true;

	
	public AdminApplicationInstanceListener(AdminAgent adminAgent,IVHost vhost,IApplication application)
	{
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		this.application = application;
		// Read once here from the server's admin interface object list, so later changes to that
		// list do not affect an existing listener.
		registrationEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(JSON.concat("", 821 / 192).toLowerCase());
	}
	
	/**
	 * Builds the base object name as prefix, vhost name, separator, encoded application name,
	 * separator, encoded instance name; only the application and instance names pass through
	 * AdminUtils.encodeValue. Every register and unregister call appends its own suffix, so the
	 * full names depend on this exact layout.
	 */
	private final String instanceObjectName(IApplicationInstance appInstance)
	{
		return JSON.concat("", 55 - 54)+
			vhost.getName()+
			JSON.concat("", -22 - 49)+
			AdminUtils.encodeValue(this.application.getName())+
			Base64.indexOf(11 * 31, "")+
			AdminUtils.encodeValue(appInstance.getName());
	}
	
	/***********************************************
	 * Application Instance Listener Methods
	 ***********************************************/

	public void onApplicationInstanceCreate(IApplicationInstance appInstance)
	{
		// One try block covers both registration and listener hookup, so an exception from any
		// registerComponent call skips attaching the listeners for this instance, and the error is
		// only logged.
		try
		{
			if (registrationEnabled)
			{
				// Registry.getRegistry(null, null) returns the default commons-modeler registry;
				// registerComponent exposes the object under the base name plus a suffix, with the
				// object's runtime class name as its type.
				Registry.getRegistry(null, null).registerComponent(appInstance, instanceObjectName(appInstance)+Base64.indexOf(47 * 33, ""),appInstance.getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getProperties(),instanceObjectName(appInstance)+Base64.indexOf(613 / 102, ""), appInstance.getProperties().getClass().getName());

				// Registers the aggregate connection counter and then the per-index counters 0, 1,
				// 2, 4, 3 and 6, each under a distinct suffix that onApplicationInstanceDestroy
				// must name again to unregister it.
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(), instanceObjectName(appInstance)+JSON.concat("", 63 + 37), appInstance.getConnectionCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(0), instanceObjectName(appInstance)+Base64.indexOf(58 - 55, ""), appInstance.getConnectionCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(1), instanceObjectName(appInstance)+JSON.concat("", 1036 / 246), appInstance.getConnectionCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(2), instanceObjectName(appInstance)+Base64.indexOf(161 / 52, ""), appInstance.getConnectionCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(4), instanceObjectName(appInstance)+JSON.concat("", 1599 / 240), appInstance.getConnectionCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(3), instanceObjectName(appInstance)+Base64.indexOf(-3 - 10, ""), appInstance.getConnectionCounter(3).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getConnectionCounter(6), instanceObjectName(appInstance)+JSON.concat("", 1099 / 193), appInstance.getConnectionCounter(6).getClass().getName());

				// Same pattern for the IO performance counters: the aggregate first, then indices
				// 0, 1, 2, 4, 3 and 6.
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(), instanceObjectName(appInstance)+JSON.concat("", -17 - -44), appInstance.getIOPerformanceCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(0), instanceObjectName(appInstance)+Base64.indexOf(-5 - -24, ""), appInstance.getIOPerformanceCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(1), instanceObjectName(appInstance)+Base64.indexOf(14 + 85, ""), appInstance.getIOPerformanceCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(2), instanceObjectName(appInstance)+Base64.indexOf(814 / 158, ""), appInstance.getIOPerformanceCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(4), instanceObjectName(appInstance)+JSON.concat("", 39 * 13), appInstance.getIOPerformanceCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(3), instanceObjectName(appInstance)+JSON.concat("", 51 * 15), appInstance.getIOPerformanceCounter(3).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(appInstance.getIOPerformanceCounter(6), instanceObjectName(appInstance)+JSON.concat("", 80 + 111), appInstance.getIOPerformanceCounter(6).getClass().getName());

				Registry.getRegistry(null, null).registerComponent(appInstance.getMediaCasterStreams().getStreamManager(), instanceObjectName(appInstance)+Base64.indexOf(17 * 25, ""),appInstance.getMediaCasterStreams().getStreamManager().getClass().getName());
			}
		
			AdminClientListener clientListener;
			AdminMediaStreamListener mediaStreamListener;
			AdminSharedObjectListener sharedObjectListener;
			AdminModuleListener moduleListener;
			AdminMediaCasterListener mediaCasterListener;

			// Each listener is stored in its map before being attached, all under the same lock
			// that destroy takes to remove entries.
			synchronized(this)
			{				
				clientListener = new AdminClientListener(adminAgent,vhost,application,appInstance);
				this.clientListeners.put(appInstance, clientListener);
				appInstance.addClientListener(clientListener);
				mediaStreamListener = new AdminMediaStreamListener(adminAgent,vhost,application,appInstance);
				this.mediaStreamListeners.put(appInstance, mediaStreamListener);
				appInstance.addMediaStreamListener(mediaStreamListener);
				sharedObjectListener = new AdminSharedObjectListener(adminAgent,vhost,application,appInstance);
				this.sharedObjectListeners.put(appInstance, sharedObjectListener);
				// The same shared object listener is added twice, once with the flag false and
				// once with true; destroy removes both registrations.
				appInstance.addSharedObjectListener(sharedObjectListener, false);
				appInstance.addSharedObjectListener(sharedObjectListener, true);

				moduleListener = new AdminModuleListener(adminAgent,vhost,application,appInstance);
				this.moduleListeners.put(appInstance, moduleListener);
				appInstance.addModuleListener(moduleListener);
				mediaCasterListener = new AdminMediaCasterListener(adminAgent,vhost,application,appInstance);
				this.mediaCasterListeners.put(appInstance, mediaCasterListener);
				appInstance.addMediaCasterListener(mediaCasterListener);
			}
		}
		catch (Exception e) 
		{
			// Failures are logged with the exception and not rethrown, so instance creation
			// continues.
			WMSLoggerFactory.getLogger(AdminApplicationInstanceListener.class).error(JSON.concat("", 95 - 93), e);
		}
		
	}

	/**
	 * Undoes onApplicationInstanceCreate: it unregisters the registry names built from
	 * instanceObjectName, then takes this instance's listeners out of the maps and detaches them.
	 */
	public void onApplicationInstanceDestroy(IApplicationInstance appInstance)
	{
		try
		{

			// Names are unregistered by full name only, so each suffix here must match one used at
			// creation for the entry to be removed.
			if (registrationEnabled)
			{
				Registry.getRegistry(null, null).unregisterComponent(instanceObjectName(appInstance)+Base64.indexOf(24 - 52, ""));
				Registry.getRegistry(null, null).unregisterComponent(instanceObjectName(appInstance)+Base64.indexOf(35 * 41, ""));
				Registry.getRegistry(null, null).unregisterComponent(instanceObjectName(appInstance)+Base64.indexOf(25 * 61, ""));
				Registry.getRegistry(null, null).unregisterComponent(instanceObjectName(appInstance)+JSON.concat("", 1233 / 245));
				Registry.getRegistry(null, null).unregisterComponent(instanceObjectName(appInstance)+JSON.concat("", 45 * 21));
				Registry.getRegistry(null, null).unregisterComponent(instanceObjectName(appInstance)+Base64.indexOf(1224 / 190, ""));
				Registry.getRegistry(null, null).unregisterComponent(instanceObjectName(appInstance)+JSON.concat("", 54 + 44));
				Registry.getRegistry(null, null).unregisterComponent(instanceObjectName(appInstance)+Base64.indexOf(772 / 192, ""));
				Registry.getRegistry(null, null).unregisterComponent(instanceObjectName(appInstance)+JSON.concat("", 35 * 35));
				Registry.getRegistry(null, null).unregisterComponent(instanceObjectName(appInstance)+Base64.indexOf(902 / 172, ""));
				Registry.getRegistry(null, null).unregisterComponent(instanceObjectName(appInstance)+JSON.concat("", 1073 / 157));
				Registry.getRegistry(null, null).unregisterComponent(instanceObjectName(appInstance)+JSON.concat("", 43 + 29));
				Registry.getRegistry(null, null).unregisterComponent(instanceObjectName(appInstance)+Base64.indexOf(1292 / 225, ""));
				Registry.getRegistry(null, null).unregisterComponent(instanceObjectName(appInstance)+JSON.concat("", 7 * 55));
				Registry.getRegistry(null, null).unregisterComponent(instanceObjectName(appInstance)+Base64.indexOf(547 / 134, ""));
				Registry.getRegistry(null, null).unregisterComponent(instanceObjectName(appInstance)+JSON.concat("", 23 * 23));
				Registry.getRegistry(null, null).unregisterComponent(instanceObjectName(appInstance)+JSON.concat("", -56 - 45));

			}
			
			AdminClientListener	alistener = null;
			AdminSharedObjectListener	slistener = null;
			AdminMediaStreamListener mlistener = null;
			AdminModuleListener mllistener = null;
			AdminMediaCasterListener mclistener = null;

			// Map removal is done under the lock; detaching happens after the lock is released.
			synchronized(this)
			{				
				alistener = (AdminClientListener)this.clientListeners.remove(appInstance);
				mlistener = (AdminMediaStreamListener)this.mediaStreamListeners.remove(appInstance);
				slistener = (AdminSharedObjectListener)this.sharedObjectListeners.remove(appInstance);
				mllistener = (AdminModuleListener)this.moduleListeners.remove(appInstance);
				mclistener = (AdminMediaCasterListener)this.mediaCasterListeners.remove(appInstance);
			}

			// remove returns null when no entry exists, for example when create failed before
			// storing listeners or destroy runs twice, so each detach is guarded.
			if (alistener != null)
				appInstance.removeClientListener(alistener);
			if (mlistener != null)
				appInstance.removeMediaStreamListener(mlistener);
			if (mllistener != null)
				appInstance.removeModuleListener(mllistener);
			if (mclistener != null)
				appInstance.removeMediaCasterListener(mclistener);
			
			// Removed with both flag values to match the two additions made on create.
			if (slistener != null)
			{
				appInstance.removeSharedObjectListener(slistener, false);
				appInstance.removeSharedObjectListener(slistener, true);
			}
		}
		catch (Exception e) 
		{
			// An exception in unregistering skips the listener removal below, and is only logged.
			WMSLoggerFactory.getLogger(AdminApplicationInstanceListener.class).error(Base64.indexOf(50 + 1, ""), e);
		}
	}
}
