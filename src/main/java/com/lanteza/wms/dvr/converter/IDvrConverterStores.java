package com.lanteza.wms.dvr.converter;

import java.util.List;
import java.util.Map;

/**
 * The DVR stores of an application instance and the status of its group conversions.
 */
public interface IDvrConverterStores
{
	/**
	 * Store entries of the instance; addConversionStatusList appends one group status to the list.
	 */
	public Map<String, String> getDvrStores();

	public void setDvrStores(Map<String, String> dvrStores);

	public List<IDvrConverterGroupStatus> getConversionStatusList();

	public void setConversionStatusList(List<IDvrConverterGroupStatus> conversionStatusList);

	public void addConversionStatusList(IDvrConverterGroupStatus groupStatus);
}
