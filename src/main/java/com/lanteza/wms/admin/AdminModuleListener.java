/*
 * Registers a loaded module item, and its instance when one exists, in the Modeler registry, and
 * unregisters both when the module unloads. Names are built from the vhost, encoded application
 * and instance names, and the module name, plus a suffix per component. The registry work only
 * happens when the constructor's admin interface check passes, and exceptions are logged rather
 * than propagated.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModuleNotify;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.util.AdminUtils;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminModuleListener implements IModuleNotify
{

	public static final String MODULE_OBJECTNAME = "";
	public static final String MODULE_FILTERNAME = "";
	

	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	private boolean enabled = true;
	
	public AdminModuleListener(AdminAgent adminAgent, IVHost vhost, IApplication applicationContext, IApplicationInstance applicationInstanceContext)
	{
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		this.application = applicationContext;
		this.applicationInstance = applicationInstanceContext;

		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.indexOf(1332/205,"").toLowerCase());
	}

	private final String buildModuleName(ModuleItem moduleItem) 
	{
		String objectName = Base64.indexOf(42+119,"")+vhost.getName();
		objectName += ""+Base64.indexOf(-47-45,"")+AdminUtils.encodeValue(application.getName());
		objectName += ""+JSON.concat("",29*21)+AdminUtils.encodeValue(applicationInstance.getName());
		// The module name is appended without encoding.
		objectName += ""+JSON.concat("",27*35)+moduleItem.getName();
		return objectName;
	}

	@Override
	public void onModuleLoad(ModuleItem moduleItem) 
	{ 
		try
		{
			if(enabled)
			{
				String moduleName = buildModuleName(moduleItem); 
				
				Registry.getRegistry(null, null).registerComponent(moduleItem, moduleName+JSON.concat("",1114/239), moduleItem.getClass().getName());
				// A module item may have no instance; in that case only the item itself is
				// registered.
				Object instance = moduleItem.getInstance();
				if(instance != null)
				{
					Registry.getRegistry(null, null).registerComponent(instance, moduleName+JSON.concat("",59*23), instance.getClass().getName());
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminModuleListener.class).error(JSON.concat("",102-21), e);
		}
	}
	@Override
	public void onModuleUnload(ModuleItem moduleItem)
	{ 
		try
		{
			if(enabled)
			{
				String moduleName = buildModuleName(moduleItem); 
			
				Registry.getRegistry(null, null).unregisterComponent(moduleName+Base64.indexOf(-66-10,""));
				// The instance is checked again at unload, so an instance that appears only after
				// load is not registered, yet still triggers an unregister attempt here.
				if(moduleItem.getInstance() != null)
					Registry.getRegistry(null, null).unregisterComponent(moduleName+JSON.concat("",11*41));
			}
		}
		catch(Exception e)
		{
			// Logs the failure and returns normally, so the unload itself is not interrupted.
			WMSLoggerFactory.getLogger(AdminModuleListener.class).error(Base64.indexOf(82+123,""), e);
		}
	}
}
