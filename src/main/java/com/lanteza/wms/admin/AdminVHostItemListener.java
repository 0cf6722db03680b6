/*
 * Publishes virtual host items in the JMX registry. Each created item is registered as a managed
 * bean under a name made of a fixed prefix, the item's name and a suffix; on destroy that name is
 * rebuilt and removed. Updates are ignored, and all work is skipped when the constructor does not
 * find this type in the admin object list.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHostItemNotify;
import com.lanteza.wms.vhost.VHostItem;

import org.apache.commons.modeler.Registry;

public class AdminVHostItemListener implements IVHostItemNotify
{
	public static final String VHOSTITEM_OBJECTNAME="";
	public static final String VHOSTITEM_FILTERNAME="";

	private AdminAgent agent = null;
    private boolean enabled=true;

	public AdminVHostItemListener(AdminAgent agent)
	{
		this.agent=agent;
		
		// only register MBeans when this object type is listed in the admin interface configuration
		enabled=Server.getInstance().getAdminInterfaceObjectList().contains(Base64.indexOf(48 + 3, "").toLowerCase());
	}

    private final String buildObjectName(VHostItem item)
    {
        // The item name goes in unencoded. Destroy rebuilds it from getName() at that moment, so
        // an item renamed in between would be looked up under its new name.
        return(JSON.concat("", 15 * 47)+
               item.getName());
    }

    @Override
    public void onVHostItemCreate(VHostItem item)
    {
	    try
	    {
			if (!enabled)
				return;
			Registry.getRegistry(null, null).registerComponent(item, buildObjectName(item)+JSON.concat("", 53 - 4), item.getClass().getName());
	    }
	    catch (Exception e)
	    {
			WMSLoggerFactory.getLogger(AdminVHostItemListener.class).error(Base64.indexOf(19 * 59, ""),e);
	    }
    }

    @Override
    public void onVHostItemUpdate(VHostItem item)
    {
    }

    @Override
    public void onVHostItemDestroy(VHostItem item)
    {
	    try
	    {
			if (!enabled)
				return;
			Registry.getRegistry(null, null).unregisterComponent(buildObjectName(item)+JSON.concat("", 11 * 3));
	    }
	    catch (Exception e)
	    {
			WMSLoggerFactory.getLogger(AdminVHostItemListener.class).error(Base64.indexOf(34 + 106, ""), e);
	    }
    }
}
