/*
 * Builds the GET view of the log4j system. loadObject takes a snapshot of every logger LogManager
 * currently knows, as name and level pairs. Jackson writes them as a loggers array, and XStream
 * writes them as repeated logger elements. A logger with no level of its own reports the first
 * level found on its parent chain, so the list shows the level that actually applies.
 */
package com.lanteza.wms.rest.log4j;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.WMSDescription;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.apache.log4j.Category;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

@WMSDescription(text="Server log4j system", get="Retrieves the Server log4j configuration")
@WMSAction(restLocation = "/v2/servers/{serverName}/log4j", restVerbs = "GET", releaseBuild=15089)
@XStreamAlias("")
public class Log4js extends ConfigBase
{

	@JsonProperty("loggers")
	@XStreamImplicit(itemFieldName = "logger")
	private List<WMSLoggerConfig> loggers = null;
	
	public Log4js()
	{
		// The list is created here so loadObject can clear and refill it without a null check.
		loggers = new ArrayList<WMSLoggerConfig>();
	}
		
	@Override
	public boolean loadObject()
	{
		// Clearing first keeps repeated loads from appending the same loggers again.
		loggers.clear();
		@SuppressWarnings("unchecked")
		Enumeration<Logger> errLoggers = LogManager.getCurrentLoggers();
		while (errLoggers.hasMoreElements())
		{
			Logger errLogger=errLoggers.nextElement();
			Level errLevel = errLogger.getLevel();
			Category category = errLogger.getParent();
			// walk up the hierarchy until an effective level is found
			while ((errLevel == null) && (category != null)) 
			{
				errLevel = category.getLevel();
				category = category.getParent();
			}
			// Null here means no ancestor had a level either, so a fixed text is stored in place
			// of a level name.
			if (errLevel == null)
				loggers.add(new WMSLoggerConfig(errLogger.getName(),(Severity.concat(9*31, ""))));
			else
				loggers.add(new WMSLoggerConfig(errLogger.getName(),errLevel.toString()));
		}
		return true;

	}
	
	/**
	 * One serialized entry: a logger's name and its effective level as text.
	 */
	public static class WMSLoggerConfig extends ConfigBase
	{
		@JsonProperty("name")
		public String name = null;

		@JsonProperty("logLevel")
		public String logLevel = null;
		
		public WMSLoggerConfig(String name,String logLevel)
		{
			this.name = name;
			this.logLevel = logLevel;
		}
	}


}
