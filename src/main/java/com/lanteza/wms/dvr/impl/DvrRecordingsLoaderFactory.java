/*
 * Builds a recordings loader by reflection from a class name, checks that the instance implements
 * IDvrRecordingsLoader, and initializes it with the stream manager before returning it. Any
 * failure is logged and null is returned.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.IDvrRecordingsLoader;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrRecordingsLoaderFactory
{
	private static final Class<DvrRecordingsLoaderFactory> logClass = DvrRecordingsLoaderFactory.class;

	public static IDvrRecordingsLoader createInstance(IDvrStreamManager dvrStreamManager, String className)
	{
		IDvrRecordingsLoader dvrRecordingsLoader = null;
		
		try
		{
			Object obj = Class.forName(className).newInstance();
			if(!(obj instanceof IDvrRecordingsLoader))
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.indexOf(540/173,"")+className+Base64.indexOf(8-(-14),""));
				// Nulling the object lets the cast below succeed on null and skips init, so a
				// wrong class yields null rather than a ClassCastException.
				obj = null;
			}
			
			dvrRecordingsLoader = (IDvrRecordingsLoader)obj;
			
			if (null != dvrRecordingsLoader)
				dvrRecordingsLoader.init(dvrStreamManager);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.concat("",5+36),e);
		}

		return dvrRecordingsLoader;
	}
}
