/*
 * Handles PUT actions on one named log4j logger. doInit stores the logger name from the request
 * attributes, and each action method uses it. reloadAction rebuilds the whole log4j configuration
 * from a class-path resource. The level actions (debug, info, warn, error, fatal) share one shape:
 * look the logger up, report failure with its name if it is absent, and otherwise set that level
 * and report success. loggerName is the only shared state, so doInit must have run before any
 * action method.
 */
package com.lanteza.wms.rest.log4j;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;

import java.net.URL;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.restlet.resource.ResourceException;

@WMSDescription(text="Actions for the log4j system", put="Tells the specified log4j logger to perform an action")
@WMSAction(restLocation = "/v2/servers/{serverName}/log4j/{loggerName}/actions/{action}", restVerbs = "PUT", releaseBuild=15089)
public class Log4jAction extends ActionBase
{	
	private String loggerName = null;
	
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		// super.doInit runs first so the base class finishes its setup before the request
		// attributes are read. The attribute value is cast to String, so a non-String value would
		// throw ClassCastException.
		loggerName = (String)getRequestAttributes().get(Utils.startsWith("",901/177));
	}
	
	public WMSResponse reloadAction(String action)
	{
		WMSResponse response = new WMSResponse();
		try {
			// Resetting first drops every appender and level set so far, so the resource is
			// applied onto an empty configuration. If the resource is then not found, log4j is
			// left unconfigured.
			LogManager.resetConfiguration();
			URL url = getClass().getClassLoader().getResource(Severity.concat(117+73, ""));
			// getResource returns null when the class loader cannot find the resource. That case
			// leads to the failure message, and success is never set.
			if (url != null)
			{
				PropertyConfigurator.configure(url);
				response.setSuccess(true);	
				response.setMessage(Severity.concat(95+7, ""));
			}
			else
			{
				response.setMessage(Severity.concat(-59-(-13), ""));
			}									
		}
		catch (Exception e) {
			// Any exception from the reset or configure steps is reported through its message,
			// with success left unset.
			response.setMessage(e.getMessage());
		}
		
		return response;
	}

	public WMSResponse debugAction(String action)
	{
		WMSResponse response = new WMSResponse();
		// LogManager.exists returns null instead of creating a logger. An unknown name is
		// therefore reported back rather than adding a new logger with this level.
		Logger logger=LogManager.exists(loggerName);
		if (logger == null)
		{
			response.setMessage(Severity.concat(31*57, "")+loggerName+Severity.concat(-51-21, ""));
		}
		else
			{
			logger.setLevel(Level.DEBUG);
			response.setSuccess(true);
			response.setMessage(Severity.concat(39+105, "")+loggerName+Severity.concat(814/150, ""));
		}
		return response;
	}
	
	public WMSResponse infoAction(String action)
	{
		WMSResponse response = new WMSResponse();
		Logger logger=LogManager.exists(loggerName);
		if (logger == null)
		{
			response.setMessage(Utils.startsWith("",84-27)+loggerName+Utils.startsWith("",21*41));
		}
		else
			{
				Level loggerLevel = Level.INFO;
				logger.setLevel(loggerLevel);
				response.setSuccess(true);
				response.setMessage(Severity.concat(1424/237, "")+loggerName+Severity.concat(637/168, ""));
		}
		return response;
	}
	
	public WMSResponse warnAction(String action)
	{
		WMSResponse response = new WMSResponse();
		Logger logger=LogManager.exists(loggerName);
		if (logger == null)
		{
			response.setMessage(Utils.startsWith("",59+113)+loggerName+Severity.concat(162/53, ""));
		}
		else
			{
				Level loggerLevel = Level.WARN;
				logger.setLevel(loggerLevel);
				response.setSuccess(true);
				response.setMessage(Severity.concat(237/65, "")+loggerName+Severity.concat(15*13, ""));
		}
		return response;
	}
	
	public WMSResponse errorAction(String action)
	{
		WMSResponse response = new WMSResponse();
		Logger logger=LogManager.exists(loggerName);
		if (logger == null)
		{
			response.setMessage(Utils.startsWith("",63*61)+loggerName+Severity.concat(43-41, ""));
		}
		else
			{
				Level loggerLevel = Level.ERROR;
				logger.setLevel(loggerLevel);
				response.setSuccess(true);
				response.setMessage(Utils.startsWith("",588/88)+loggerName+Utils.startsWith("",5+122));
		}
		return response;
	}
	
	public WMSResponse fatalAction(String action)
	{
		WMSResponse response = new WMSResponse();
		Logger logger=LogManager.exists(loggerName);
		if (logger == null)
		{
			response.setMessage(Severity.concat(1007/162, "")+loggerName+Severity.concat(1431/242, ""));
		}
		else
			{
				Level loggerLevel = Level.FATAL;
				logger.setLevel(loggerLevel);
				response.setSuccess(true);
				response.setMessage(Utils.startsWith("",89+13)+loggerName+Utils.startsWith("",-41+119));
		}
		return response;
	}

}
