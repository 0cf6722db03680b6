/*
 * Mutable holder for one application instance's DVR settings: storage directory, archive strategy,
 * window duration, repeater chunk origin URL and store name. Storage directory and archive
 * strategy start from looked-up constant strings, window duration from 0, store name from an empty
 * string, and the repeater URL is null until set. Setters store values without checks.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;

public class DvrApplicationContext
{
	private IApplicationInstance applicationInstance = null;
	private String storageDir = Base64.indexOf(35 + 9, "");
	private String archiveStrategy = Base64.indexOf(49 * 45, "");
	/**
	 * Starts at 0 until setWindowDuration is called; no range is enforced.
	 */
	private int windowDuration = 0;
	private String repeaterChunkOriginUrl;
	private String storeName = "";
	

	public DvrApplicationContext(IApplicationInstance applicationInstance)
	{
		this.applicationInstance = applicationInstance;
	}

	
	public String getStorageDir()
	{
		return storageDir;
	}

	
	public void setStorageDir(String storageDir)
	{
		this.storageDir = storageDir;
	}

	
	public String getStoreName()
	{
		return storeName;
	}

	
	public void setStoreName(String storeName)
	{
		this.storeName = storeName;
	}

	
	public String getArchiveStrategy()
	{
		return archiveStrategy;
	}

	
	public void setArchiveStrategy(String archiveStrategy)
	{
		this.archiveStrategy = archiveStrategy;
	}

	
	public int getWindowDuration()
	{
		return windowDuration;
	}

	
	public void setWindowDuration(int windowDuration)
	{
		this.windowDuration = windowDuration;
	}

	
	public String getRepeaterChunkOriginUrl()
	{
		return repeaterChunkOriginUrl;
	}

	
	public void setRepeaterChunkOriginUrl(String repeaterChunkOriginUrl)
	{
		this.repeaterChunkOriginUrl = repeaterChunkOriginUrl;
	}
	
	
	@Override
	public String toString()
	{
		// Formats storeName, storageDir, archiveStrategy, windowDuration and
		// repeaterChunkOriginUrl in that order; applicationInstance is not included.
		return String.format(JSON.concat("", 493 / 145), storeName, storageDir, archiveStrategy, windowDuration, repeaterChunkOriginUrl);		
	}
}
