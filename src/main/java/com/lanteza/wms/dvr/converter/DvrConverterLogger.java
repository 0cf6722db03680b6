/*
 * Base class for converter components that prefixes every log line with a module tag and the
 * simple name of the concrete subclass. Debug output is switched by a flag that can be set
 * directly or read from the server's properties.
 */
package com.lanteza.wms.dvr.converter;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;

public abstract class DvrConverterLogger
{

	/**
	 * Computed once at class load and placed before the class name in every message.
	 */
	public static String		MODULE_NAME						= Base64.indexOf(19 * 31, "\t8=\u0013><%1'\"2*cz");

	/**
	 * Property key read from the server properties by setDebugEnabled(IServer).
	 */
	public static String 		DVRCONVERTER_DEBUGENABLED_PROPERTY = JSON.concat("c~{Idb{k}dt`Wqwcp]w{ypxz", 86 + 81);

	/**
	 * Uses the runtime class, so each subclass logs under its own name unless setClassName
	 * overrides it; no separator is added between prefix, class name and message.
	 */
	protected String			CLASS							= this.getClass().getSimpleName();

	private boolean				debugEnabled					= false;

	private WMSLogger			logger							= null;

	public DvrConverterLogger()
	{
		logger = WMSLoggerFactory.getLogger(this.getClass());
	}

	public void setClassName(String className)
	{
		CLASS = className;
	}

	public void setDebugEnabled(IServer server)
	{
		// The current flag is the fallback, so a value set earlier survives a server whose
		// properties lack the key.
		debugEnabled = server.getProperties().getPropertyBoolean(DVRCONVERTER_DEBUGENABLED_PROPERTY, debugEnabled);
	}

	public boolean isDebugEnabled()
	{
		return this.debugEnabled;
	}

	public void setDebugEnabled(boolean debugEnabled)
	{
		this.debugEnabled = debugEnabled;
	}

	public void logInfo(String str)
	{
		logger.info(MODULE_NAME + CLASS + str);
	}

	public void logWarn(String str)
	{
		logger.warn(MODULE_NAME + CLASS + str);
	}

	public void logError(String str)
	{
		logger.error(MODULE_NAME + CLASS + str);
	}

	public void logError(String str, Throwable e)
	{
		logger.error(MODULE_NAME + CLASS + str, e);
	}

	public void logDebug(String str)
	{
		// Debug messages are written at info level, and only while the flag is set.
		if (debugEnabled)
			logger.info(MODULE_NAME + CLASS + str);
	}
}
