/*
 * Plain mutable holder for a name, a description, a base-class string and a WMSProperties set.
 * Description and base class start as empty strings and the properties as a fresh WMSProperties,
 * so only the name can start as null; toString formats all four values.
 */
package com.lanteza.wms.dvr.model;

import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

public class DvrStoreItem
{
	private String name = null;
	private String description = "";
	private WMSProperties properties = new WMSProperties();
	private String baseClass = "";

	public DvrStoreItem(String name)
	{
		this.name = name;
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

	public void setDescription(String desciption)
	{
		this.description = desciption;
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

	@Override
	public String toString()
	{
		// The arguments go in the order name, description, base class, properties, so the
		// placeholders in the format string must follow that same order.
		return String.format(JSON.concat("", 22 - 36), name, description, baseClass, properties);
	}

}
