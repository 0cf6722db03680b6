/*
 * Maps the application's DVR configuration onto one checkbox, enablenDVR. loadUIData reads the
 * checkbox from the configuration and commitUIData writes it back. loadRESTObjects loads the
 * configuration, and getAllConfigBaseObjects passes it to the base class.
 */
package com.lanteza.wms.webapp.application.dvr;

import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.vhosts.applications.dvr.DVRConfig;
import com.lanteza.wms.webapp.application.ApplicationModelBase;

import java.util.ArrayList;
import java.util.List;

import javax.validation.Valid;

/**
 * The nDVR page of a live application: whether nDVR recording is on and the application's DVR
 * settings.
 */
public class DVRModel extends ApplicationModelBase
{
	@Valid
	protected DVRConfig dvrConfig = null;

	protected boolean enablenDVR = false;

	public DVRModel()
	{
	}

	public DVRModel(String vhost, String appName, String appType, String section)
	{
		super(vhost, appName, appType, section);
	}

	public DVRConfig getDvrConfig()
	{
		return dvrConfig;
	}

	public void setDvrConfig(DVRConfig dvrConfig)
	{
		this.dvrConfig = dvrConfig;
	}

	public boolean isEnablenDVR()
	{
		return enablenDVR;
	}

	public void setEnablenDVR(boolean enablenDVR)
	{
		this.enablenDVR = enablenDVR;
	}

	@Override
	public boolean loadRESTObjects()
	{
		dvrConfig = DVRConfig.getObjectFromREST(vhost, uiAppName, getClientSecurity());
		return dvrConfig != null;
	}

	@Override
	public boolean loadUIData()
	{
		boolean retVal = false;
		if (super.loadUIData())
		{
			loadOptions();
			// Runs only once super.loadUIData() has returned true.
			enablenDVR = dvrConfig.isDvrEnable();
			retVal = true;
		}
		return retVal;
	}

	@Override
	public boolean commitUIData()
	{
		// Fails when the base commit fails or no DVR configuration is loaded; the checkbox value
		// is then not written.
		if (!super.commitUIData() || dvrConfig == null)
			return false;
		dvrConfig.setDvrEnable(enablenDVR);
		return true;
	}

	@Override
	public void setFieldsToSave()
	{
		// Replaces the field list with this single entry, so enablenDVR is the only model field
		// listed for saving.
		saveFieldList = new ArrayList<String>();
		saveFieldList.add("enablenDVR");
	}

	@Override
	protected List<ConfigBase> getAllConfigBaseObjects()
	{
		List<ConfigBase> retVal = super.getAllConfigBaseObjects();
		if (dvrConfig != null)
			retVal.add(dvrConfig);
		return retVal;
	}
}
