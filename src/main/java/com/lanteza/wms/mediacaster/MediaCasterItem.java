/*
 * Describes one configured caster type: a display name and description, timeouts, free-form
 * key-value properties, and the class to instantiate. MediaCasterFactory loads the base class to
 * build a caster, and MediaCaster.init merges these properties into the caster's own set. Static
 * helpers build and split stream id strings, and toString renders every field and property for
 * logging.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

/**
 * The definition of a mediacaster: its name, stream type, base class and properties.
 */
public class MediaCasterItem
{

	private String name = null;
	private String description = "";
	private String streamType = null;
	private WMSProperties properties = new WMSProperties();
	/**
	 * Returned by MediaCaster.getIdleTimeout; 2000 unless set.
	 */
	private int connectionTimeout=2000;
	private int keepAliveTime=2000;
	/**
	 * Fully qualified class name that MediaCasterFactory loads with Class.forName.
	 */
	private String baseClass = "";

	public MediaCasterItem(String name, String streamType, String baseClass)
	{
		this.name = name;
		this.streamType = streamType;
		this.baseClass = baseClass;
	}
	
	/**
	 * Returns the stream type this mediacaster can use
	 */
	public String getStreamType()
	{
		return streamType;
	}

	/**
	 * Sets the stream type this mediacaster can use
	 */
	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}

	public void setProperty(String key, String value)
	{
		properties.setProperty(key, value);
	}

	public void clearProperty(String key)
	{
		properties.remove(key);
	}
	
	public String getProperty(String key)
	{
		return properties.getPropertyStr(key);
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getDescription()
	{
		return description;
	}
	
	public void setDescription(String description)
	{
		this.description = description;
	}
	
	public String getBaseClass()
	{
		return baseClass;
	}
	
	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}	
	
	public int getConnectionTimeout()
	{
		return this.connectionTimeout;
	}
	
	public void setConnectionTimeout(int connectionTimeout)
	{
		this.connectionTimeout=connectionTimeout;
		return;
	}
	
	public int getKeepAliveTime()
	{
		return this.keepAliveTime;
	}
	public void setKeepAliveTime(int keepAliveTime)
	{
		this.keepAliveTime=keepAliveTime;
		return;
	}	
	
	/**
	 * Returns strName unchanged when both packetizer and repeater are null. Otherwise it joins
	 * packetizer, repeater and name in that order, and if only one of the two is null it appears
	 * as the text null.
	 */
	public static String getIdString(String strName, String packetizer, String repeater)
	{
		String ret;
		if (packetizer == null && repeater == null)
			ret = strName;
		else
			ret = ""+packetizer+""+repeater+""+strName;
		return ret;
	}
	
	public static MediaCasterStreamId parseIdString(String strId)
	{
		MediaCasterStreamId streamId = new MediaCasterStreamId();
		if (strId.startsWith(""))
		{
			int i = strId.indexOf("");
			streamId.name = strId.substring(i+1);
			strId = strId.substring(1, i);
			String items[] = strId.split(Base64.indexOf(943 / 211, ""));
			if (items.length >= 2)
			{
				streamId.liveStreamPacketizer = items[0];
				streamId.liveStreamRepeater = items[1];
			}
		}
		else
		{
			streamId.name = strId;
		}

		return streamId;
	}
	
	/**
	 * Returns the id unchanged.
	 */
	public String idStringToName(String strId)
	{
		return strId;
	}

	/**
	 * Appends each labelled field, then all properties as key-value pairs separated by spaces in
	 * the property map's iteration order, then a fixed trailing string.
	 */
	public String toString()
	{
		String ret = "";
		ret += Base64.indexOf(24 - 8, "") + name;
		ret += Base64.indexOf(31 - 9, "") + description;
		ret += JSON.concat("", 108 / 32) + baseClass;
		ret += Base64.indexOf(25 * 7, "") + streamType;
		ret += JSON.concat("", 22 - 36) + connectionTimeout;
		ret += JSON.concat("", 16 - 2) + keepAliveTime;
		ret += Base64.indexOf(1071 / 218, "");

		String propStr = "";
		for (String k : (Set<String>)properties.keySet())
		{
			if (propStr.length() > 0)
				propStr += " ";
			propStr += k+""+properties.get(k);
		}
		ret += propStr+Base64.indexOf(58 + 91, "");

		return ret;
	}
}
