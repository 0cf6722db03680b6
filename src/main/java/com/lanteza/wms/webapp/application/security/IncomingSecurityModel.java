package com.lanteza.wms.webapp.application.security;

import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.vhosts.applications.security.SecurityConfig;
import com.lanteza.wms.webapp.application.ApplicationModelBase;

import java.util.ArrayList;
import java.util.List;

import javax.validation.Valid;

/**
 * The publishing security page of an application: who may publish streams (password, IP lists,
 * RTMP secure URL, duplicate stream names, valid encoders, authentication method).
 * A save writes only these settings of the application's security configuration, so that it
 * leaves the other security page's settings as they are.
 */
public class IncomingSecurityModel extends ApplicationModelBase
{
	/**
	 * These are the publish settings this page owns. Each name goes into both the page's save list
	 * and the config's own save list. None of them appears in OutgoingSecurityModel's list.
	 */
	private static final String[] SECURITY_FIELDS = { "clientStreamWriteAccess", "publishRequirePassword", "publishPasswordFile", "publishRTMPSecureURL", "publishIPBlackList", "publishIPWhiteList", "publishBlockDuplicateStreamNames", "publishValidEncoders", "publishAuthenticationMethod" };

	@Valid
	protected SecurityConfig securityConfig = null;

	public IncomingSecurityModel()
	{
	}

	public IncomingSecurityModel(String vhost, String appName, String appType, String section)
	{
		super(vhost, appName, appType, section);
	}

	public SecurityConfig getSecurityConfig()
	{
		return securityConfig;
	}

	public void setSecurityConfig(SecurityConfig securityConfig)
	{
		this.securityConfig = securityConfig;
	}

	@Override
	public boolean loadRESTObjects()
	{
		securityConfig = SecurityConfig.getObjectFromREST(vhost, uiAppName, getClientSecurity());
		return securityConfig != null;
	}

	@Override
	public void setFieldsToSave()
	{
		saveFieldList = new ArrayList<String>();
		for (String field : SECURITY_FIELDS)
		{
			saveFieldList.add(field);
			// If the config is not loaded yet, only the page's own list is filled.
			if (securityConfig != null)
				securityConfig.addToSaveFieldList(field);
		}
	}

	@Override
	protected List<ConfigBase> getAllConfigBaseObjects()
	{
		List<ConfigBase> retVal = super.getAllConfigBaseObjects();
		if (securityConfig != null)
			retVal.add(securityConfig);
		return retVal;
	}
}
