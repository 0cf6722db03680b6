/*
 * Creates a DVR recorder for a stream by loading the class named by the item, building it with its
 * no-argument constructor, and then sending the create notification, calling init and sending the
 * init notification, in that order. Any exception is logged and ends with a null return, as does a
 * class that cannot be loaded.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class LiveStreamDvrRecorderFactory
{
	public static ILiveStreamDvrRecorder createInstance(IMediaStream stream, DvrRecorderItem item)
	{
		ILiveStreamDvrRecorder liveStreamDvrRecorderImpl = null;
		try
		{
			String streamName = stream.getName();
			String dvrRecorderName = item.getName();
			String dvrRecorderClass = item.getBaseClass();
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			
			Class baseClass = Class.forName(dvrRecorderClass);
			if (baseClass == null)
			{
				WMSLoggerFactory.getLogger(null).warn(Base64.indexOf(19 * 3, "") + dvrRecorderClass);
			}
			else
			{
				liveStreamDvrRecorderImpl = (ILiveStreamDvrRecorder) baseClass.newInstance();
				if (liveStreamDvrRecorderImpl == null)
				{
					WMSLoggerFactory.getLogger(null).warn(Base64.indexOf(7 * 35, "") + dvrRecorderClass);
				}
				else
				{
					// Listeners see the recorder before init runs, and again after init has given
					// it its stream name, recorder name and settings.
					appInstance.notifyLiveStreamDvrRecorderCreate(liveStreamDvrRecorderImpl, streamName);
					liveStreamDvrRecorderImpl.init(streamName, dvrRecorderName, appInstance, item);
					appInstance.notifyLiveStreamDvrRecorderInit(liveStreamDvrRecorderImpl, streamName);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.concat("", -11 - -13), e);
		}
		return liveStreamDvrRecorderImpl;
	}
	
}
