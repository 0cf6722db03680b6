/*
 * Takes the advanced settings from the DVR configuration instead of the application's, and keeps
 * the base class's table building and commit.
 */
package com.lanteza.wms.webapp.application.dvr;

import com.lanteza.wms.rest.ConfigBaseAdv;
import com.lanteza.wms.rest.vhosts.applications.dvr.DVRConfigAdv;
import com.lanteza.wms.webapp.application.ApplicationModelBaseAdv;

/**
 * Advanced nDVR settings of an application.
 */
public class DVRModelAdv extends ApplicationModelBaseAdv
{
	public DVRModelAdv()
	{
	}

	public DVRModelAdv(String vhost, String appName, String appType, String section, String advSection)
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
			return DVRConfigAdv.getObjectFromREST(vhost, uiAppName, query, getClientSecurity());
		return DVRConfigAdv.getObjectFromREST(vhost, uiAppName, getClientSecurity());
	}
}
