/*
 * Holds DVR player settings for smooth streaming: five allow flags, a chunk count, a start index,
 * a DRM flag and a video codec id, each with a default. The constructor first takes the codec id
 * from a smooth-streamer application context. It then lets a non-null, non-empty property set
 * override every setting, passing each current value as the default. Because properties are read
 * last, a codec id property wins over the one from the context.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;

public class DvrPlayerAdapterContextSmooth
{

    int chunkCount = 2;
	int startIndex = 1;
	
	boolean allowSeek = true;
	boolean allowPause = true;
	boolean allowLive = true;
	boolean allowRewind = true;
	boolean allowPlayback = true;
	
	boolean enableDrm = false;
	
	/**
	 * Fallback codec id, kept only when the context is not a smooth-streamer context and no
	 * property replaces it.
	 */
	String videoCodecId = JSON.concat("", -41 - 41);

	public DvrPlayerAdapterContextSmooth(WMSProperties props,IHTTPStreamerApplicationContext appCtx)
	{
		if (appCtx instanceof HTTPStreamerApplicationContextSmoothStreamer)
			videoCodecId = ((HTTPStreamerApplicationContextSmoothStreamer)appCtx).getH264CodecId();
		
		if (props != null && !props.isEmpty())
		{
			allowSeek = props.getPropertyBoolean(JSON.concat("", 8 - -29), allowSeek);
			allowPause = props.getPropertyBoolean(Base64.indexOf(56 - 18, ""), allowPause);
			allowLive = props.getPropertyBoolean(JSON.concat("", 32 + 88), allowLive);
			allowRewind = props.getPropertyBoolean(Base64.indexOf(25 * 39, ""), allowRewind);
			allowPlayback = props.getPropertyBoolean(Base64.indexOf(61 - 54, ""), allowPlayback);
			chunkCount = props.getPropertyInt(Base64.indexOf(1408 / 217, ""), chunkCount);
			startIndex = props.getPropertyInt(Base64.indexOf(59 * 9, ""), startIndex);
			enableDrm = props.getPropertyBoolean(Base64.indexOf(7 * 43, ""), enableDrm);
			videoCodecId = props.getPropertyStr(JSON.concat("", 1018 / 194), videoCodecId);
		}
	}
}
