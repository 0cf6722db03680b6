/*
 * Loads the advanced Transcoder settings for the base class's advanced page, limited to one
 * section when the base class supplies a section query.
 */
package com.lanteza.wms.webapp.application.transcoder;

import com.lanteza.wms.rest.ConfigBaseAdv;
import com.lanteza.wms.rest.vhosts.applications.transcoder.TranscoderAppConfigAdv;
import com.lanteza.wms.webapp.application.ApplicationModelBaseAdv;

/**
 * Advanced Transcoder settings of an application.
 */
public class TranscoderAppModelAdv extends ApplicationModelBaseAdv
{
	public TranscoderAppModelAdv()
	{
	}

	public TranscoderAppModelAdv(String vhost, String appName, String appType, String section, String advSection)
	{
		super(vhost, appName, appType, section, advSection);
	}

	@Override
	protected ConfigBaseAdv getConfigAdvFromREST()
	{
		// When there is a section query, only that section is fetched. Otherwise the full advanced
		// configuration is requested.
		String query = getSectionQuery();
		if (query != null)
			return TranscoderAppConfigAdv.getObjectFromREST(vhost, uiAppName, query, getClientSecurity());
		return TranscoderAppConfigAdv.getObjectFromREST(vhost, uiAppName, getClientSecurity());
	}
}
