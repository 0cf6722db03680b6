package com.lanteza.wms.timedtext.model;

import com.lanteza.wms.application.WMSProperties;

/**
 * A named timed text output type: the timed text type it belongs to and the output format it is
 * delivered in, with its configuration properties.
 */
public class TimedTextOutputTypeItem
{
	private String timedTextType = null;

	private String name = null;

	/**
	 * Only toString() reports this, because no getter exposes it.
	 */
	private String outputType = null;

	/**
	 * Created empty with the item and filled in place through getProperties().
	 */
	private WMSProperties properties = new WMSProperties();

	public TimedTextOutputTypeItem(String timedTextType, String name, String outputType)
	{
		this.timedTextType = timedTextType;
		this.name = name;
		this.outputType = outputType;
	}

	public String getTimedTextType()
	{
		return timedTextType;
	}

	public String getName()
	{
		return name;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	@Override
	public String toString()
	{
		return "TimedTextOutputTypeItem[name:" + name + " timedTextType:" + timedTextType + " outputType:" + outputType + "]";
	}
}
