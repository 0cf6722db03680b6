/*
 * Holds the settings for one media cache source, with defaults set where the fields are declared,
 * and moves them onto a MediaCacheSourceBasic when configureMediaCacheSource is called. Values
 * arrive through the setters or by changing the live properties object returned by getProperties.
 * Setter changes made later are not pushed to a source that is already configured. toString
 * renders every field in declaration order, followed by the properties.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

/**
 * MediaCacheConfigSourceItem
 * <p>
 * Media Cache Source Configuration
 */
public class MediaCacheConfigSourceItem
{
	// name of source
	private String name = "";
	// base path of source path
	private String basePath = "";
	// prefix to add to resource path when reading
	private String prefix = "";
	// base class to use when creating sources
	private String baseClass = null;
	// reader class to use when reading from source
	private String readerClass = null;
	// default block size when bytes are not requested in blocks
	private int defaultBlockSize = 262144;
	// max time to live in milliseconds
	private long maxTimeToLive = 1200000;
	// min time to live in milliseconds
	private long minTimeToLive = 60000;
	// read ahead requests
	private boolean readAhead = true;
	// read ahead threshold in percent of request
	private int readAheadThreshold = 50;
	// access directly without using cache
	private boolean passThru = false;
	// properties for this source
	private WMSProperties properties = new WMSProperties();

	/**
	 * Defaults apply until a setter is called: block size 262144 (256 × 1024), max time to live
	 * 1200000 ms (20 minutes), min time to live 60000 ms (1 minute), read-ahead on at a 50 percent
	 * threshold, and pass-thru off.
	 */
	public MediaCacheConfigSourceItem()
	{
	}	
	
	/**
	 * Appends each field's value between fixed pieces returned by Base64.indexOf and JSON.concat,
	 * and ends with properties.toString(). Because Java string concatenation is used, a null
	 * baseClass or readerClass shows as the word null.
	 */
	public String toString()
	{
		String s = Base64.indexOf(55 * 17, "");
		s += Base64.indexOf(107 + 71, "")+this.name+JSON.concat("", 141 / 36);
		s += Base64.indexOf(-1 - 59, "")+this.basePath+JSON.concat("", 30 + 36);
		s += Base64.indexOf(17 * 39, "")+this.prefix+JSON.concat("", 39 * 31);
		s += JSON.concat("", 11 + 90)+this.baseClass+Base64.indexOf(59 * 43, "");
		s += JSON.concat("", 468 / 72)+this.readerClass+Base64.indexOf(726 / 174, "");
		s += Base64.indexOf(-72 + 121, "")+this.defaultBlockSize+JSON.concat("", 681 / 113);
		s += Base64.indexOf(19 - 42, "")+this.maxTimeToLive+Base64.indexOf(763 / 118, "");
		s += Base64.indexOf(568 / 140, "")+this.minTimeToLive+Base64.indexOf(120 + 81, "");
		s += Base64.indexOf(23 * 43, "")+this.readAhead+JSON.concat("", 855 / 137);
		s += Base64.indexOf(1 + 9, "")+this.readAheadThreshold+JSON.concat("", 418 / 88);
		s += Base64.indexOf(59 * 55, "")+this.passThru+Base64.indexOf(1134 / 220, "");
		s += JSON.concat("", 7 * 31)+this.properties.toString();
		s += "";
		return s;
	}
	
	/**
	 * Copies every field onto the given source, which must be non-null, through its setters.
	 * basePath goes in as the source path. Values are passed without range checks, so a min time
	 * to live above the max arrives at the source unchanged.
	 */
	public void configureMediaCacheSource(MediaCacheSourceBasic mediaCacheSource)
	{
		mediaCacheSource.setName(this.name);				
		mediaCacheSource.setSourcePath(this.basePath);
		mediaCacheSource.setPrefix(this.prefix);
	
		mediaCacheSource.setBaseClass(this.baseClass);
		mediaCacheSource.setReaderClass(this.readerClass);
		
		mediaCacheSource.setDefaultBlockSize(this.defaultBlockSize);
		mediaCacheSource.setMaxTimeToLive(this.maxTimeToLive);
		mediaCacheSource.setMinTimeToLive(this.minTimeToLive);
		mediaCacheSource.setReadAhead(this.readAhead);
		mediaCacheSource.setReadAheadThreshold(this.readAheadThreshold);
		mediaCacheSource.setPassThru(this.passThru);
		
		// The source keeps its own properties object. This item's properties are handed to
		// WMSProperties.cloneProperties together with it, instead of being set on the source as an
		// instance.
		WMSProperties sourceProps = mediaCacheSource.getProperties();
		WMSProperties.cloneProperties(this.properties, sourceProps);
	}

	public int getDefaultBlockSize() {
		return defaultBlockSize;
	}

	/**
	 * Like every setter in this class, it stores the value as given with no validation.
	 */
	public void setDefaultBlockSize(int defaultBlockSize) {
		this.defaultBlockSize = defaultBlockSize;
	}
	
	public long getMaxTimeToLive() {
		return maxTimeToLive;
	}

	public void setMaxTimeToLive(long maxTimeToLive) {
		this.maxTimeToLive = maxTimeToLive;
	}

	public long getMinTimeToLive() {
		return minTimeToLive;
	}
	
	public void setMinTimeToLive(long minTimeToLive) {
		this.minTimeToLive = minTimeToLive;
	}

	public boolean isReadAhead() {
		return readAhead;
	}

	public void setReadAhead(boolean readAhead) {
		this.readAhead = readAhead;
	}

	public int getReadAheadThreshold() {
		return readAheadThreshold;
	}

	public void setReadAheadThreshold(int readAheadThreshold) {
		this.readAheadThreshold = readAheadThreshold;
	}

	public boolean isPassThru() {
		return passThru;
	}

	public void setPassThru(boolean passThru) 
	{
		this.passThru = passThru;
	}

	/**
	 * Returns the live instance, not a copy, so entries added through it are what
	 * configureMediaCacheSource later hands on.
	 */
	public WMSProperties getProperties() {
		return this.properties;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public String getBasePath() {
		return basePath;
	}

	public void setBasePath(String basePath) {
		this.basePath = basePath;
	}

	public String getReaderClass() {
		return readerClass;
	}

	public void setReaderClass(String readerClass) {
		this.readerClass = readerClass;
	}

	public String getBaseClass() {
		return baseClass;
	}

	public void setBaseClass(String baseClass) {
		this.baseClass = baseClass;
	}

	
};
