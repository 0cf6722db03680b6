/*
 * Holds an application's ordered module list and keeps that order meaningful across load and save.
 * On load each module receives its list position as its order. On save the list is sorted by
 * order, so orders changed through the REST model decide the written sequence. Membership checks,
 * adds and removes all go through ModuleConfig.equals, which matches by class name.
 */
package com.lanteza.wms.rest.vhosts.applications.modules;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLList;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;
import com.lanteza.wms.rest.vhosts.applications.ApplicationsConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.w3c.dom.Node;

@SuppressWarnings("serial")
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("Modules")
@WMSDescription(text="Application Modules", get="Retrieves the list of Modules for the specified Application", put="Updates the list of Modules for the specified Application")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/modules", restVerbs="GET,PUT", xmlFilename = "Application.xml", releaseBuild=15089)
public class ModulesConfig extends ApplicationConfigBase
{
	@JsonProperty("moduleList")
	@XStreamImplicit(itemFieldName = "Module")
	@WMSXMLList(xpath = "/Root/Application/Modules", keyxpath = "/Module/Name", keyName = "modulename")
	protected List<ModuleConfig> modulesList = new ArrayList<ModuleConfig>();

	public ModulesConfig()
	{
	}

	public ModulesConfig(String vhostName, String appName)
	{
		super(vhostName, appName);
	}

	public List<ModuleConfig> getModulesList()
	{
		return modulesList;
	}

	public void setModulesList(List<ModuleConfig> modulesList)
	{
		this.modulesList = modulesList;
	}

	public boolean contains(ModuleConfig mod)
	{
		// Matches by class name through ModuleConfig.equals, not by identity.
		return modulesList.contains(mod);
	}

	public boolean contains(String modName)
	{
		// A null list yields false. The scan is case-insensitive, keeps going after a match and
		// skips modules without a class name.
		boolean result = false;
		if (modulesList != null)
		{
			for (ModuleConfig mod : modulesList)
			{
				if (mod.className != null)
					result |= mod.className.equalsIgnoreCase(modName);
			}				
		}
		return result;
	}

	public boolean remove(ModuleConfig mod)
	{
		// Removes only the first element with the same class name.
		return modulesList.remove(mod);
	}

	public boolean add(ModuleConfig mod)
	{
		// A module whose class name is already listed is not added again, yet true is still
		// returned, so callers cannot tell a skip from an add.
		if (modulesList.contains(mod))
			return true;
		
		return modulesList.add(mod);
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}
	
	@Override
	public boolean hasWarnings()
	{
		return super.hasWarnings();
	}
	
	@Override
	public boolean loadXMLNode(Node node, String xpath)
	{
		boolean ret = super.loadXMLNode(node, xpath);
		if(ret)
		{
			// Orders are renumbered 0, 1, 2 in list order, so the following stable sort keeps the
			// XML sequence. This runs only when the base load succeeded.
			int i = 0;
			for(ModuleConfig module : modulesList)
				module.setOrder(i++);
			Collections.sort(modulesList);			
		}
		return ret;
	}
	
	@Override
	public WMSResponse saveObject() throws ConfigBase.ConfigBaseException
	{
		// Sorting first makes modules save in order-number sequence, e.g. orders 2, 0, 1 are
		// written as 0, 1, 2.
		Collections.sort(modulesList);

		vhostName = getStringVariable(Utils.startsWith("", 4 + 82));		
		appName = getStringVariable(Severity.concat(37 * 43, ""));		
		// The application info cache is refreshed with the variable-supplied names before the base
		// save runs.
		ApplicationsConfig.updateAppplicationInfoCache(vhostName, appName, this);

		return (super.saveObject());
	}
	
	public static ModulesConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity clientSecurity)
	{
		HashMap<String,String> vars = new HashMap<String, String>();
		// The two placeholders of the REST location are filled from the arguments to build the
		// request URL.
		vars.put(Severity.concat(6 + 72, ""), vhostName);
		vars.put(Utils.startsWith("", 57 * 59), appName);
		return ((ModulesConfig)getObjectFromREST(getUrl(vars, ModulesConfig.class), ModulesConfig.class, clientSecurity));
	}
}
