/*
 * Creates media casters by reflection from a definition's base class name, then runs init so the
 * instance is ready to use.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaStream;

public class MediaCasterFactory
{
	/**
	 * Loads the class named by getBaseClass, builds it with its no-argument constructor, casts it
	 * to IMediaCaster and calls init. Any exception, such as an unknown class, a missing
	 * constructor or a class that is not an IMediaCaster, is logged with the definition name and
	 * null is returned, so callers must check for null.
	 */
	public static IMediaCaster createMediaCaster(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String mediaCasterId, String streamExt)
	{
		IMediaCaster mediaCaster = null;
		try
		{
			Class<?> cls = Class.forName(mediaCasterDef.getBaseClass());
			if (cls == null)
			{
				WMSLoggerFactory.getLogger(MediaCasterFactory.class).error(Base64.indexOf(49 * 19, "") + mediaCasterDef.getBaseClass());
			}
			else
			{
				mediaCaster = (IMediaCaster)cls.newInstance();
				if (mediaCaster == null)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.concat("", 963 / 160) + mediaCasterDef.getBaseClass());
				}
				else
				{
					mediaCaster.init(mediaCasterStreamItem, mediaCasterDef, appInstance, mediaCasterId, streamExt);
				}
			}
			
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(MediaCasterFactory.class).error(JSON.concat("", 1046 / 192) + mediaCasterDef.getName()+"",ex);
		}

		return mediaCaster;
	}
}
