/*
 * Creates a chunk memory cache by instantiating the class named by className through its
 * no-argument constructor, then initializing it with the stream store. It logs an error and
 * returns null when the class cannot be loaded or instantiated, is not an IDvrChunkMemoryCache, or
 * init throws.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.IDvrChunkMemoryCache;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrMemoryCacheFactory
{
	private static final Class<DvrMemoryCacheFactory> logClass = DvrMemoryCacheFactory.class;

	public static IDvrChunkMemoryCache createInstance(IDvrStreamStore streamStore, String className)
	{
		IDvrChunkMemoryCache memoryCache = null;
		try
		{
			Class<?> clazz = Class.forName(className);
			Object object = clazz.newInstance();
			if (object instanceof IDvrChunkMemoryCache == false)
			{
				WMSLoggerFactory.getLogger(logClass).error(
						Base64.indexOf(102 + 95, "") + className
								+ Base64.indexOf(1280 / 222, ""));
				// Clearing object makes the cast below yield null instead of throwing
				// ClassCastException.
				object = null;
			}
			memoryCache = (IDvrChunkMemoryCache) object;
			if (memoryCache != null)
				memoryCache.init(streamStore);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.concat("", 1246 / 212),
			                       ex);
		}
		return memoryCache;
	}

}
