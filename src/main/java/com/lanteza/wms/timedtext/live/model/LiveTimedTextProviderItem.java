/*
 * Holds the configuration of one live timed-text provider: name, type, ingest type, implementing
 * class name, description, output types and free-form properties. The factory uses the name and
 * base class to create and init the provider, and LiveTimedTextUtils picks a definition by
 * matching its ingest type.
 */
package com.lanteza.wms.timedtext.live.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;

public class LiveTimedTextProviderItem
{
	private static final Class<LiveTimedTextProviderItem> loggerClass = LiveTimedTextProviderItem.class;

	private String name = null;
	private String type = null;
	private String ingestType = null;
	/**
	 * Starts as an empty string, while the other text fields start as null until the constructor
	 * or a setter sets them.
	 */
	private String description = "";
	private String baseClass = null;
	
	private ArrayList<String> outputTypes = new ArrayList<String>();
	/**
	 * Starts empty; setProperty and clearProperty change it in place, and getProperties returns
	 * this same object.
	 */
	private WMSProperties properties = new WMSProperties();

	public LiveTimedTextProviderItem(String name, String type, String ingestType, String baseClass)
	{
		this.name = name;
		this.type = type;
		this.ingestType = ingestType;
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
		return this.name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	public void setProperty(String key, String value) {
		properties.setProperty(key, value);
	}

	public void clearProperty(String key) {
		properties.remove(key);
	}

	public String getProperty(String key) {
		return properties.getPropertyStr(key);
	}
	
	public WMSProperties getProperties() {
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

	/**
	 * A null or empty array leaves the current list unchanged; otherwise a new list replaces it,
	 * so earlier output types are dropped.
	 */
	public void setOutputTypes(String[] outputTypesArray)
	{
		if (ArrayUtils.isEmpty(outputTypesArray))
			return;

		outputTypes = new ArrayList<String>();

		for (String outputType : outputTypesArray)
			outputTypes.add(outputType);
	}

	/**
	 * Returns the held list itself, so changes by callers affect this item.
	 */
	public List<String> getOutputTypes()
	{
		return this.outputTypes;
	}

	public String getType()
	{
		return this.type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public String getIngestType()
	{
		return this.ingestType;
	}
	
	public void setIngestType(String ingestType)
	{
		this.ingestType = ingestType;
	}
	
	public String toString()
	{
		String fmt = JSON.concat("", 35 * 39);
		String props = Base64.indexOf(55 * 13, "");
		
		return String.format(fmt, props, name, type, ingestType, baseClass, StringUtils.toStringList(outputTypes), StringUtils.toStringList(properties));
	}
}
