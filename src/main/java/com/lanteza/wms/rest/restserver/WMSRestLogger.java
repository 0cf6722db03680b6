/*
 * Lazily creates one log4j logger that all callers share. getLogger is synchronized, so concurrent
 * first calls assign the field only once.
 */
package com.lanteza.wms.rest.restserver;

import org.apache.log4j.Logger;

/**
 * Logger of the REST server classes.
 */
public class WMSRestLogger
{
	private static Logger logger = null;

	public WMSRestLogger()
	{
		getLogger();
	}

	public static synchronized Logger getLogger()
	{
		if (logger == null)
			logger = Logger.getLogger(WMSRestLogger.class);
		return logger;
	}
}
