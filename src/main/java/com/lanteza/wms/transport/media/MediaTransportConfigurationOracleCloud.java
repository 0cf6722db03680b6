package com.lanteza.wms.transport.media;

import com.lanteza.wms.application.WMSProperties;

import java.util.HashMap;
import java.util.Map;

/**
 * Settings of the Oracle Cloud object storage transport: attributes set in code and the
 * properties of the push publish target (copied to attributes on init, unless set already).
 */
public class MediaTransportConfigurationOracleCloud
{
	private boolean debug = false;
	private boolean ready = false;
	private WMSProperties properties = new WMSProperties();
	private Map<String, Object> attributes = new HashMap<String, Object>();

	public void setDebug(boolean debug)
	{
		this.debug = debug;
	}

	/**
	 * Stored as an Integer and read back as text by getAttributeString.
	 */
	public synchronized void setAttributeInt(String name, int value)
	{
		attributes.put(name, new Integer(value));
	}

	// null if the attribute is not set
	public synchronized String getAttributeString(String name)
	{
		Object value = attributes.get(name);
		return value == null ? null : value.toString();
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public void setProperties(WMSProperties properties)
	{
		this.properties = properties;
	}

	/**
	 * Properties fill only attribute names that are not set yet, so values set in code win. Keys
	 * become strings through String.valueOf. Calling init again keeps the values already there.
	 */
	public synchronized void init()
	{
		for (Object key : properties.keySet())
		{
			String name = String.valueOf(key);
			if (!attributes.containsKey(name))
				attributes.put(name, properties.get(key));
		}
		ready = true;
	}

	public synchronized boolean isReady()
	{
		return ready;
	}
}
