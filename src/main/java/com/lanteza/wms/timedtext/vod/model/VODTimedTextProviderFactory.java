/*
 * Builds a provider by loading the class named by the item's base class, creating it through its
 * no-argument constructor and calling init with the name, item, media reader and context. Failures
 * while loading, creating or casting are logged and yield null; an exception thrown by init is
 * logged, but the created provider is still returned.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;

public class VODTimedTextProviderFactory
{
	private static final Class<VODTimedTextProviderFactory> logClass = VODTimedTextProviderFactory.class;
	
	public static IVODTimedTextProvider createInstance(IMediaReader mediaReader, TimedTextMediaReaderContext ctx, VODTimedTextProviderItem item)
	{
		IVODTimedTextProvider vodTimedTextProvider = null;
		
		try
		{
			String name = item.getName(); 

			String baseClass = item.getBaseClass();
			Class<?> providerClass = Class.forName(baseClass);
			if (providerClass == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(JSON.concat("", 119 + 94) + baseClass);
				return null;
			}
			
			// Needs an accessible no-argument constructor; if the class does not implement
			// IVODTimedTextProvider, the cast throws ClassCastException, which is caught below.
			vodTimedTextProvider = (IVODTimedTextProvider)providerClass.newInstance();
			if (vodTimedTextProvider == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(JSON.concat("", 797 / 116) + baseClass);
				return null;
			}

			vodTimedTextProvider.init(name, item, mediaReader, ctx);

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.concat("", -44 - 14), e);
		}
		
		return vodTimedTextProvider;
	}
}
