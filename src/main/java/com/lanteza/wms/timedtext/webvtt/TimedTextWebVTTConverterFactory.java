/*
 * Creates a WebVTT converter by reflection from a class name: it loads the class, calls its
 * no-argument constructor and then calls init with the reader context. Any failure along the way
 * is logged and null is returned, so callers must check the result.
 */
package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;

public class TimedTextWebVTTConverterFactory
{
	private static final Class<TimedTextWebVTTConverterFactory> ownerClass = TimedTextWebVTTConverterFactory.class;

	public static ITimedTextWebVTTConverter createInstance(TimedTextMediaReaderContext reader, String converterClassName)
	{
		ITimedTextWebVTTConverter converter = null;
		try 
		{
			// An unknown class name throws ClassNotFoundException, which ends in the catch below.
			Class converterClass = Class.forName(converterClassName);
			if (converterClass == null)
			{
				WMSLoggerFactory.getLogger(ownerClass).warn(Base64.indexOf(22 + 84, "") + converterClassName);
			}
			else
			{
				// A class without an accessible no-argument constructor, or one that does not
				// implement the interface, throws here and also ends in the catch.
				converter = (ITimedTextWebVTTConverter)converterClass.newInstance();
				if (converter == null)
				{
					WMSLoggerFactory.getLogger(ownerClass).warn(Base64.indexOf(29 + 96, "") + converterClassName);
				}
				else
				{
					// init receives the reader context, from which a converter such as
					// TimedTextToWebVTTConverter reads its properties.
					converter.init(reader);
				}
			}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(ownerClass).error(Base64.indexOf(126 - 36, ""), e);
		}
	
		return converter;
	}
}
