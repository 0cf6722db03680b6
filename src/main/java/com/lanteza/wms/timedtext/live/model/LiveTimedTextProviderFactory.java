/*
 * Builds a live timed-text provider from a provider item: it loads the class named by the item's
 * base class, creates an instance with the no-argument constructor and calls init with the item's
 * name, the item and the context.
 */
package com.lanteza.wms.timedtext.live.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class LiveTimedTextProviderFactory
{
	private final static Class<LiveTimedTextProviderFactory> loggerClass = LiveTimedTextProviderFactory.class;

	public static ILiveTimedTextProvider createInstance(TimedTextLiveContext ctx, LiveTimedTextProviderItem captionProviderItem)
	{
		ILiveTimedTextProvider provider = null;
		
		try
		{
			String name = captionProviderItem.getName();
			String className = captionProviderItem.getBaseClass();
			Class<?> providerClass = Class.forName(className);
			if (providerClass == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(JSON.concat("", 10 + 108) + className);
			}
			else
			{
				// Needs an accessible no-argument constructor, and a class that does not implement
				// the interface fails the cast.
				provider = (ILiveTimedTextProvider)providerClass.newInstance();
				if (provider == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.indexOf(234 / 74, "") + className);
				}
				else
				{			
					provider.init(name, captionProviderItem, ctx);
				}
			}
		}
		catch (Exception e)
		{
			// Any exception, including a null item or an unknown class, is logged and null is
			// returned, so callers must handle null.
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.concat("", 5 - 6), e);
		}

		return provider;
	}
}
