/*
 * Pairs a store name with its location for listing stores, serialized under name and location in
 * JSON and Name and Location in XML.
 */
package com.lanteza.wms.dvr.converter;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;

public class DvrConverterStoreSummary implements IDvrConverterStoreSummary
{
	@JsonProperty("name")
	@XStreamAlias("Name")
	private String name;
	
	@JsonProperty("location")
	@XStreamAlias("Location")	
	protected String location;
	
	@Override
	public void setName(String name)
	{
		this.name = name;
	}

	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public void setLocation(String location)
	{
		this.location = location;
	}

	@Override
	public String getLocation()
	{
		return this.location;
	}

}
