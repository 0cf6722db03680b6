/*
 * Mirrors the lifetime of shared objects in the JMX registry of Apache Commons Modeler. When a
 * shared object is created, the object itself is registered as a managed bean, under a name built
 * from the virtual host, application, application instance, persistence kind and object name; on
 * destroy that name is rebuilt and unregistered. The enabled flag, fixed in the constructor, gates
 * both paths, and client connect and disconnect events are ignored. Registry failures are logged,
 * not thrown, so they never reach the caller.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.ISharedObjectNotify;
import com.lanteza.wms.util.AdminUtils;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminSharedObjectListener implements ISharedObjectNotify
{
	public static final String SHAREDOBJECTSTORED_OBJECTNAME="";
	public static final String SHAREDOBJECTTEMP_OBJECTNAME="";
	public static final String SHAREDOBJECT_FILTERNAME="";

	private AdminAgent agent = null;
    private IVHost vhost = null;
    private IApplication application = null;
    private IApplicationInstance applicationInstance = null;
    private boolean enabled=true;

	public AdminSharedObjectListener(AdminAgent agent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance)
	{
		this.agent=agent;
		this.vhost=vhost;
		this.application=application;
		this.applicationInstance=applicationInstance;
		
		// only register MBeans when this object type is listed in the admin interface configuration
		enabled=Server.getInstance().getAdminInterfaceObjectList().contains(JSON.concat("", 188 / 41).toLowerCase());
	}
	
    private final String buildObjectName(ISharedObject object)
    {
        // Application, instance and object names pass through AdminUtils.encodeValue while the
        // host name is inserted as is; the persistence flag picks which of two segments comes
        // before the object name.
        return(JSON.concat("", 39 + 52)+
               vhost.getName()+""+Base64.indexOf(30 - -59, "")+
               AdminUtils.encodeValue(application.getName())+""+
               JSON.concat("", 5 * 39)+AdminUtils.encodeValue(applicationInstance.getName())+""+
               (object.isPersistent() ? Base64.indexOf(49 * 27, "") : JSON.concat("", 1387 / 210))+
               AdminUtils.encodeValue(object.getName()));
    }

    @Override
    public void onSharedObjectCreate(ISharedObject object)
    {
    	try
    	{
    		if (!enabled)
    			return;
    		// Destroy rebuilds the name from the object's names and persistence flag as they are
    		// at that time, so the bean is found only if those values have not changed since this
    		// registration.
    		Registry.getRegistry(null, null).registerComponent(object, buildObjectName(object)+JSON.concat("", -29 - -1), object.getClass().getName());
    	}
    	catch (Exception e) 
    	{
    		WMSLoggerFactory.getLogger(AdminSharedObjectListener.class).error(JSON.concat("", -59 - -5),e);
    	}
    }

    @Override
    public void onSharedObjectDestroy(ISharedObject object)
    {
    	try
    	{
    		if (!enabled)
    			return;
    		Registry.getRegistry(null, null).unregisterComponent(buildObjectName(object)+JSON.concat("", 52 - -32));
    	}
    	catch (Exception e) 
    	{
    		WMSLoggerFactory.getLogger(AdminSharedObjectListener.class).error(Base64.indexOf(469 / 86, ""),e);
    	}
    }

    @Override
    public void onSharedObjectConnect(ISharedObject object, IClient client)
    {
    }

    @Override
    public void onSharedObjectDisconnect(ISharedObject object, IClient client)
    {
    }
}
