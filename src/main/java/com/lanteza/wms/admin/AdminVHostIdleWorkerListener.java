/*
 * Registers each idle worker of one virtual host as a managed bean in the JMX registry when it is
 * created, and unregisters it when it is destroyed. The bean is named by the host name and the
 * worker's index. Whether the listener acts is fixed at construction from the admin object list,
 * and registry errors are logged, not thrown.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.util.IIdleWorkerNotify;
import com.lanteza.wms.util.IdleWorkerUtil;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminVHostIdleWorkerListener implements IIdleWorkerNotify
{
	public static final String VHOSTIDLEWORKER_OBJECTNAME="";
	public static final String VHOSTIDLEWORKER_FILTERNAME="";

	private AdminAgent agent = null;
    private IVHost vhost = null;
    private boolean enabled=true;

	public AdminVHostIdleWorkerListener(AdminAgent agent, IVHost vhost)
	{
		this.agent=agent;
		this.vhost=vhost;
		
		// only register MBeans when this object type is listed in the admin interface configuration
		enabled=Server.getInstance().getAdminInterfaceObjectList().contains(Base64.indexOf(22 - 45, "").toLowerCase());
	}

    private final String buildObjectName(IdleWorkerUtil idleWorker)
    {
        // The index is the only per-worker part of the name, so two live workers on the same host
        // that share an index would map to one name.
        return(JSON.concat("", 55 * 55)+
        	       vhost.getName()+""+Base64.indexOf(8 + 27, "")+
        	       JSON.concat("", -37 - -25)+idleWorker.getIndex());
    }

    @Override
    public void onIdleWorkerCreate(IdleWorkerUtil idleWorker)
    {
        try
        {
    		if (!enabled)
    			return;
        	Registry.getRegistry(null, null).registerComponent(idleWorker, buildObjectName(idleWorker), idleWorker.getClass().getName());
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(JSON.concat("", 46 - -19), e);
        }
    }

    @Override
    public void onIdleWorkerDestroy(IdleWorkerUtil idleWorker)
    {
        try
        {
    		if (!enabled)
    			return;
        	// The name is rebuilt from the worker's index at destroy time, so it matches the one
        	// registered at create only if the index has not changed.
        	Registry.getRegistry(null, null).unregisterComponent(buildObjectName(idleWorker));
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(JSON.concat("", 28 + 71), e);
        }
    }
}
