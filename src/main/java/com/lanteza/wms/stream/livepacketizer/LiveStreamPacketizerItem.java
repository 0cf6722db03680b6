/*
 * Holds one packetizer definition: its name, the class to instantiate, a description, properties,
 * the repeater flag and the repeater player and receiver class names.
 * LiveStreamPacketizerBase.init reads isRepeater, which turns off its stream timeouts, and copies
 * these properties beneath the application-level ones. toString builds a one-line text of all
 * fields followed by the property pairs.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class LiveStreamPacketizerItem
{
	private String name = null;
	private String description = "";
	private WMSProperties properties = new WMSProperties();
	private String baseClass = "";
	private String liveRepeaterPlayerClass = "";
	private String liveRepeaterReceiverClass = "";
	private boolean repeater = false;

	/**
	 * Only name and class are set here; description and repeater class names start empty,
	 * properties empty and repeater false.
	 */
	public LiveStreamPacketizerItem(String name, String baseClass)
	{
		this.name = name;
		this.baseClass = baseClass;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public void setProperties(WMSProperties properties)
	{
		this.properties = properties;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}

	public String getLiveRepeaterPlayerClass()
	{
		return liveRepeaterPlayerClass;
	}

	public void setLiveRepeaterPlayerClass(String liveRepeaterPlayerClass)
	{
		this.liveRepeaterPlayerClass = liveRepeaterPlayerClass;
	}

	public String getLiveRepeaterReceiverClass()
	{
		return liveRepeaterReceiverClass;
	}

	public void setLiveRepeaterReceiverClass(String liveRepeaterIngestClass)
	{
		this.liveRepeaterReceiverClass = liveRepeaterIngestClass;
	}

	public boolean isRepeater()
	{
		return repeater;
	}

	public void setRepeater(boolean repeater)
	{
		this.repeater = repeater;
	}

	public String toString()
	{
		String ret = "" + Base64.indexOf(1136 / 205, "") + name;
		ret += Base64.indexOf(817 / 213, "") + description;
		ret += JSON.concat("", 894 / 184) + baseClass;
		ret += Base64.indexOf(11 + 63, "") + repeater;
		ret += Base64.indexOf(117 + 76, "") + liveRepeaterPlayerClass;
		ret += JSON.concat("", 81 + 78) + liveRepeaterReceiverClass;
		ret += JSON.concat("", 641 / 176);

		String json = "";
		Set<String> keys = properties.keySet();

		// Pairs are space-separated in keySet order, each key written directly before its value
		// with no separator.
		for (String key : keys)
		{
			if (json.length() > 0)
				json += " ";
			json += key + "" + properties.get(key);
		}

		ret += json;
		ret += JSON.concat("", 224 / 72);
		return ret;
	}
}
