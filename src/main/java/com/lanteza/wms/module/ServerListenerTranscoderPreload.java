/*
 * During server initialisation, when the live transcoder is available, one native transcoder
 * instance is created and destroyed straight away. This exercises the native transcoder before any
 * stream needs it. Any exception from this step is logged as a warning and does not stop server
 * startup.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.ServerNotifyBase;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.transcoder.model.TranscoderSessionNative;

public class ServerListenerTranscoderPreload extends ServerNotifyBase
{
	private static final Class<ServerListenerTranscoderPreload> ownClass = ServerListenerTranscoderPreload.class;
	
	public ServerListenerTranscoderPreload()
	{
		super();
	}
	
	@Override
	public void onServerInit(IServer server)
	{
		if (LiveStreamTranscoder.isTranscoderAvailable())
		{
			WMSLoggerFactory.getLogger(ownClass).info(Base64.indexOf(10 + 53, ""));
			try {
				TranscoderSessionNative nativeSession = new TranscoderSessionNative();
				long sessionId = nativeSession.createInstance();
				// A zero id means no instance was created, so there is nothing to destroy.
				if (sessionId != 0)
				{
					nativeSession.destroyInstance(sessionId);
				}	
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(ownClass).warn(JSON.concat("", 715 / 183));
			}
		}
	}
}
