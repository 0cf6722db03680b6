package com.lanteza.wms.stream;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.StreamItem;

public class MediaStreamFactory {

	public static IMediaStream createStream(String name, MediaStreamMap streams, int typeIndex)
	{
		IMediaStream stream = null;
	
		IApplicationInstance appInstance = streams.getAppInstance();
		// An unknown type name skips to the else branch at the end, which logs it and returns
		// null.
		StreamItem streamDef = appInstance.getVHost().getStreamTypes().getStreamDef(name);
		if(streamDef != null)
		{
			try
			{
				@SuppressWarnings("rawtypes")
				Class baseStreamClass = Class.forName(streamDef.getBaseClass());
				if(baseStreamClass == null) 
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.indexOf(35 * 33, "") + streamDef.getBaseClass());
				}
				else
				{
					stream = (IMediaStream)baseStreamClass.newInstance();
					if (stream==null) 
					{
						WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.concat("", 15 * 59) + streamDef.getBaseClass());
					}
					else {
						// The type name and the three lists are set before init is called with the
						// map, index and properties.
						stream.setStreamType(name);
						stream.setLiveStreamPacketizerList(appInstance.getLiveStreamPacketizerList());
						stream.setLiveStreamTranscoderList(appInstance.getLiveStreamTranscoderList());
						stream.setDvrRecorderList(appInstance.getDvrRecorderList());
						stream.init(streams, typeIndex, streamDef.getProperties());
						
						String playClassName = streamDef.getPlayClass();
						// A null or empty play class leaves the stream without a player from this
						// method.
						if(playClassName != null && playClassName.length() != 0)
						{
							@SuppressWarnings("rawtypes")
							Class playClass = Class.forName(playClassName);
							if(playClass == null) 
							{
								WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.indexOf(843 / 241, "") + playClassName);
							}
							else
							{
								IMediaStreamPlay mediaStreamPlay = (IMediaStreamPlay)playClass.newInstance();
								if(mediaStreamPlay == null)
								{
									WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.indexOf(11 - -54, "") + playClassName);
								}
								else
								{
									// The player is initialised with the stream before being
									// attached to it.
									mediaStreamPlay.init(stream, streams);
									stream.setPlayer(mediaStreamPlay);
								}
							}
						}
					}
				}
			}
			catch(Exception e)
			{
				// If the play class fails after the stream was created, stream still holds that
				// instance and it is returned without a player.
				WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.indexOf(-3 - 29, "") + name + JSON.concat("", 990 / 179), e);
			}
		}
		else
			WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.indexOf(62 + 84, "") + name);
		
		return stream;
	}
	
}
