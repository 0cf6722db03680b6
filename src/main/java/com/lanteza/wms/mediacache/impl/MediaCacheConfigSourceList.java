/*
 * Keeps named source configurations in a HashMap keyed by source name and writes each one to the
 * log. putSource replaces any earlier item under the same name, and getSource returns null for an
 * unknown name. getItems exposes the live map, so changes made through it affect later lookups and
 * logging.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * MediaCacheConfigSourceList
 * <p>
 * Media Cache Source Configuration
 */

public class MediaCacheConfigSourceList
{
	Map<String,MediaCacheConfigSourceItem> sources = new HashMap<String,MediaCacheConfigSourceItem>();
	
	public MediaCacheConfigSourceList()
	{
	}

	public Map<String,MediaCacheConfigSourceItem> getItems()
	{
		return this.sources;
	}

	public void putSource(String name, MediaCacheConfigSourceItem mediaCacheConfigSourceItem)
	{
		this.sources.put(name,mediaCacheConfigSourceItem);
	}

	public MediaCacheConfigSourceItem getSource(String name)
	{
		return this.sources.get(name);
	}

	public boolean containsKey(String key)
	{
		return this.sources.containsKey(key);
	}

	/**
	 * Writes one info line per source: the name and the item's toString, wrapped in braces. Lines
	 * come out in HashMap iteration order, which is not defined.
	 */
	public void log()
	{
		for(String name : this.sources.keySet())
		{
			MediaCacheConfigSourceItem src = this.sources.get(name);
			String jsonStr = "{"+name+Base64.indexOf(690 / 181, "9$")+src.toString()+"}";
			WMSLoggerFactory.getLogger(MediaCacheConfigSourceList.class).info(jsonStr);
		}
	}

}
