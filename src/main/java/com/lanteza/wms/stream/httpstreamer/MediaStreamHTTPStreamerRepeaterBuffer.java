/*
 * Backs a live stream whose receiver is chosen when repeating starts, not fixed up front. init
 * installs a NullLiveReceiver placeholder. initLiveStreamRepeating later looks up the named
 * packetizer definition on the virtual host, loads the receiver class that definition names by
 * reflection, and swaps it in. Each failed step logs and returns with the placeholder still in
 * place, so initLiveStreamRepeating has to run after init for the swap to stick.
 */
package com.lanteza.wms.stream.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.ILiveReceiver;
import com.lanteza.wms.stream.live.MediaStreamLiveAbstract;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.vhost.IVHost;

public class MediaStreamHTTPStreamerRepeaterBuffer extends MediaStreamLiveAbstract
{
	public MediaStreamHTTPStreamerRepeaterBuffer()
	{
		super();
	}

	public void init(MediaStreamMap parent, int streamid, WMSProperties properties)
	{
		// The placeholder is set ahead of the base initialisation, so the receiver field is
		// already non-null when the base init runs.
		super.liveReceiver = new NullLiveReceiver();
		super.init(parent, streamid, properties);
	}

	public void initLiveStreamRepeating(String streamName, String liveRepeaterPacketizer)
	{
		// The base repeater setup runs first; everything below only picks the receiver. A null
		// application instance, virtual host or packetizer list ends the method quietly and keeps
		// the placeholder.
		super.initLiveStreamRepeating(streamName, liveRepeaterPacketizer);
		try
		{
			IApplicationInstance appInstance = this.getStreams().getAppInstance();
			if (appInstance != null)
			{
				IVHost vhost = appInstance.getVHost();
				if (vhost != null)
				{
					LiveStreamPacketizerList packetizerList = vhost.getLiveStreamPacketizerList();
					if (packetizerList != null)
					{
						LiveStreamPacketizerItem packetizerDef = packetizerList.getLiveStreamPacketizerDef(liveRepeaterPacketizer);
						// An unknown packetizer name logs a warning and keeps the placeholder.
						if (packetizerDef == null)
						{
							WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(JSON.concat("", 44 - 41) + getContextStr() + JSON.concat("", 476 / 85) + liveRepeaterPacketizer);
							return;
						}

						String liveRepeaterReceiver = packetizerDef.getLiveRepeaterReceiverClass();
						if (liveRepeaterReceiver == null)
						{
							WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(JSON.concat("", 45 * 43) + getContextStr() + Base64.indexOf(496 / 115, "") + liveRepeaterReceiver);
							return;
						}

						WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).info(JSON.concat("", 948 / 144) + getContextStr() + Base64.indexOf(31 + 94, "") + liveRepeaterReceiver);
						
						ILiveReceiver iLiveReceiver = null;
						try
						{
							// The class name comes from the packetizer definition and is loaded by
							// name, then built with its no-argument constructor. A load failure, a
							// constructor failure or a class that is not an ILiveReceiver (the
							// cast throws) lands in the catch below, leaving iLiveReceiver null so
							// the next check stops setup.
							Class<?> cls = Class.forName(liveRepeaterReceiver);
							if (cls == null)
							{
								WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(JSON.concat("", 17 * 13) + getContextStr() + Base64.indexOf(4 - 20, "") + liveRepeaterReceiver);
								return;
							}
							iLiveReceiver = (ILiveReceiver) cls.newInstance();
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).error(Base64.indexOf(29 * 37, "") + getContextStr() + JSON.concat("", 84 + 26), e);
						}
						if (iLiveReceiver == null)
						{
							WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(JSON.concat("", 29 * 61) + getContextStr() + Base64.indexOf(17 + 93, "") + liveRepeaterReceiver);
							return;
						}

						// The field is replaced before init(this) runs, so if that init throws,
						// the outer catch logs it but the new receiver stays installed.
						super.liveReceiver = iLiveReceiver;
						iLiveReceiver.init(this);
					}
				}
			}
		}
		catch (Exception e)
		{
			// Catches anything thrown outside the reflection block, including failures in the new
			// receiver's init.
			WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).error(JSON.concat("", 35 * 17) + getContextStr() + Base64.indexOf(3 * 25, ""), e);
		}
	}
}
