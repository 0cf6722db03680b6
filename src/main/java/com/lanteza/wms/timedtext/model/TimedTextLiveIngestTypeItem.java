package com.lanteza.wms.timedtext.model;

import com.lanteza.wms.application.WMSProperties;

/**
 * A named way live timed text is ingested, with the timed text type it delivers and its
 * configuration properties.
 */
public class TimedTextLiveIngestTypeItem
{
	private String timedTextType = null;

	private String name = null;

	/**
	 * Created empty with the item. getProperties() hands out this same instance, so callers fill
	 * it in place.
	 */
	private WMSProperties properties = new WMSProperties();

	public TimedTextLiveIngestTypeItem(String timedTextType, String name)
	{
		this.timedTextType = timedTextType;
		this.name = name;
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
		return "TimedTextLiveIngestTypeItem[name:" + name + " timedTextType:" + timedTextType + "]";
	}
}
