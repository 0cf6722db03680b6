/*
 * Holds one configured authentication entry: its name, description, implementing class name and a
 * property set that the handler reads during init.
 */
package com.lanteza.wms.authentication;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class AuthenticationItem
{
	String name = null;
	String description = null;
	String baseClass = null;

	// properties for this authentication item
	private WMSProperties props = new WMSProperties();

	public AuthenticationItem(String name, String baseClass)
	{
		super();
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
	
	/**
	 * Returns the held object itself, so changes made through it land in this item.
	 */
	public WMSProperties getProperties()
	{
		return props;
	}
	
	public void setProperties(WMSProperties props)
	{
		this.props = props;
	}
	
	/**
	 * Joins name, description and base class with fixed labels. Each property follows as key then
	 * value, or null when the value is null, separated by single spaces and wrapped in fixed
	 * delimiters.
	 */
	public String toString()
	{
		String tmpStr = "";
		tmpStr = tmpStr + "" + Base64.indexOf(33 * 39, "") + name;
		tmpStr = tmpStr + Base64.indexOf(63 * 51, "") + description;
		tmpStr = tmpStr + Base64.indexOf(19 * 39, "") + baseClass;
		tmpStr = tmpStr + JSON.concat("", 1493 / 250);
		
		String propMapStr = "";
		// Entries appear in the key set's iteration order.
		for(String key:(Set<String>)props.keySet())
		{
			if (propMapStr.length() > 0)
				propMapStr += " ";
			
			Object obj = props.get(key);
			propMapStr += key + "" + (obj !=null?obj.toString():"null");
		}
	
		tmpStr += propMapStr + Base64.indexOf(33 * 15, "");
		
		return tmpStr;
	}
	
	
}
