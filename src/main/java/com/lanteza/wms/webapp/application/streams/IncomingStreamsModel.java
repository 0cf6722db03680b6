/*
 * Loads the configuration of the application's running instance from REST and exposes its incoming
 * streams to the page, with no save path.
 */
package com.lanteza.wms.webapp.application.streams;

import com.lanteza.wms.rest.vhosts.applications.instances.InstanceConfig;
import com.lanteza.wms.rest.vhosts.applications.instances.incomingstreams.IncomingStreamConfig;
import com.lanteza.wms.webapp.application.ApplicationModelBase;

import java.util.ArrayList;
import java.util.List;

/**
 * The incoming streams page of an application: the streams published to its running instance.
 * The list is only read, never saved.
 */
public class IncomingStreamsModel extends ApplicationModelBase
{
	protected InstanceConfig instanceConfig = null;

	public IncomingStreamsModel()
	{
	}

	public IncomingStreamsModel(String vhost, String appName, String appType, String section)
	{
		super(vhost, appName, appType, section);
	}

	/**
	 * Returns a new list each call, so callers can change it without touching the loaded instance;
	 * it is empty before a load or when the instance reports no streams.
	 */
	public List<IncomingStreamConfig> getIncomingStreams()
	{
		List<IncomingStreamConfig> retVal = new ArrayList<IncomingStreamConfig>();
		if (instanceConfig != null && instanceConfig.getIncomingStreams() != null)
			retVal.addAll(instanceConfig.getIncomingStreams());
		return retVal;
	}

	@Override
	public boolean loadRESTObjects()
	{
		// A null answer makes the load report failure.
		instanceConfig = InstanceConfig.getObjectFromREST(vhost, uiAppName, getClientSecurity());
		return instanceConfig != null;
	}
}
