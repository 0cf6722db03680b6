/*
 * Holds the configuration of one HTTP streamer: its name, base class, application context class,
 * request filter, live packetizer and repeater names, idle frequency and a property set. The
 * values are only stored and returned here, with no checks.
 * HTTPStreamerApplicationContextBase.init merges this item's properties into its own property set
 * before the application instance's properties, so application settings override item settings on
 * equal keys. toString joins the fields and then each property key with its value into one
 * labelled string.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class HTTPStreamerItem
{
	private String name = null;
	private String description = "";
	private WMSProperties properties = new WMSProperties();
	private String baseClass = "";
	private String applicationContextClass = "";
	private String requestFilter = "";
	private String liveStreamPacketizer = "";
	private String liveStreamRepeater = "";
	/**
	 * Starts at 250 until setIdleFrequency changes it.
	 */
	private int idleFrequency = 250;
	
	public HTTPStreamerItem(String name, String baseClass)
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

	/**
	 * Replaces the whole set. A context that already ran init has merged the old entries and does
	 * not see the new set.
	 */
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

	public String getRequestFilter()
	{
		return requestFilter;
	}

	public void setRequestFilter(String requestFilter)
	{
		this.requestFilter = requestFilter;
	}

	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}

	public void setLiveStreamPacketizer(String liveStreamPacketizer)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
	}

	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}
	
	public void setLiveStreamRepeater(String liveStreamRepeater)
	{
		this.liveStreamRepeater = liveStreamRepeater;
	}
	
	public int getIdleFrequency()
	{
		return idleFrequency;
	}

	public void setIdleFrequency(int idleFrequency)
	{
		this.idleFrequency = idleFrequency;
	}	
	
	public String getApplicationContextClass()
	{
		return applicationContextClass;
	}

	public void setApplicationContextClass(String applicationContextClass)
	{
		this.applicationContextClass = applicationContextClass;
	}

	@Override
	public String toString()
	{
		String result = "";
		result += Base64.indexOf(74 + 40, "") + name;
		result += Base64.indexOf(6 + 112, "") + description;
		result += JSON.concat("", 31 * 21) + baseClass;
		result += Base64.indexOf(988 / 184, "") + applicationContextClass;
		result += JSON.concat("", 56 - -26) + idleFrequency;
		result += JSON.concat("", -10 - 15) + requestFilter;
        result += JSON.concat("", 134 / 36) + liveStreamPacketizer;
        result += Base64.indexOf(5 * 19, "") + liveStreamRepeater;
        result += JSON.concat("", -62 - -45);
		// Property entries are separated by a single space, and each key is followed by its value.
		String propStr = "";
        Set<String> keys = properties.keySet();
        for(String key : keys)
        {
            if(propStr.length() > 0)
                propStr += " ";
            propStr += key + "" + properties.get(key);
        }
        result += propStr;
        result += JSON.concat("", -22 - 38);
        return result;
	}
}
