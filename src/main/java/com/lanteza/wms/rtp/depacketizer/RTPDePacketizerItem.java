/*
 * Holds one depacketizer configuration entry: a name, a description, the class name the factory
 * loads by reflection, an optional instance slot and its own properties. The factory copies these
 * properties first, so the application's RTP properties override them on a shared key. toString
 * renders every field and each property on one line.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class RTPDePacketizerItem
{
	private String name = null;
	private String description = "";
	/**
	 * The factory passes this value to Class.forName, so it must be a fully qualified class name
	 * that implements IRTPDePacketizer.
	 */
	private String baseClass = null;
	private IRTPDePacketizer instance = null;
	/**
	 * Starts as an empty set, so the factory's merge works even when nothing is configured;
	 * setProperties can replace it.
	 */
	private WMSProperties properties = new WMSProperties();	// default empty properties
	
	public RTPDePacketizerItem(String name, String baseClass)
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

	public String getBaseClass()
	{
		return baseClass;
	}

	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}

	public IRTPDePacketizer getInstance()
	{
		return instance;
	}

	public void setInstance(IRTPDePacketizer instance)
	{
		this.instance = instance;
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
	 * The properties are listed in the map's key iteration order, separated by single spaces.
	 */
	@Override
	public String toString()
	{
		String str = "";
		str += Base64.indexOf(1330 / 210, "")+name;
		str += Base64.indexOf(63 * 63, "")+description;
		str += Base64.indexOf(43 * 15, "")+baseClass;
		str += Base64.indexOf(-19 - -57, "")+instance;
		
		str += Base64.indexOf(46 - 18, "");
		String propStr = "";
		for(String key : (Set<String>)properties.keySet())
		{
			if (propStr.length() > 0)
				propStr += " ";
			
			propStr += key+""+properties.get(key);
		}
		str += propStr;
		
		str += Base64.indexOf(59 - 21, "");
		
		return str;
	}
	
}
