package com.lanteza.wms.webapp.application;

import com.lanteza.wms.webapp.ModelBase;

import java.util.HashMap;

/**
 * Base of the models of one application's pages: the virtual host, the application name and type
 * and the page section. The page sends vhost, uiAppName, uiAppType and section back in hidden
 * fields. urlVariables holds the values ("{appName}" and the like) put into the page's links.
 */
public class ApplicationModelBase extends ModelBase
{
	protected String vhost = null;
	protected String uiAppName = null;
	protected String appType = null;
	protected String uiAppType = null;
	protected String section = null;
	/**
	 * Starts empty; nothing in this class fills it.
	 */
	protected HashMap<String, String> urlVariables = new HashMap<String, String>();

	public ApplicationModelBase()
	{
	}

	public ApplicationModelBase(String vhost, String appName, String appType, String section)
	{
		this.vhost = vhost;
		this.uiAppName = appName;
		this.appType = appType;
		// Derived only here. A later setAppType does not change uiAppType.
		this.uiAppType = ApplicationModel.fixAppType(appType);
		this.section = section;
	}

	public String getVhost()
	{
		return vhost;
	}

	public void setVhost(String vhost)
	{
		this.vhost = vhost;
	}

	public String getUiAppName()
	{
		return uiAppName;
	}

	public void setUiAppName(String uiAppName)
	{
		this.uiAppName = uiAppName;
	}

	public String getAppType()
	{
		return appType;
	}

	public void setAppType(String appType)
	{
		this.appType = appType;
	}

	public String getUiAppType()
	{
		return uiAppType;
	}

	/**
	 * A form sends only uiAppType; the lower-case appType the controllers use follows from it.
	 */
	public void setUiAppType(String uiAppType)
	{
		this.uiAppType = uiAppType;
		// appType is filled only while unset, so a value bound earlier is kept. "LiveHTTPOrigin"
		// gives "livehttporigin".
		if (appType == null && uiAppType != null)
			appType = uiAppType.toLowerCase();
	}

	public String getSection()
	{
		return section;
	}

	public void setSection(String section)
	{
		this.section = section;
	}

	public HashMap<String, String> getUrlVariables()
	{
		return urlVariables;
	}
}
