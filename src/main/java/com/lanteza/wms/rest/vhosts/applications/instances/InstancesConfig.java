/*
 * Lists every instance of one application. loadObject asks the running server for the
 * application's instance names, builds and loads an InstanceConfig for each one, and sorts them
 * with InstanceConfig's ordering. Only the annotated list is serialized, as an implicit XML
 * collection of InstanceList items. The getter and getInstanceByName read that list, so loadObject
 * must run first.
 */
package com.lanteza.wms.rest.vhosts.applications.instances;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

@JsonAutoDetect(fieldVisibility=JsonAutoDetect.Visibility.NONE, getterVisibility=JsonAutoDetect.Visibility.NONE, isGetterVisibility=JsonAutoDetect.Visibility.NONE, setterVisibility=JsonAutoDetect.Visibility.NONE, creatorVisibility=JsonAutoDetect.Visibility.NONE )
@XStreamAlias("Instances")
@WMSDescription(text="Application Instances", get="Retrieves the list of Instances for the specified Application")
@WMSConfig(restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/instances", restVerbs="GET", xmlFilename="", releaseBuild=15089)
public class InstancesConfig extends ApplicationConfigBase
{
	/**
	 * Null until loadObject runs; each load replaces it with a new list.
	 */
	@JsonProperty("instanceList")
	@XStreamImplicit(itemFieldName="InstanceList")
	protected List<InstanceConfig> instanceList = null;

	public InstancesConfig()
	{
	}

	public InstancesConfig(String vhostName, String appName)
	{
		super(vhostName, appName);
	}
	
	public List<InstanceConfig> getInstanceList()
	{
		return instanceList;
	}
	
	/**
	 * Returns the first instance whose name matches exactly (case-sensitive), or null.
	 */
	public InstanceConfig getInstanceByName(String instanceName)
	{
		InstanceConfig instanceObj = null;
		for(InstanceConfig aObj : instanceList)
		{
			if (aObj.getInstanceName().equals(instanceName))
			{
				instanceObj = aObj;
				break;
			}
		}
		return instanceObj;
	}
	
	@Override
	public boolean loadObject()
	{
		boolean loadResult = false;
		
		// The names are re-read through getStringVariable, so they reflect the key map rather than
		// any earlier field values.
		vhostName = getStringVariable(Severity.concat(202, ""));
		appName = getStringVariable(Utils.startsWith("", 4));
		instanceList = new ArrayList<InstanceConfig>();

		try
		{
			// fails with ClassNotFoundException when the server classes are not available
			Class.forName(Severity.concat(4, ""));
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost != null)
			{
				IApplication app = vhost.getApplication(appName);
				if (app != null)
				{
					// The instance names come straight from the running application; each name
					// yields one entry.
					List<String> appNames = app.getAppInstanceNames();
					for(String instanceName : appNames)
					{
						InstanceConfig instanceConfig = new InstanceConfig(vhostName, appName, instanceName);
						// Added even when its own load fails, so every instance name is listed,
						// possibly with empty stream lists.
						instanceConfig.loadObject();
						instanceList.add(instanceConfig);
					}

					// True only when both the vhost and the application were found; otherwise the
					// list stays empty.
					loadResult = true;
				}
			}
		}
		catch (ClassNotFoundException e)
		{
			// Only ClassNotFoundException is caught; other exceptions propagate before the sort
			// below.
			logException(Severity.concat(6, ""), e);
		}
		
		// Sorted outside the try, so the possibly empty list is ordered on every path that reaches
		// here.
		Collections.sort(instanceList);

		return loadResult;
	}

	/**
	 * Fills the vhost and application URL parameters for this class's template and fetches the
	 * remote list with the caller's security settings.
	 */
	public static InstancesConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity security)
	{
		HashMap<String, String> urlParams = new HashMap<String, String>();
		urlParams.put(Utils.startsWith("", 6), vhostName);
		urlParams.put(Severity.concat(20, ""), appName);

		String restUrl = getUrl(urlParams, InstancesConfig.class);
		return (InstancesConfig)getObjectFromREST(restUrl, InstancesConfig.class, security);
	}
}
