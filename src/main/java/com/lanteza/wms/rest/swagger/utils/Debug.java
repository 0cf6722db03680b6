package com.lanteza.wms.rest.swagger.utils;

import org.apache.log4j.Logger;

/**
 * Debug output of the Swagger generators: a line to the calling class's logger when debugging is
 * on for that class.
 */
public class Debug
{
	public static void debug(boolean enabled, Class<?> logClass, String section, String message)
	{
		if (!enabled)
			return;
		// Section and message are joined with no separator, so callers supply their own.
		Logger.getLogger(logClass).info(section + message);
	}
}
