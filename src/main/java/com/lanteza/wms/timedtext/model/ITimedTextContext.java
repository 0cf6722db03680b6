package com.lanteza.wms.timedtext.model;

import com.lanteza.wms.application.IApplicationInstance;

/**
 * Where timed text is being handled: gives converters the application instance whose timed
 * text properties they read.
 */
public interface ITimedTextContext
{
	/**
	 * Implementations may return null. The MP4 provider checks for null before reading timed text
	 * properties.
	 */
	public IApplicationInstance getAppInstance();
}
