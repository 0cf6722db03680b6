/*
 * Aggregates the status of every converter group, a map of DVR store strings and a URL string.
 * Groups are added one at a time under a lock on the current list, while the setters replace whole
 * collections without locking.
 */
package com.lanteza.wms.dvr.converter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DvrConverterStores implements IDvrConverterStores
{
	protected List<IDvrConverterGroupStatus> conversionStatusList = new ArrayList<IDvrConverterGroupStatus>();

	/**
	 * Null until setDvrStores is called; the getter returns it as stored.
	 */
	protected Map<String, String> dvrStores;
	
	protected String url = "";

	/**
	 * Declared void, so Java treats this as an ordinary method with an empty body, not a
	 * constructor; instances come from the default constructor.
	 */
	public void DvrRestConverterStores()
	{

	}

	@Override
	public Map<String, String> getDvrStores()
	{
		return this.dvrStores;
	}

	@Override
	public void setDvrStores(Map<String, String> dvrStores)
	{
		this.dvrStores = dvrStores;
	}

	@Override
	public List<IDvrConverterGroupStatus> getConversionStatusList()
	{
		return conversionStatusList;
	}

	@Override
	public void setConversionStatusList(List<IDvrConverterGroupStatus> conversionStatusList)
	{
		this.conversionStatusList = conversionStatusList;
	}

	@Override
	public void addConversionStatusList(IDvrConverterGroupStatus ts)
	{
		// Locks the list object currently held; the lock does not cover getConversionStatusList or
		// setConversionStatusList.
		synchronized (conversionStatusList)
		{
			conversionStatusList.add(ts);
		}
	}
	
	public void setUrl(String url)
	{
		this.url = url;
	}

	public String getUrl()
	{
		return this.url;
	}
}
