package com.lanteza.wms.dvr.converter;

/**
 * Name and location of a DVR store.
 */
public interface IDvrConverterStoreSummary
{
	/**
	 * Pairs a store's name with its location.
	 */
	public String getName();

	public void setName(String name);

	public String getLocation();

	public void setLocation(String location);
}
