/*
 * Takes the advanced settings from the DRM configuration instead of the application's, and keeps
 * the base class's table building and commit.
 */
package com.lanteza.wms.webapp.application.drm;

import com.lanteza.wms.rest.ConfigBaseAdv;
import com.lanteza.wms.rest.vhosts.applications.drm.DRMConfigAdv;
import com.lanteza.wms.webapp.application.ApplicationModelBaseAdv;

/**
 * Advanced DRM settings of an application.
 */
public class DRMModelAdv extends ApplicationModelBaseAdv
{
	public DRMModelAdv()
	{
	}

	public DRMModelAdv(String vhost, String appName, String appType, String section, String advSection)
	{
		super(vhost, appName, appType, section, advSection);
	}

	@Override
	protected ConfigBaseAdv getConfigAdvFromREST()
	{
		// With advSection "Foo" the query is "s=Foo" and only that section is fetched; with no
		// section query, every section is fetched.
		String query = getSectionQuery();
		if (query != null)
			return DRMConfigAdv.getObjectFromREST(vhost, uiAppName, query, getClientSecurity());
		return DRMConfigAdv.getObjectFromREST(vhost, uiAppName, getClientSecurity());
	}
}
