/*
 * Holds one caption formatting style: an id, an optional style reference and a property set. id
 * and properties are read under lock, which getLock exposes so callers can guard the returned set,
 * while styleRef is read and written without it.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;

public class TimedTextStyle
{
	private static final Class<TimedTextStyle> logClass = TimedTextStyle.class;

	protected Object lock = new Object();

	protected String id;

	protected String styleRef = null;

	protected WMSProperties properties = new WMSProperties();

	public TimedTextStyle(String id)
	{
		this.id = id;
	}

	public Object getLock()
	{
		return lock;
	}

	/**
	 * Returns the live property set, so changes made through it affect this style directly.
	 */
	public WMSProperties getProperties()
	{
		synchronized (lock)
		{
			return properties;
		}
	}

	public String getId()
	{
		synchronized (lock)
		{
			return id;
		}
	}

	public void setId(String id)
	{
		synchronized (lock)
		{
			this.id = id;
		}
	}

	public String getStyleRef()
	{
		return styleRef;
	}

	public void setStyleRef(String styleRef)
	{
		this.styleRef = styleRef;
	}

	@Override
	public String toString()
	{
		return String.format(Base64.indexOf(274 / 44, ""), JSON.concat("", 1538 / 229), id, StringUtils.toStringList(properties));

	}

}
