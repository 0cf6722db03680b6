package com.lanteza.wms.webapp.application;

import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.ConfigBaseAdv;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigAdv;
import com.lanteza.wms.webapp.ModelBaseAdv;

import java.util.HashMap;
import java.util.List;

import javax.validation.Valid;

/**
 * Advanced settings of one application page. The plain form (no arguments) is the empty model of
 * a section without advanced settings: it loads and saves nothing. Otherwise the application's
 * advanced configuration is loaded; subclasses load the advanced configuration of their section
 * instead (getConfigAdvFromREST).
 */
public class ApplicationModelBaseAdv extends ModelBaseAdv
{
	protected String vhost = null;
	protected String uiAppName = null;
	protected String appType = null;
	protected String uiAppType = null;
	protected String section = null;
	protected HashMap<String, String> urlVariables = new HashMap<String, String>();

	/**
	 * Validation cascades into the loaded config.
	 */
	@Valid
	protected ConfigBaseAdv configAdv = null;

	public ApplicationModelBaseAdv()
	{
	}

	public ApplicationModelBaseAdv(String vhost, String appName, String appType, String section, String advSection)
	{
		this.vhost = vhost;
		this.uiAppName = appName;
		this.appType = appType;
		this.uiAppType = ApplicationModel.fixAppType(appType);
		this.section = section;
		// Overrides the "*" default. The plain constructor keeps "*", which selects every section.
		this.advSection = advSection;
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

	public void setUiAppType(String uiAppType)
	{
		this.uiAppType = uiAppType;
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

	/**
	 * The REST query that limits the settings to advSection, or null for all sections.
	 */
	protected String getSectionQuery()
	{
		if (advSection != null && !advSection.isEmpty() && !advSection.equals("*"))
			return "s=" + advSection;
		return null;
	}

	protected ConfigBaseAdv getConfigAdvFromREST()
	{
		String query = getSectionQuery();
		if (query != null)
			return ApplicationConfigAdv.getObjectFromREST(vhost, uiAppName, query, getClientSecurity());
		return ApplicationConfigAdv.getObjectFromREST(vhost, uiAppName, getClientSecurity());
	}

	@Override
	public boolean loadRESTObjects()
	{
		// The plain model has no application, so nothing is fetched and configAdv stays null.
		// loadAdvancedData then leaves the tables empty.
		if (vhost == null || uiAppName == null)
			return false;
		configAdv = getConfigAdvFromREST();
		return configAdv != null;
	}

	@Override
	public boolean loadUIData()
	{
		boolean retVal = super.loadUIData();
		// Runs after super.loadUIData, so configAdv is loaded and the version recorded before the
		// tables are built.
		loadAdvancedData(configAdv);
		return retVal;
	}

	/**
	 * Applies the edited tables to the current server configuration.
	 */
	@Override
	public boolean commitUIData()
	{
		if (vhost == null || uiAppName == null)
			return true;
		// The edits are applied to the server's current settings, not to the ones shown. This
		// always returns true, and no version comparison is made here. If the reload yields null,
		// commitUIDataAdv changes nothing.
		loadRESTObjects();
		commitUIDataAdv(configAdv);
		return true;
	}

	@Override
	public void setFieldsToSave()
	{
		super.setFieldsToSave();
		// Before loading, configAdv is null and only the model's "advancedTables" entry is set.
		if (configAdv != null)
			configAdv.addToSaveFieldList("advancedSettings");
	}

	@Override
	protected List<ConfigBase> getAllConfigBaseObjects()
	{
		List<ConfigBase> retVal = super.getAllConfigBaseObjects();
		if (configAdv != null)
			retVal.add(configAdv);
		return retVal;
	}
}
