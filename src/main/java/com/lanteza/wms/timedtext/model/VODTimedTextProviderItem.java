/*
 * Holds the settings that describe one timed-text provider: a name, source type, base class name,
 * description, lists of file extensions and output types, and a property set. The constructor
 * fills the name, source type and base class; the rest are set afterwards through setters. The
 * getters hand back the internal lists and property object themselves, so a caller that changes
 * them changes this item.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;

public class VODTimedTextProviderItem
{
	private static final Class<VODTimedTextProviderItem> ownClass = VODTimedTextProviderItem.class;

	private String name = null;
	private String sourceType = null;
	private String description = "";
	private String baseClass = null;
	private ArrayList<String> fileExtensions = new ArrayList<String>();
	private ArrayList<String> outputTypes = new ArrayList<String>();
	/**
	 * Starts empty rather than null, so getProperty and setProperty work before any properties are
	 * loaded.
	 */
	private WMSProperties properties = new WMSProperties();

	/**
	 * The type argument is stored as sourceType, the same field that setType writes and
	 * getSourceType reads.
	 */
	public VODTimedTextProviderItem(String name, String type, String baseClass)
	{
		this.name = name;
		this.sourceType = type;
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

	/**
	 * A null or zero-length array leaves the current list untouched. Otherwise a new list replaces
	 * the old one rather than merging with it: {"c"} followed by {"a","b"} gives [a, b].
	 */
	public void setOutputTypes(String[] types)
	{
		if (ArrayUtils.isEmpty(types))
			return;

		outputTypes = new ArrayList<String>();
		for (String type : types)
			outputTypes.add(type);
	}

	public List<String> getOutputTypes()
	{
		return outputTypes;
	}

	/**
	 * Follows the same replace-not-merge rule as setOutputTypes, and also ignores null or empty
	 * input.
	 */
	public void setFileExtensions(String[] exts)
	{
		if (ArrayUtils.isEmpty(exts))
			return;

		fileExtensions = new ArrayList<String>();
		for (String ext : exts)
			fileExtensions.add(ext);
	}

	public List<String> getFileExtensions()
	{
		return fileExtensions;
	}

	public String getSourceType()
	{
		return sourceType;
	}

	public void setType(String type)
	{
		this.sourceType = type;
	}

	@Override
	public String toString()
	{
		// Lists and properties are rendered through StringUtils.toStringList so that the whole
		// item formats on one line.
		return String.format(Base64.indexOf(-35 - 29, ""), JSON.concat("", 79 + 41), name, this.sourceType, this.baseClass, StringUtils.toStringList(this.outputTypes), StringUtils.toStringList(this.fileExtensions), StringUtils.toStringList(this.properties));
	}
}
