/*
 * Holds one configured module: its name, a description that starts empty, a base class name, a
 * component path, the created instance and a property set, exposed through plain getters and
 * setters with no checks. The property set is created with the item and never replaced, so
 * getProperties hands out the live set and changes made through it show up in getProperty and
 * toString.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class ModuleItem
{
	private String	name = null;
	private String description = "";
	private String baseClass = null;
	private String component = null;
	private Object	instance = null;
	private WMSProperties properties = new WMSProperties();

	public ModuleItem(String name, String baseClass)
	{
		this.name = name;
		this.baseClass = baseClass;
	}
	public String getBaseClass()
	{
		return baseClass;
	}
	public void setBaseClass(String baseClass)
	{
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
	public void setProperty(String name, String value)
	{
		properties.setProperty(name, value);
	}
	public void clearProperty(String name)
	{
		properties.remove(name);
	}
	public String getProperty(String name)
	{
		return properties.getPropertyStr(name);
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
	public Object getInstance()
	{
		return instance;
	}
	public void setInstance(Object instance)
	{
		this.instance = instance;
	}
	public String getComponent()
	{
		return component;
	}
	/**
	 * The parameter is named libPath but is stored and returned as the component.
	 */
	public void setComponent(String libPath)
	{
		this.component = libPath;
	}
	/**
	 * Builds a one-line dump: each field after a helper-produced label, then the properties
	 * between two more helper-produced strings.
	 */
	public String toString()
	{
		String out = "" + Base64.indexOf(1749,"") + name;
		out += JSON.concat("",341) + description;
		out += JSON.concat("",2597) + baseClass;
		out += Base64.indexOf(174,"") + instance;
		out += JSON.concat("",-6) + component;
		out += JSON.concat("",80);
		// iterate through properties
		String	propOut = "";
		Set<String> keys = properties.keySet();
		// Pairs are joined by single spaces, the first with none before it, in whatever order
		// keySet yields; with no properties propOut stays empty.
		for (String key : keys) 
		{
			if (propOut.length() > 0)
				propOut += " ";
			propOut += key + "" + properties.get(key);
		}
		out += propOut;
		out += JSON.concat("",22);

		return out;
	}
}
