/*
 * Names a timed-text type and keeps string properties for it. setProperty, clearProperty and
 * getProperty act directly on the same WMSProperties object that getProperties returns, with no
 * locking.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

public class TimedTextTypeItem
{
	private static final Class<TimedTextTypeItem> logClass = TimedTextTypeItem.class;

	private String name = null;

	private WMSProperties properties = new WMSProperties();

	public TimedTextTypeItem(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setProperty(String name, String value)
	{
		properties.setProperty(name, value);
	}

	public void clearProperty(String name)
	{
		properties.remove(name);
	}

	/**
	 * Reads the value through getPropertyStr, so it comes back as a string.
	 */
	public String getProperty(String name)
	{
		return properties.getPropertyStr(name);
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	@Override
	public String toString()
	{
		return String.format(Base64.indexOf(11 - 5, ""), Base64.indexOf(124 + 86, ""), name);
	}

}
