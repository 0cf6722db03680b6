package com.lanteza.wms.webapp.application;

import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfig;

import java.util.List;

import javax.validation.Valid;

/**
 * Model of an application's main settings: the application's configuration as the REST interface
 * returns it.
 */
public class ApplicationModel extends ApplicationModelBase
{
	/**
	 * The display forms fixAppType maps to. A type not listed passes through as given.
	 */
	private static final String[] APP_TYPES = { "Live", "LiveEdge", "LiveHTTPOrigin", "VOD", "VODEdge", "VODHTTPOrigin" };

	@Valid
	protected ApplicationConfig appConfig = null;

	public ApplicationModel()
	{
	}

	public ApplicationModel(String vhost, String appName, String appType, String section)
	{
		super(vhost, appName, appType, section);
	}

	/**
	 * The display form of an application type as the pages send it in lower case, for example
	 * "livehttporigin" gives "LiveHTTPOrigin". Unknown types are returned unchanged.
	 */
	public static String fixAppType(String appType)
	{
		if (appType == null)
			return null;
		for (String type : APP_TYPES)
		{
			// The match ignores case, so "vod" and "VOD" both give "VOD".
			if (type.equalsIgnoreCase(appType))
				return type;
		}
		return appType;
	}

	public ApplicationConfig getAppConfig()
	{
		return appConfig;
	}

	public void setAppConfig(ApplicationConfig appConfig)
	{
		this.appConfig = appConfig;
	}

	@Override
	public boolean loadRESTObjects()
	{
		// Fetched by uiAppName, the name the page posts back in its hidden field.
		appConfig = ApplicationConfig.getObjectFromREST(vhost, uiAppName, getClientSecurity());
		return appConfig != null;
	}

	@Override
	protected List<ConfigBase> getAllConfigBaseObjects()
	{
		List<ConfigBase> retVal = super.getAllConfigBaseObjects();
		// Left out until loaded, so getDataVersion and the saves skip it.
		if (appConfig != null)
			retVal.add(appConfig);
		return retVal;
	}
}
