/*
 * Builds a depacketizer for an RTP context by loading the item's base class by name and, if a
 * wrapper class name is configured, a wrapper that takes the depacketizer inside it. The item's
 * properties and the application instance's RTP properties are merged into one set. That set is
 * handed to the returned object before init, so init can read it. Any failure is logged and gives
 * null or a partly set up instance instead of an exception.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.server.LicensingException;

public class RTPDePacketizerFactory
{
	public static final String DEFAULT_RTPDEPACKETIZERWRAPPERNAME = "";

	/**
	 * Overload without an application instance, so only the item's own properties reach the
	 * depacketizer.
	 */
	public static IRTPDePacketizer createInstance(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		return createInstance(rtpContext, rtpDePacketizerItem, null);
	}
	
	public static IRTPDePacketizer createInstance(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem, IApplicationInstance appInstance)
	{
		IRTPDePacketizer rtpDePacketizerInstance = null;
		
		try
		{
			// The item's properties are copied first and the application's second, so on a
			// duplicate key the application value wins.
			WMSProperties props = new WMSProperties();
			if (rtpDePacketizerItem != null)
				props.putAll(rtpDePacketizerItem.getProperties());
			if (appInstance != null)
				props.putAll(appInstance.getRTPProperties());
			
			Class<?> wrapperClass = null;
			IRTPDePacketizerWrapper rtpDePacketizerWrapperInstance = null;
			// The default is empty, so no wrapper is built unless the property names a class.
			String rtpDePacketizerWrapperName = props.getPropertyStr(JSON.concat("", 475 / 95), DEFAULT_RTPDEPACKETIZERWRAPPERNAME);
			if (rtpDePacketizerWrapperName != null && !rtpDePacketizerWrapperName.isEmpty())
			{
				try
				{
					wrapperClass = Class.forName(rtpDePacketizerWrapperName);
					rtpDePacketizerWrapperInstance = (IRTPDePacketizerWrapper)wrapperClass.newInstance();
				}
				catch(Exception e)
				{
					// A wrapper class that fails to load, construct or cast is logged and dropped,
					// and the depacketizer is still built without a wrapper.
					WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(JSON.concat("", 123 + 37) + rtpDePacketizerWrapperName + Base64.indexOf(110 - 2, ""), e);
					wrapperClass = null;
					rtpDePacketizerWrapperInstance = null;
				}

			}
		
			String className = null;
			Class<?> packetizerClass = null;
			if (rtpDePacketizerItem != null)
			{
				className = rtpDePacketizerItem.getBaseClass();
				
				try
				{
					packetizerClass = Class.forName(className);
					if (packetizerClass == null)
					{
						WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(JSON.concat("", 33 * 57) + rtpDePacketizerWrapperName + "");
					}
					else
						rtpDePacketizerInstance = (IRTPDePacketizer)packetizerClass.newInstance();
				}
				catch(Exception e)
				{
					// A LicensingException from the constructor is swallowed without logging, and
					// the result stays null.
					if (! (e instanceof LicensingException))
					{
						WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(JSON.concat("", 418 / 114) + className + JSON.concat("", 77 + 98), e);
					}
				}

			}

			if (rtpDePacketizerInstance != null)
			{
				// The wrapper replaces the inner instance as the returned object, so setProperties
				// and init below go to the wrapper.
				if (rtpDePacketizerWrapperInstance != null)
				{
					rtpDePacketizerWrapperInstance.setDePacketizer(rtpDePacketizerInstance);
					rtpDePacketizerInstance = rtpDePacketizerWrapperInstance;
				}
				
				rtpDePacketizerInstance.setProperties(props);		
				rtpDePacketizerInstance.init(rtpContext,rtpDePacketizerItem);
			}
		}
		catch (Exception e)
		{
			// Errors thrown by setProperties or init land here, and the already assigned instance
			// is still returned.
			WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(JSON.concat("", 643 / 130), e);
		}
		
		return rtpDePacketizerInstance;
	}
}
