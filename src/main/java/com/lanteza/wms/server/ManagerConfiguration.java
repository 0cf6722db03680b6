package com.lanteza.wms.server;

import com.lanteza.wms.bootstrap.Bootstrap;

/**
 * Where the web manager finds the server it manages: the server home set by the bootstrap
 * (system property com.lanteza.wms.AppHome, or the environment variable WMSAPP_HOME).
 */
public class ManagerConfiguration
{
	public static String getServerHome()
	{
		String home = Bootstrap.getServerHome(Bootstrap.APPHOME);
		// Not resolved yet: resolve the home once, then read it again.
		if (home == null)
		{
			Bootstrap.resolveServerHome();
			home = Bootstrap.getServerHome(Bootstrap.APPHOME);
		}
		return home;
	}
}
