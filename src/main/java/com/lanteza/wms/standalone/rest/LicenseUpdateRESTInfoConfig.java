package com.lanteza.wms.standalone.rest;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.RESTInfoConfig;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.util.ApplicationUtils;

import java.lang.reflect.Field;

/**
 * The /restinfo resource of the stand-alone licence update server: the REST information of the
 * server, with licenseValid telling whether this process holds a licence key that decoded. The
 * licence update server loads no key itself, so it reports false until a valid key is in force.
 */
@XStreamAlias("RESTInfo")
@WMSDescription(text = "REST information", get = "Retrieves the REST configuration information")
@WMSConfig(restLocation = "/restinfo", restVerbs = "GET", xmlFilename = "Server.xml", releaseBuild = 15089)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
public class LicenseUpdateRESTInfoConfig extends RESTInfoConfig
{
	public LicenseUpdateRESTInfoConfig()
	{
	}

	/**
	 * Reflects over the parent's declared fields only, so this subclass adds no fields of its own
	 * to the result.
	 */
	@Override
	protected Field[] getDeclaredFields()
	{
		return this.getClass().getSuperclass().getDeclaredFields();
	}

	@Override
	public boolean loadObject()
	{
		// The parent load runs first, so the licence flag set here is the final value. The
		// parent's result is returned unchanged.
		boolean result = super.loadObject();
		setLicenseValid(ApplicationUtils.isGood());
		return result;
	}
}
