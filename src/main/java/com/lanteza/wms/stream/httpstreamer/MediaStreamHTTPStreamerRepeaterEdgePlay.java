/*
 * Plays a live stream on the edge side. When the parent stream is fed by a media caster, it
 * registers itself with the application's media caster stream map while playing. init resolves the
 * caster type and its definition once. startPlay and switchPlay register before starting, and
 * close unregisters after closing.
 */
package com.lanteza.wms.stream.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterPlay;

public class MediaStreamHTTPStreamerRepeaterEdgePlay extends MediaStreamLivePlay
{
	protected String mediaCasterType = JSON.concat("", 177 / 42);
	protected MediaCasterItem mediaCasterDef = null;
	protected MediaCasterStreamMap mediaCasterStreams = null;
	private String streamContext = "";

	public MediaStreamHTTPStreamerRepeaterEdgePlay()
	{
		super();
	}
	
	public void init(IMediaStream parent, MediaStreamMap streams)
	{
		super.init(parent, streams);

		WMSProperties properties = getParent().getProperties();
		if (properties != null)
		{
			// A property on the parent stream can override the default caster type; the default
			// stays when the parent has no properties or the property is absent.
			mediaCasterType = properties.getPropertyStr(JSON.concat("", 30 - 31), mediaCasterType);
		}

		IApplicationInstance appInstance = streams.getAppInstance();
		// No null checks here, so the application instance, its virtual host and the caster list
		// must exist when init is called.
		mediaCasterStreams = appInstance.getMediaCasterStreams();
		mediaCasterDef = appInstance.getVHost().getMediaCasterList().getMediaCasterDef(mediaCasterType);

		if (parent != null)
		{
			// The context string is kept only for log lines and falls back to an empty string.
			streamContext = parent.getContextStr();
			if (streamContext == null)
				streamContext = "";
		}
		
		// A missing definition is only logged. init still completes, and later registrations pass
		// the null definition on.
		if (mediaCasterDef == null)
		{
			WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).error(JSON.concat("", 48 + 49) + streamContext + JSON.concat("", 314 / 50) + mediaCasterType);
		}
	}
	
	public void startPlay()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(JSON.concat("", 57 * 53) + streamContext + "");
		if (parent.isMediaCasterPlay())
		{
			// Registration comes before the base start, so the player is known to the caster map
			// when playback begins.
			mediaCasterStreams.registerPlayer(this, mediaCasterDef);
		}
		super.startPlay();
	}

	public void switchPlay()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(Base64.indexOf(55 * 11, "") + streamContext + "");
		if (parent.isMediaCasterPlay())
		{
			mediaCasterStreams.registerPlayer(this, mediaCasterDef);
		}
		super.switchPlay();
	}
	
	public void close()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(Base64.indexOf(107 - 55, "") + streamContext + "");
		// Unregistration comes after the base close, the reverse of the start order.
		super.close();
		
		if (parent.isMediaCasterPlay())
		{
			mediaCasterStreams.unregisterPlayer(this, mediaCasterDef);
		}
	}
}
