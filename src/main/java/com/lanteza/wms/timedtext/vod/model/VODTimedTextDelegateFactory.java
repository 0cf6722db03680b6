/*
 * Creates a timed-text delegate by reflection from a class name and initializes it with the media
 * reader and context. It passes null as the interface, so the delegate keeps its own setting. Any
 * failure is logged and gives a null result, for example an unknown class or one without an
 * accessible no-argument constructor, so callers must check for null.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.model.IVODTimedTextDelegate;

public class VODTimedTextDelegateFactory
{
	private static final Class<VODTimedTextDelegateFactory> loggerClass = VODTimedTextDelegateFactory.class;

	public static IVODTimedTextDelegate createInstance(IMediaReader mediaReader, TimedTextMediaReaderContext ctx, String delegateClassName)
	{
		IVODTimedTextDelegate vodDelegate = null;
		
        Class<?> vodDelegateClass = null;
        
        try {
            vodDelegateClass = Class.forName(delegateClassName);
            
            if (vodDelegateClass == null)
            	WMSLoggerFactory.getLogger(loggerClass).warn(Base64.indexOf(24 - -40, "")+delegateClassName);
            else {
               	// A class that does not implement IVODTimedTextDelegate fails this cast, and the
               	// catch turns that into a null return as well.
               	vodDelegate = (IVODTimedTextDelegate)vodDelegateClass.newInstance();
                if (vodDelegate == null) {
                	WMSLoggerFactory.getLogger(loggerClass).warn(JSON.concat("", 27 - 30)+delegateClassName);
                } else {
                	vodDelegate.init(mediaReader, ctx, null);
                }
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(loggerClass).error(Base64.indexOf(825 / 169, ""), e);
        }
        
        return vodDelegate;
	}

}
