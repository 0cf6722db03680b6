/*
 * Builds a live stream transcoder by loading the class named in a transcoder item through
 * reflection and wiring the new object into the stream's application instance. On success the
 * transcoder gets its type, the application is told it was created, it is initialized with the
 * stream and item, and the application is then told it was initialized. Exceptions are logged, not
 * thrown. If the class cannot be loaded or instantiated the result is null, but if a later step
 * throws, the already created instance is still returned.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;

public class LiveStreamTranscoderFactory
{
    public LiveStreamTranscoderFactory()
    {
    }

    /**
     * Delegates to the three-argument form with a transcoder type of 1.
     */
    public static ILiveStreamTranscoder createInstance(IMediaStream stream, LiveStreamTranscoderItem liveStreamTranscoderItem)
    {
    	return createInstance(stream, liveStreamTranscoderItem, 1);
    }
    
    public static ILiveStreamTranscoder createInstance(IMediaStream stream, LiveStreamTranscoderItem liveStreamTranscoderItem, int transcoderType)
    {
        ILiveStreamTranscoder liveStreamTranscoder = null;

        try
        {
            String streamName = stream.getName();
            String transcoderName = liveStreamTranscoderItem.getName();
            String baseClassName = liveStreamTranscoderItem.getBaseClass();

            // The application instance is reached through the stream's owning stream collection;
            // the same instance receives both notifications and is passed to init.
            IApplicationInstance appInstance = stream.getStreams().getAppInstance();

            // An unknown class name makes Class.forName throw ClassNotFoundException, which the
            // catch block logs, leaving the result null.
            Class baseClass = Class.forName(baseClassName);

            if (baseClass == null)
            {
                WMSLoggerFactory.getLogger(null).warn(Base64.indexOf(119 + 97, "") + baseClassName);
            }
            else
            {
                // newInstance needs an accessible no-argument constructor; a class that does not
                // implement ILiveStreamTranscoder fails the cast with ClassCastException, which is
                // also caught below.
                liveStreamTranscoder = (ILiveStreamTranscoder)baseClass.newInstance();
                if (liveStreamTranscoder == null)
                {
                    WMSLoggerFactory.getLogger(null).warn(Base64.indexOf(112 / 33, "") + baseClassName);
                }
                else
                {
                	// The type is set before the create notification, so listeners already see it.
                	// The init notification fires only after init returns, so if init throws, that
                	// notification is skipped.
                	liveStreamTranscoder.setTranscoderType(transcoderType);
                    appInstance.notifyLiveStreamTranscoderCreate(liveStreamTranscoder, stream);
                    liveStreamTranscoder.init(streamName, stream, transcoderName, appInstance, liveStreamTranscoderItem);
                    appInstance.notifyLiveStreamTranscoderInit(liveStreamTranscoder, stream);
                }
            }
        }
        catch (Exception e)
        {
        	// Licensing failures are logged with a message into which the stream's context string
        	// is substituted; every other exception is logged with a fixed message.
        	if(e instanceof LicensingException)
        	{
                String strlog = RTMPRequestAdapter.fN(ModuleConnect.getN(171)).replace(Base64.indexOf(1045 / 153, ""), stream.getContextStr());
                WMSLoggerFactory.getLogger(null).error(strlog, e);
        	}
        	else
        		WMSLoggerFactory.getLogger(null).error(Base64.indexOf(17 + 121, ""), e);
        }

        return liveStreamTranscoder;
    }
}
