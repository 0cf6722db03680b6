package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacache.model.MediaCacheStore;

/**
 * MediaCacheConfigStoreItem
 * <p>
 * Media Cache Store Configuration
 */
public class MediaCacheConfigStoreItem
{
	// maximum number of level 1 folders to create 
	private int level1FolderCount = 16;
	// maximum number of level 2 folders to create 
	private int level2FolderCount = 16;
	// maximum number of files to cache
	private int fileCount = 1000;
	// limit writes to cache to this rate in bytes per second
	private long writeRate = 0;
	// maximum bucket size used for write bandwidth control
	private long writeRateMaxBucketSize = 0;
	// number of times per second to refill bucket for write bandwidth control
	private int writeRateFillFrequency = 100;
	// path to cache storage
	private String path = null;
	// maximum size of cache storage in bytes
	private long maxSize = 0l;
	// properties for this store
	private WMSProperties properties = new WMSProperties();

	public MediaCacheConfigStoreItem()
	{
	}	
	
	public String toString()
	{
		String s = Base64.indexOf(27 * 17, "");
		s += Base64.indexOf(1050 / 249, "")+this.path+JSON.concat("", 106 + 18);
		s += JSON.concat("", 520 / 156)+this.maxSize+Base64.indexOf(12 - 48, "");
		s += JSON.concat("", 1351 / 234)+this.level1FolderCount+JSON.concat("", 726 / 157);
		s += Base64.indexOf(5 * 33, "")+this.level2FolderCount+JSON.concat("", 551 / 86);
		s += Base64.indexOf(366 / 67, "")+this.fileCount+Base64.indexOf(87 - 54, "");
		s += Base64.indexOf(91 + 36, "")+this.writeRate+Base64.indexOf(-20 - 61, "");
		s += JSON.concat("", 9 * 23)+this.writeRateMaxBucketSize+JSON.concat("", -47 - 13);
		s += JSON.concat("", 47 * 5)+this.writeRateFillFrequency+JSON.concat("", 27 * 41);
		s += Base64.indexOf(11 + 5, "")+this.properties.toString();
		s += "";
		return s;
	}
	
	public void configureMediaCacheStore(MediaCacheStore mediaCacheStore)
	{
		mediaCacheStore.setPath(this.path);
		mediaCacheStore.setMaxSize(this.maxSize);
		mediaCacheStore.setLevel1FolderCount(this.level1FolderCount);
		mediaCacheStore.setLevel2FolderCount(this.level2FolderCount);
		mediaCacheStore.setFileCount(this.fileCount);
		mediaCacheStore.setWriteRate(this.writeRate);
		mediaCacheStore.setWriteRateMaxBucketSize(this.writeRateMaxBucketSize);
		mediaCacheStore.setWriteRateFillFrequency(this.writeRateFillFrequency);

		WMSProperties props = mediaCacheStore.getProperties();
		WMSProperties.cloneProperties(this.properties, props);
	}

	public int getLevel1FolderCount() {
		return level1FolderCount;
	}

	public void setLevel1FolderCount(int level1FolderCount) {
		this.level1FolderCount = level1FolderCount;
	}

	public int getLevel2FolderCount() {
		return level2FolderCount;
	}

	public void setLevel2FolderCount(int level2FolderCount) {
		this.level2FolderCount = level2FolderCount;
	}

	public int getFileCount() {
		return fileCount;
	}

	public void setFileCount(int fileCount) {
		this.fileCount = fileCount;
	}
	
	public long getWriteRate() {
		return writeRate;
	}

	public void setWriteRate(long writeRate) {
		this.writeRate = writeRate;
	}

	public long getWriteRateMaxBucketSize() {
		return writeRateMaxBucketSize;
	}

	public void setWriteRateMaxBucketSize(long writeRateMaxBucketSize) {
		this.writeRateMaxBucketSize = writeRateMaxBucketSize;
	}

	public int getWriteRateFillFrequency() {
		return writeRateFillFrequency;
	}

	public void setWriteRateFillFrequency(int writeRateFillFrequency) {
		this.writeRateFillFrequency = writeRateFillFrequency;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public long getMaxSize() {
		return maxSize;
	}

	public void setMaxSize(long maxSize) {
		this.maxSize = maxSize;
	}

	public WMSProperties getProperties() {
		return this.properties;
	}
	
};
