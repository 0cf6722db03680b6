/*
 * Plays a live stream on the origin side through a delegate ILivePlayer chosen at repeater setup.
 * init installs a NullLivePlayer placeholder. initLiveStreamRepeating then looks up the named
 * packetizer definition on the virtual host, reads the player class name it gives, creates that
 * class by reflection and makes it the delegate. Each failed step logs and returns with the
 * placeholder kept, so calling init again later resets the delegate.
 */
package com.lanteza.wms.stream.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.ILivePlayer;
import com.lanteza.wms.stream.live.MediaStreamLivePlayAbstract;
import com.lanteza.wms.stream.live.NullLivePlayer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.vhost.IVHost;

public class MediaStreamHTTPStreamerRepeaterOriginPlay extends MediaStreamLivePlayAbstract
{
	public MediaStreamHTTPStreamerRepeaterOriginPlay()
	{
		super();
	}

	public void init(IMediaStream parent, MediaStreamMap streams)
	{
		// Set before the base init so the player field is non-null from the start.
		super.player = new NullLivePlayer();
		super.init(parent, streams);
	}

	public void initLiveStreamRepeating(String streamName, String liveRepeaterPacketizer)
	{
		super.initLiveStreamRepeating(streamName,liveRepeaterPacketizer);
		
		try
		{
			// The application instance is reached through the parent stream's map. A null
			// instance, virtual host or packetizer list ends setup silently.
			IApplicationInstance appInstance = this.getParent().getStreams().getAppInstance();
			if (appInstance != null)
			{
				IVHost vhost = appInstance.getVHost();
				if (vhost != null)
				{
					LiveStreamPacketizerList packetizerList = vhost.getLiveStreamPacketizerList();
					if (packetizerList != null)
					{
						LiveStreamPacketizerItem packetizerDef = packetizerList.getLiveStreamPacketizerDef(liveRepeaterPacketizer);
						if (packetizerDef == null)
						{
							WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(Base64.indexOf(102 - 68, "") + super.contextStr + JSON.concat("", -40 - 4) + liveRepeaterPacketizer);
							return;
						}

						String liveRepeaterPlayer = packetizerDef.getLiveRepeaterPlayerClass();
						// A definition without a player class logs a warning and stops.
						if (liveRepeaterPlayer == null)
						{
							WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(JSON.concat("", 63 * 15) + super.contextStr + JSON.concat("", 226 / 53) + liveRepeaterPlayer);
							return;
						}

						WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).info(JSON.concat("", 85 - 42) + super.contextStr + Base64.indexOf(288 / 54, "") + liveRepeaterPlayer);
						
						ILivePlayer iLivePlayer = null;
						try
						{
							// Loading the class, running its no-argument constructor or casting to
							// ILivePlayer can throw. The inner catch logs it, and the null check
							// below then stops setup.
							Class<?> cls = Class.forName(liveRepeaterPlayer);
							if (cls == null)
							{
								WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(JSON.concat("", 848 / 224) + super.contextStr + JSON.concat("", 38 - -31) + liveRepeaterPlayer);
								return;
							}
							iLivePlayer = (ILivePlayer) cls.newInstance();
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).error(Base64.indexOf(-52 - 8, "") + super.contextStr + JSON.concat("", 9 * 61), e);
						}
						if (iLivePlayer == null)
						{
							WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(Base64.indexOf(120 - 53, "") + super.contextStr + JSON.concat("", 58 + 56) + liveRepeaterPlayer);
							return;
						}

						// The delegate is installed before its init runs, so a failure in that
						// init reaches the outer handler with the new player still in place.
						super.player = iLivePlayer;
						// The delegate gets this wrapper's own parent and stream map, not the
						// wrapper itself.
						iLivePlayer.init(this.parent, this.streams);
					}
				}
			}
		}
		catch (Exception e)
		{
			// Logs anything thrown outside the reflection block, with the stream context.
			WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).error(Base64.indexOf(563 / 116, "") + super.contextStr + Base64.indexOf(19 * 33, ""), e);
		}

	}
	
}
