package com.lanteza.wms.webapp.application;

import com.lanteza.wms.rest.vhosts.applications.monitoring.CurrentApplicationStatistics;

/**
 * The monitoring page of an application: its current statistics (uptime, bytes in and out and
 * their rates, connections per protocol). The statistics are only read, never saved.
 */
public class CurrentApplicationMetricsModel extends ApplicationModelBase
{
	protected CurrentApplicationStatistics appStats = null;

	public CurrentApplicationMetricsModel()
	{
	}

	public CurrentApplicationMetricsModel(String vhost, String appName)
	{
		super(vhost, appName, null, "monitoring");
	}

	public CurrentApplicationStatistics getAppStats()
	{
		return appStats;
	}

	@Override
	public boolean loadRESTObjects()
	{
		// A null result makes the load fail. appStats then stays null, and getAppStats returns
		// null.
		appStats = CurrentApplicationStatistics.getObjectFromREST(vhost, uiAppName, getClientSecurity());
		return appStats != null;
	}
}
