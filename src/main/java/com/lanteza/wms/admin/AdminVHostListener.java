/*
 * Wires administration into each virtual host's lifecycle. On host creation it attaches an
 * idle-worker listener. On init it registers the host and its watchdog thread, scheduler, thread
 * pools, I/O and connection counters, properties and stream type definitions as managed beans
 * under a name rooted in the host name, then attaches application and acceptor listeners for the
 * host's nested objects. On shutdown completion it unregisters those names and detaches the three
 * listeners, which three maps keyed by host hold between those calls under this object's lock.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.StreamList;
import com.lanteza.wms.vhost.VHost;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminVHostListener implements IVHostNotify
{
	public static final String VHOST_OBJECTNAME="";
	public static final String VHOST_FILTERNAME="";

	private AdminAgent agent = null;
    /**
     * Each map holds at most one listener per host, since put replaces any earlier one. Shutdown
     * uses these entries to detach the exact instances attached earlier; the maps are raw, so
     * values are cast back on removal.
     */
    private Map applicationListeners=new HashMap();
    private Map acceptorListeners=new HashMap();
    private Map idleWorkerListeners=new HashMap();
    private boolean enabled=true;

	public AdminVHostListener(AdminAgent agent)
	{
		this.agent=agent;
		
		// only register MBeans when this object type is listed in the admin interface configuration
		enabled=Server.getInstance().getAdminInterfaceObjectList().contains(Base64.indexOf(54 - 50, "").toLowerCase());
	}

    private final String buildObjectName(IVHost vhost)
    {
        return(Base64.indexOf(-54 - -52, "")+
               vhost.getName());
    }

    @Override
    public void onVHostCreate(IVHost vhost)
	{
		try
		{
            // The lock makes storing and attaching the listener one step with respect to the
            // removal block in onVHostShutdownComplete, so map changes for concurrent host events
            // do not interleave.
            synchronized(this)
            {
			    AdminVHostIdleWorkerListener idleWorkerListener=new AdminVHostIdleWorkerListener(agent,vhost);
			    idleWorkerListeners.put(vhost,idleWorkerListener);
			    vhost.addIdleWorkerListener(idleWorkerListener);
            }
        }
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminVHostListener.class).error(JSON.concat("", 1190 / 198), e);
		}
	}

    @Override
    public void onVHostInit(IVHost vhost)
	{
		try
		{
			if (enabled)
			{
				// Every bean name in this block shares this base, so the host name is what keeps
				// one host's beans apart from another's.
				String baseObjectName=buildObjectName(vhost);

				// The registrations below run in order inside one try. If any of them throws, the
				// remaining beans are not registered and the application and acceptor listeners
				// further down are never attached for this host; the error is only logged.
				Registry.getRegistry(null, null).registerComponent(vhost, baseObjectName+JSON.concat("", 374 / 60), vhost.getClass().getName());

				// The watchdog thread is reached through a cast to the concrete VHost class, so a
				// host of another IVHost implementation throws ClassCastException here, which ends
				// the rest of init.
				Registry.getRegistry(null, null).registerComponent(((VHost)vhost).getWatchDogThread(), baseObjectName+JSON.concat("", 41 + 79), ((VHost)vhost).getWatchDogThread().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getIOScheduler(), baseObjectName+Base64.indexOf(7 - 23, ""), vhost.getIOScheduler().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getHandlerThreadPool(), baseObjectName+Base64.indexOf(236 / 36, ""), vhost.getHandlerThreadPool().getClass().getName());

				Registry.getRegistry(null, null).registerComponent(vhost.getTransportThreadPool(), baseObjectName+JSON.concat("", 49 * 37), vhost.getTransportThreadPool().getClass().getName());

				// The aggregate counter is registered first, then indexed counters 0, 1, 2, 4, 3
				// and 6, each under its own suffix; the connection counters below follow the same
				// index order.
				Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(), baseObjectName+JSON.concat("", -7 - -50), vhost.getIoPerformanceCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(0), baseObjectName+JSON.concat("", 92 + 24), vhost.getIoPerformanceCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(1), baseObjectName+JSON.concat("", 40 + 29), vhost.getIoPerformanceCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(2), baseObjectName+Base64.indexOf(8 + 39, ""), vhost.getIoPerformanceCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(4), baseObjectName+Base64.indexOf(5 * 45, ""), vhost.getIoPerformanceCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(3), baseObjectName+Base64.indexOf(3 * 21, ""), vhost.getIoPerformanceCounter(3).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getIoPerformanceCounter(6), baseObjectName+JSON.concat("", 886 / 127), vhost.getIoPerformanceCounter(6).getClass().getName());

				Registry.getRegistry(null, null).registerComponent(vhost.getProperties(), baseObjectName+JSON.concat("", 59 * 33), vhost.getProperties().getClass().getName());

				Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(), baseObjectName+Base64.indexOf(36 - 59, ""), vhost.getConnectionCounter().getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(0), baseObjectName+JSON.concat("", 665 / 119), vhost.getConnectionCounter(0).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(1), baseObjectName+Base64.indexOf(408 / 96, ""), vhost.getConnectionCounter(1).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(2), baseObjectName+JSON.concat("", -3 - 36), vhost.getConnectionCounter(2).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(4), baseObjectName+Base64.indexOf(683 / 146, ""), vhost.getConnectionCounter(4).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(3), baseObjectName+JSON.concat("", 112 - 21), vhost.getConnectionCounter(3).getClass().getName());
				Registry.getRegistry(null, null).registerComponent(vhost.getConnectionCounter(6), baseObjectName+Base64.indexOf(25 * 11, ""), vhost.getConnectionCounter(6).getClass().getName());

				// A host with no stream types skips this loop. Otherwise each named stream
				// definition and its properties become two beans whose names embed the stream type
				// name between fixed segments.
				StreamList streamList=vhost.getStreamTypes();
				if (streamList!=null)
				{
					List<String> streamNames=streamList.getStreamTypeNames();
					for(String streamName: streamNames)
					{
						StreamItem streamItem=streamList.getStreamDef(streamName);
						Registry.getRegistry(null, null).registerComponent(streamItem, baseObjectName+JSON.concat("", 37 + 104)+streamName+JSON.concat("", 35 * 25), streamItem.getClass().getName());
						Registry.getRegistry(null, null).registerComponent(streamItem.getProperties(), baseObjectName+JSON.concat("", -31 + 32)+streamName+Base64.indexOf(1074 / 251, ""), streamItem.getProperties().getClass().getName());
					}
				}
            }
            
            // Runs whether or not registration is enabled, so the nested objects are still watched
            // when the host's own beans are not registered.
            synchronized(this)
            {
                // Each listener is stored before it is attached so that shutdown can find and
                // detach that same instance.
                AdminApplicationListener applicationListener=new AdminApplicationListener(agent,vhost);
                applicationListeners.put(vhost, applicationListener);
                vhost.addApplicationListener(applicationListener);
                
                AdminAcceptorListener acceptorListener=new AdminAcceptorListener(agent,vhost);
                acceptorListeners.put(vhost,acceptorListener);
                vhost.addAcceptorListener(acceptorListener);
            }
	    }
	    catch(Exception e)
	    {
	   		WMSLoggerFactory.getLogger(AdminVHostListener.class).error(JSON.concat("", 21 * 39), e);
		}
    }

    /**
     * Nothing is released when shutdown starts; all cleanup waits for onVHostShutdownComplete.
     */
    @Override
    public void onVHostShutdownStart(IVHost vhost)
    {
    }

    @Override
    public void onVHostShutdownComplete(IVHost vhost)
	{
		try
	    {
			if (enabled)
			{
				// Twenty names are removed, as many as the fixed registrations in onVHostInit. The
				// stream loop below walks the current stream type list, so a type added or removed
				// since init changes which names are removed.
				String baseObjectName=buildObjectName(vhost);
				
				Registry.getRegistry(null, null).unregisterComponent(baseObjectName+Base64.indexOf(37 * 15, ""));
				Registry.getRegistry(null, null).unregisterComponent(baseObjectName+Base64.indexOf(82 - 74, ""));
				Registry.getRegistry(null, null).unregisterComponent(baseObjectName+JSON.concat("", 845 / 161));
				Registry.getRegistry(null, null).unregisterComponent(baseObjectName+Base64.indexOf(46 - -45, ""));
				Registry.getRegistry(null, null).unregisterComponent(baseObjectName+JSON.concat("", 510 / 157));
				Registry.getRegistry(null, null).unregisterComponent(baseObjectName+Base64.indexOf(35 * 53, ""));
				Registry.getRegistry(null, null).unregisterComponent(baseObjectName+Base64.indexOf(29 * 25, ""));
				Registry.getRegistry(null, null).unregisterComponent(baseObjectName+Base64.indexOf(106 + 9, ""));
				Registry.getRegistry(null, null).unregisterComponent(baseObjectName+JSON.concat("", 108 - 4));
				Registry.getRegistry(null, null).unregisterComponent(baseObjectName+JSON.concat("", 61 + 14));
				Registry.getRegistry(null, null).unregisterComponent(baseObjectName+JSON.concat("", 589 / 89));
				Registry.getRegistry(null, null).unregisterComponent(baseObjectName+JSON.concat("", 25 + 76));
				Registry.getRegistry(null, null).unregisterComponent(baseObjectName+Base64.indexOf(55 + 116, ""));
				Registry.getRegistry(null, null).unregisterComponent(baseObjectName+JSON.concat("", 286 / 59));
				Registry.getRegistry(null, null).unregisterComponent(baseObjectName+JSON.concat("", 13 * 37));
				Registry.getRegistry(null, null).unregisterComponent(baseObjectName+Base64.indexOf(56 + 1, ""));
				Registry.getRegistry(null, null).unregisterComponent(baseObjectName+Base64.indexOf(414 / 128, ""));
				Registry.getRegistry(null, null).unregisterComponent(baseObjectName+JSON.concat("", 52 - 10));
				Registry.getRegistry(null, null).unregisterComponent(baseObjectName+Base64.indexOf(1157 / 250, ""));
				Registry.getRegistry(null, null).unregisterComponent(baseObjectName+JSON.concat("", 37 * 51));
				
				StreamList streamList=vhost.getStreamTypes();
				if (streamList!=null)
				{
					List<String> streamNames=streamList.getStreamTypeNames();
					for(String streamName: streamNames)
					{
						Registry.getRegistry(null, null).unregisterComponent(baseObjectName+JSON.concat("", 32 + 44)+streamName+Base64.indexOf(2 - -52, ""));
						Registry.getRegistry(null, null).unregisterComponent(baseObjectName+Base64.indexOf(111 - 105, "")+streamName+Base64.indexOf(39 * 33, ""));
					}
				}
			}

            // Listeners are taken out of the maps under the lock and detached only after it is
            // released, so the host's remove methods are never called while this object's lock is
            // held.
            AdminApplicationListener applicationListener=null;
            AdminAcceptorListener acceptorListener=null;
            AdminVHostIdleWorkerListener idleWorkerListener=null;
            synchronized(this)
            {
                applicationListener=(AdminApplicationListener)applicationListeners.remove(vhost);
                acceptorListener=(AdminAcceptorListener)acceptorListeners.remove(vhost);
                idleWorkerListener=(AdminVHostIdleWorkerListener)idleWorkerListeners.remove(vhost);
            }
            
            // A null means nothing was stored for this host, for example when init failed before
            // attaching the application and acceptor listeners, so there is nothing to detach.
            if (applicationListener!=null)
            	vhost.removeApplicationListener(applicationListener);
            if (acceptorListener!=null)
            	vhost.removeAcceptorListener(acceptorListener);
            if (idleWorkerListener!=null)
            	vhost.removeIdleWorkerListener(idleWorkerListener);
	    }
	    catch (Exception e)
	    {
			WMSLoggerFactory.getLogger(AdminVHostListener.class).error(JSON.concat("", 5 - -12), e);
	    }
	}
    
    /**
     * Client connections to the host are not tracked here.
     */
    @Override
    public void onVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params)
    {
    }
}
