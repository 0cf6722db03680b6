/*
 * Holds media cache settings with defaults, together with source and store config lists and a
 * property set. configureMediaCache copies most of these settings onto a MediaCache, including the
 * properties, which are copied last. log writes toString as one info line, then lets each list log
 * itself. The two onStartReloadCache flags are stored and included in toString, but
 * configureMediaCache does not pass them on.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.model.MediaCache;

public class MediaCacheConfig
{
	private String contextMapperClass = null;
	private String cacheStoreItemListenerClass = null;
	private int gcFrequency = 10000;
	private int cacheWriterPoolSize = 4;
	private int cacheReadAheadPoolSize = 2;
	/**
	 * The product is computed in int and then widened: 200*1024*1024 = 209,715,200 bytes, and the
	 * read-ahead limit below is 104,857,600. Raising either factor past the int range would
	 * overflow before the widening.
	 */
	private long maxPendingWriteRequestSize = 200*1024*1024;
	private long maxPendingReadAheadRequestSize = 100*1024*1024;
	private boolean addFileExtensionIfNeeded = true;
	private boolean urlEscapeStreamNameSpaces = true;
	private boolean urlEscapeStreamNameAll = false;
	private boolean onStartReloadCache = false;
	private boolean onStartReloadCacheVerifySource = true;
	private boolean debugLog = false;
	/**
	 * There is no setter, so properties is never null. Callers change settings by editing the
	 * object returned from getProperties.
	 */
	private WMSProperties properties = new WMSProperties();
	/**
	 * These lists can be replaced through their setters. A null list makes log throw a
	 * NullPointerException.
	 */
	MediaCacheConfigSourceList sourceList = new MediaCacheConfigSourceList();
	MediaCacheConfigStoreList storeList = new MediaCacheConfigStoreList();
	
	/**
	 * Each value sits between fixed labels. String concatenation renders null class names as
	 * "null".
	 */
	public String toString()
	{
		String ret = Base64.indexOf(80 + 63, "");
		ret += JSON.concat("", 1059 / 189) + gcFrequency + Base64.indexOf(8 + 82, "");
		ret += Base64.indexOf(-12 - -7, "") + cacheWriterPoolSize + Base64.indexOf(406 / 62, "");
		ret += JSON.concat("", 33 * 53) + cacheReadAheadPoolSize + Base64.indexOf(926 / 192, "");
		ret += JSON.concat("", 39 - -47) + maxPendingWriteRequestSize + Base64.indexOf(43 - 42, "");
		ret += Base64.indexOf(38 - 28, "") + maxPendingReadAheadRequestSize + Base64.indexOf(98 - 77, "");
		ret += JSON.concat("", 11 * 49) + contextMapperClass + Base64.indexOf(29 - -22, "");
		ret += Base64.indexOf(23 - -44, "") + cacheStoreItemListenerClass + JSON.concat("", 269 / 69);
		ret += Base64.indexOf(287 / 74, "") + addFileExtensionIfNeeded + JSON.concat("", 566 / 117);
		ret += Base64.indexOf(-31 - 6, "") + urlEscapeStreamNameSpaces + JSON.concat("", 30 + 64);
		ret += JSON.concat("", 122 - 113) + urlEscapeStreamNameAll + JSON.concat("", -36 - -21); 
		ret += Base64.indexOf(33 * 9, "") + onStartReloadCache + Base64.indexOf(-37 - 53, "");
		ret += JSON.concat("", 747 / 204) + onStartReloadCacheVerifySource + JSON.concat("", 885 / 147);
		ret += JSON.concat("", 641 / 116) + debugLog + Base64.indexOf(-60 - 15, "");
		ret += JSON.concat("", 533 / 94) + properties.toString() + "";
		
		return ret;
	}
	
	public void log()
	{
		WMSLoggerFactory.getLogger(MediaCacheConfig.class).info(this.toString());
		sourceList.log();
		storeList.log();
	}
	
	/**
	 * Values are passed through without range checks. Zero or negative pool sizes and limits reach
	 * the cache unchanged.
	 */
	public void configureMediaCache(MediaCache cache)
	{
		cache.setDebugLog(debugLog);
		cache.setContextMapperClassStr(contextMapperClass);
		cache.setCacheStoreItemListenerClassStr(cacheStoreItemListenerClass);
		cache.setGCFrequency(gcFrequency);
		cache.setCacheWriterPoolSize(cacheWriterPoolSize);
		cache.setCacheReadAheadPoolSize(cacheReadAheadPoolSize);
		cache.setMaxPendingWriteRequestSize(maxPendingWriteRequestSize);
		cache.setMaxPendingReadAheadRequestSize(maxPendingReadAheadRequestSize);
		cache.setAddFileExtensionIfNeeded(addFileExtensionIfNeeded);
		cache.setURLEscapeStreamNameSpaces(urlEscapeStreamNameSpaces);
		cache.setURLEscapeStreamNameAll(urlEscapeStreamNameAll);
		// The properties are copied last, so each call re-applies the whole property set.
		WMSProperties.cloneProperties(this.properties,cache.getProperties());
	}
	
	public int getGCFrequency()
	{
		return gcFrequency;
	}

	/**
	 * No validation; the value is used as is when configureMediaCache runs.
	 */
	public void setGCFrequency(int value)
	{
		this.gcFrequency = value;
	}

	public int getCacheWriterPoolSize()
	{
		return cacheWriterPoolSize;
	}

	public void setCacheWriterPoolSize(int value)
	{
		this.cacheWriterPoolSize = value;
	}

	public int getCacheReadAheadPoolSize()
	{
		return cacheReadAheadPoolSize;
	}

	public void setCacheReadAheadPoolSize(int value)
	{
		this.cacheReadAheadPoolSize = value;
	}

	public long getMaxPendingWriteRequestSize()
	{
		return maxPendingWriteRequestSize;
	}

	public void setMaxPendingWriteRequestSize(long value)
	{
		this.maxPendingWriteRequestSize = value;
	}

	public long getMaxPendingReadAheadRequestSize()
	{
		return maxPendingReadAheadRequestSize;
	}

	public void setMaxPendingReadAheadRequestSize(long value)
	{
		this.maxPendingReadAheadRequestSize = value;
	}

	public MediaCacheConfigSourceList getSourceList()
	{
		return sourceList;
	}
	
	/**
	 * Replaces the list that log and later readers see; changes made to the old list are dropped.
	 */
	public void setSourceList(MediaCacheConfigSourceList value)
	{
		this.sourceList = value;
	}

	public MediaCacheConfigStoreList getStoreList()
	{
		return storeList;
	}

	public void setStoreList(MediaCacheConfigStoreList value)
	{
		this.storeList = value;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
	
	public String getContextMapperClass()
	{
		return contextMapperClass;
	}

	public void setContextMapperClass(String value)
	{
		contextMapperClass = value;
	}
	
	public String getCacheStoreItemListenerClass()
	{
		return cacheStoreItemListenerClass;
	}

	public void setCacheStoreItemListenerClass(String value)
	{
		cacheStoreItemListenerClass = value;
	}
	
	public boolean isAddFileExtensionIfNeeded()
	{
		return addFileExtensionIfNeeded;
	}

	public void setAddFileExtensionIfNeeded(boolean value)
	{
		this.addFileExtensionIfNeeded = value;
	}
	
	public boolean isURLEscapeStreamNameSpaces()
	{
		return urlEscapeStreamNameSpaces;
	}

	public void setURLEscapeStreamNameSpaces(boolean value)
	{
		this.urlEscapeStreamNameSpaces = value;
	}
	
	public boolean isURLEscapeStreamNameAll()
	{
		return urlEscapeStreamNameAll;
	}

	public void setURLEscapeStreamNameAll(boolean value)
	{
		this.urlEscapeStreamNameAll = value;
	}
	
	public boolean isOnStartReloadCache()
	{
		return onStartReloadCache;
	}

	/**
	 * Stored only here. configureMediaCache does not apply it, so whatever reads this config must
	 * check it itself.
	 */
	public void setOnStartReloadCache(boolean value)
	{
		this.onStartReloadCache = value;
	}

	public boolean isOnStartReloadCacheVerifySource()
	{
		return onStartReloadCacheVerifySource;
	}

	/**
	 * Like onStartReloadCache, it is read only through this getter and toString.
	 */
	public void setOnStartReloadCacheVerifySource(boolean value)
	{
		this.onStartReloadCacheVerifySource = value;
	}

	public boolean isDebugLog()
	{
		return debugLog;
	}

	/**
	 * Copied to the cache first in configureMediaCache, before the other settings.
	 */
	public void setDebugLog(boolean value)
	{
		this.debugLog = value;
	}
}
