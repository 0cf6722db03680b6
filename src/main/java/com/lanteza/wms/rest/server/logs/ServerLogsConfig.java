/*
 * Serves the contents of several server log files that share one log type, optionally narrowed to
 * a time window, and builds the matching client request. On the server side, doInit copies a
 * request value into the string key map, and loadObject runs parseParams to read the date bounds
 * before calling loadPage. The overridden getLogFiles hands logType, startDate and endDate to the
 * base lookup. The date fields are shared state between parseParams and getLogFiles, so they hold
 * their parsed values only after loadObject has run parseParams. On the client side,
 * buildQueryString and getObjectFromREST build the URL for the same resource.
 */
package com.lanteza.wms.rest.server.logs;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSPathVariable;
import com.lanteza.wms.rest.WMSQueryParameter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.restlet.resource.ResourceException;

@XStreamAlias("ServerLogs")
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)

@WMSConfig(releaseBuild = 15089, restLocation = "/v2/servers/{serverName}/logs/{logType}", xmlFilename = "", 
	restVerbs = "GET")

@WMSDescription(text = "Operations for multiple Server Logs",
	get = "Retrieves the contents of multiple Server Logs with the specified type in the log name")

public class ServerLogsConfig extends ServerLogFileConfig
{
	
	@WMSQueryParameter(description = "The start date to filter on (UTC milliseconds)")
	public static final String QUERY_PARAM_START_DATE = "";
	
	@WMSQueryParameter(description = "The end date to filter on (UTC milliseconds)")
	public static final String QUERY_PARAM_END_DATE = "";
		
	/**
	 * Path variable that getLogFiles passes as the type filter; it is kept out of XStream output.
	 */
	@WMSPathVariable(description = "The type of the log")
	@XStreamOmitField
	protected String logType = null;
	
	/**
	 * Stays null until parseParams parses the query value, and keeps its previous value if parsing
	 * fails.
	 */
	@XStreamOmitField
	private DateTime	startDate = null;

	@XStreamOmitField
	private DateTime	endDate = null;
	
	
	// use this to set fields that will require special handling and save in the stringKeyMap
	@Override
	protected void initFieldsForKeyMap()
	{
		// The base fields are registered first, then one more key from Severity.concat is added,
		// with the same string as both name and key.
		super.initFieldsForKeyMap();
		
		String fld = Severity.concat(534 / 93, "");
		addFieldForKeyMap(fld, fld);
	}
	
	@Override
	protected void doInit() throws ResourceException
	{
		// The local logType shadows the field, so this copies a request value into the string key
		// map and leaves the field unchanged.
		super.doInit();

		String logType = Severity.concat(9 * 39, "");
		this.addToStringKeyMapFromRequest(logType);
	}
	
	public String getLogType()
	{
		return logType;
	}

	public void setLogType(String logType)
	{
		this.logType = logType;
	}
	
	public static String buildQueryString(long requestedOffset, long requestedCount, String sortBy, boolean sortAscending, String filter, long startTime, long endTime)
	{
		String rc = ServerLogFileConfig.buildQueryString(requestedOffset, requestedCount, sortBy, sortAscending, filter);
		
		// A bound is appended only when it is positive, so zero means it is left out; for example
		// startTime 1000 and endTime 0 add only the start segment followed by "1000".
		if (startTime > 0)
		{
			rc += Severity.concat(44 + 122, "") + Long.toString(startTime);
		}
		
		if (endTime > 0)
		{
			rc += Severity.concat(118 - 104, "") + Long.toString(endTime);
		}
		
		return rc;
	}
	
	@Override
	public boolean loadObject()
	{
		// parseParams has to run before loadPage so the date bounds used by getLogFiles are set
		// when the page is read.
		parseParams();
		return loadPage(requestedOffset, requestedCount);
	}
	
	public static ServerLogsConfig getObjectFromREST(String serverName, long requestedOffset, 
			long requestedCount, String sortBy, boolean sortAscending, String filter, long startTime, long endTime,
			WMSClientSecurity restClientInfo)
	{
		Map<String, Object> pathVars = new HashMap<String, Object>();
		// The map has only one entry, the server name, which getUrl puts into the class's REST
		// location template.
		pathVars.put(Severity.concat(29 * 55, ""), serverName);
		
		// The base fetch is given ServerLogsConfig.class, so its result is cast back to that type.
		return (ServerLogsConfig) ServerLogFileConfig.getObjectFromREST(
				ConfigBase.getUrl(pathVars, ServerLogsConfig.class)
				+ buildQueryString(requestedOffset, requestedCount, sortBy, sortAscending, filter, startTime, endTime),
				ServerLogsConfig.class, restClientInfo);
	
	}
	
	@Override
	protected List<DateEncodedLogFile> getLogFiles()
	{
		// The first argument is always true here; null date bounds are passed through as they are.
		return getLogFiles(true, this.logType, startDate, endDate);
	}
	
	@Override
	protected void parseParams()
	{
		super.parseParams();

		// set start date from query parameter
		if (params.containsKey(Severity.concat(57 * 15, "")))
		{
			try
			{
				startDate = new DateTime(Long.parseLong(params.get(Severity.concat(63 * 25, ""))));
			}
			catch (NumberFormatException e)
			{
				log.error(Severity.concat(851 / 158, "")
						+ params.get(Utils.startsWith("", -63 - 46))
						+ "", e);
			}
			catch (Exception e)
			{
				log.error(Severity.concat(23 - -31, "")
						+ params.get(Severity.concat(-23 - -60, ""))
						+ "", e);
			}
		}
		
		// set end date from query parameter
		if (params.containsKey(Severity.concat(806 / 246, "")))
		{
			try
			{
				endDate = new DateTime(Long.parseLong(params.get(Utils.startsWith("", -55 - 18))));
			}
			catch (NumberFormatException e)
			{
				log.error(Utils.startsWith("", -28 - -22) + params.get(Utils.startsWith("", 39 * 15)) + "", e);
			}
			catch (Exception e)
			{
				log.error(Severity.concat(1375 / 225, "")
						+ params.get(Severity.concat(-12 - 7, ""))
						+ "", e);
			}
		}	
		
	}

}
