/*
 * Gives drivers a shared logger bound to their runtime class, prefixing each message with the
 * simple class name. Debug output goes out at info level and is dropped unless enableDebug(true)
 * has been called on that instance.
 */
package com.lanteza.wms.sourcecontrol;

import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Base class that provides logging for drivers
 */
public abstract class SourceControlLogging
{
	private boolean debugEnabled = false;
	/**
	 * The name is placed directly before the message with no separator between them.
	 */
	private String className = this.getClass().getSimpleName();
	private WMSLogger logger = WMSLoggerFactory.getLogger(this.getClass());
	
	public void enableDebug(boolean enable)
	{
		debugEnabled = enable;
	}
	
	public void logDebug(String msg)
	{
		if(debugEnabled)
			logger.info(className + msg);
	}
	
	public void logInfo(String msg)
	{
		logger.info(className + msg);
	}
	
	public void logWarn(String msg)
	{
		logger.warn(className + msg);
	}
	
	public void logError(String msg)
	{
		logger.error(className + msg);
	}
	
	public void logError(String msg, Throwable e)
	{
		logger.error(className + msg, e);
	}
}
