/*
 * Tracks conversions started together for one stream context. startConversions() starts one
 * conversion per store through the application instance's converter and records each store name;
 * stopConversions(), isExpired() and getStatus() look those names up in the converter map given to
 * init(). init() must run before these methods, since it sets appInstance and the map. Names with
 * no entry in the map are skipped by stop and status and counted as stopped by isExpired().
 */
package com.lanteza.wms.dvr.converter;

import com.lanteza.wms.application.IApplicationInstance;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DvrConverterGroup implements IDvrConverterGroup
{
	private int id;
	private long expiryTime = 0;
	private String streamContext = null;
	private String groupLabel = "";
	private	List<String> storeNames = new ArrayList<String>();
	/**
	 * Supplied by init(), not built here; when it is null, stop and status do nothing, and
	 * isExpired() returns true only for an empty group.
	 */
	private Map<String,IDvrConverter> converters = null;
	private IApplicationInstance appInstance = null;
	private DvrConverterControlBase converterControl = null;
	
	public DvrConverterGroup()
	{
	}
	
	@Override
	public void init(int id, String streamContext, Map<String,IDvrConverter> converters, IApplicationInstance appInstance)
	{
		this.id = id;
		this.streamContext = streamContext;
		this.converters = converters;
		this.appInstance = appInstance;
	}
	
	public DvrConverterControlBase getConverterControl()
	{
		return converterControl;
	}

	public void setConverterControl(DvrConverterControlBase converterControl)
	{
		this.converterControl = converterControl;
	}
	
	public void setExpiryTime(long expiryTime)
	{
		this.expiryTime = expiryTime;
	}
	
	public long getExpiryTime()
	{
		return expiryTime;
	}
	
	public String getStreamContext()
	{
		return this.streamContext;
	}
	
	public int getId()
	{
		return this.id;
	}
	
	/**
	 * Every store uses the same converterControl; a name is recorded only after its
	 * startConversion() call returns.
	 */
	public void startConversions(List<IDvrConverterStore> stores)
	{
		for (IDvrConverterStore store : stores)
		{
			appInstance.getDvrConverter().startConversion(store,converterControl);
			
			storeNames.add(store.getDvrStoreName());
		}
	}
	
	public void stopConversions()
	{
		IDvrConverter converter;
		Map<String,IDvrConverter> convertMap = converters;
		
		if (convertMap != null)
		{
			for (String storeName: storeNames)
			{
				converter = convertMap.get(storeName);
				
				if (converter != null)
					converter.stop();
			}
		}
	}
	
	/**
	 * Compares a stop count with the number of recorded store names. A converter counts when it is
	 * missing from the map, or when it is not RUNNING and either onlyIfAllHaveStopped is true or
	 * its expire time is past and above 0. With three stores, one missing, one RUNNING and one
	 * expired, the count is 2 of 3, so false. An empty group gives 0 == 0, so true.
	 */
	public boolean isExpired(boolean onlyIfAllHaveStopped)
	{
		boolean allHaveExpired = false;
		
		int renditionCount = 0;
		int stopCount = 0;
		
		IDvrConverter converter;
		Map<String,IDvrConverter> convertMap = converters;
		
		renditionCount = storeNames.size();
		
		if (convertMap != null)
		{
			for (String storeName: storeNames)
			{
				converter = convertMap.get(storeName);

				if (converter == null)
				{
					stopCount++;
					continue;
				}
	
				if (converter.getStatus().state != IDvrConverter.DVRCONVERTER_STATE.RUNNING)
				{
					if (onlyIfAllHaveStopped == false)
					{
						if (converter.getExpireTime() < System.currentTimeMillis() && converter.getExpireTime() > 0)
						{
							stopCount++;
						}
					}
					else
					{
						stopCount++;
					}
				}
			}
		}
		
		if (stopCount == renditionCount)
			allHaveExpired = true;
		
		return	allHaveExpired;
	}
	
	/**
	 * Group state takes the most active rendition: RUNNING beats INITIALIZING, which beats
	 * SUCCESSFUL and ERROR, which only replace STOPPED, so the first finished rendition seen
	 * decides between those two. Each ERROR rendition overwrites the error code and takes its
	 * error list as the group's list, so the last one wins. A RUNNING rendition copies its code
	 * and strings only while the group code is NONE. Falling into the empty default branches has
	 * no effect.
	 */
	public DvrConverterGroupStatus getStatus()
	{
		DvrConverterGroupStatus groupStatus = new DvrConverterGroupStatus();
		groupStatus.id = this.id;
		groupStatus.state = IDvrConverter.DVRCONVERTER_STATE.STOPPED;
		
		IDvrConverter converter;
		Map<String,IDvrConverter> convertMap = converters;
		
		if (convertMap != null)
		{
			for (String storeName: storeNames)
			{
				converter = convertMap.get(storeName);
				
				if (converter == null)
					continue;
				
				DvrConverterStatus renditionStatus = converter.getStatus();
				
				switch (renditionStatus.state)
				{
					case SUCCESSFUL:
						switch (groupStatus.state)
						{
							case STOPPED:
								groupStatus.state = IDvrConverter.DVRCONVERTER_STATE.SUCCESSFUL;
							default:
						}
						break;
					case ERROR:
						switch (groupStatus.state)
						{
							case STOPPED:
								groupStatus.state = IDvrConverter.DVRCONVERTER_STATE.ERROR;
							default:
						}
						groupStatus.errorCode = renditionStatus.statusCode;
						groupStatus.errorStrings = renditionStatus.errorStrings;
						break;
					case INITIALIZING:
						switch (groupStatus.state)
						{
							case STOPPED:
							case SUCCESSFUL:
							case ERROR:
								groupStatus.state = IDvrConverter.DVRCONVERTER_STATE.INITIALIZING;
							default:
						}
						break;
					case RUNNING:
						switch (groupStatus.state)
						{
							case STOPPED:
							case SUCCESSFUL:
							case ERROR:
							case INITIALIZING:
								groupStatus.state = IDvrConverter.DVRCONVERTER_STATE.RUNNING;
								
								if (groupStatus.errorCode == IDvrConverter.DVRCONVERTER_STATUS_CODE.NONE)
								{
									groupStatus.errorCode = renditionStatus.statusCode;
									groupStatus.errorStrings.addAll(renditionStatus.errorStrings);
								}
							default:
						}
						break;
				}	

				groupStatus.getRenditionStatusList().add(renditionStatus);
			}
		}
		
		return groupStatus;
	}
}
