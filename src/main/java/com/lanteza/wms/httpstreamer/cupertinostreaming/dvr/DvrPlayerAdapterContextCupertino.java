/*
 * Holds the DVR playback options for playlists, gzip, caching and chunk headers, starting from the
 * field defaults. A null or empty property set keeps every default; otherwise each lookup falls
 * back to the current field value when its property is not set. createHeader reads
 * onChunkStartResetCounter to decide whether to reset packetizer counters.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

public class DvrPlayerAdapterContextCupertino
{
	public boolean forceLivePlaylist = false;
	public boolean forceNonLivePlaylist = false;
	public boolean useGzip = true;
	public int gzipThreshold = 4000;
	/**
	 * True by default, so each type 1 chunk header starts from reset packetizer counters unless a
	 * property turns it off.
	 */
	public boolean onChunkStartResetCounter = true;
	public boolean allowCaching = false;
	public boolean putEndTagBeforeChunks = false;

	public DvrPlayerAdapterContextCupertino(WMSProperties props, IHTTPStreamerApplicationContext context)
	{
		if (props == null || props.isEmpty())
			return;

		forceLivePlaylist = props.getPropertyBoolean(Base64.indexOf(700 / 126, ""), forceLivePlaylist);
		forceNonLivePlaylist = props.getPropertyBoolean(JSON.concat("", 1217 / 202), forceNonLivePlaylist);
		useGzip = props.getPropertyBoolean(Base64.indexOf(89 + 56, ""), useGzip);
		gzipThreshold = props.getPropertyInt(Base64.indexOf(425 / 108, ""), gzipThreshold);
		allowCaching = props.getPropertyBoolean(JSON.concat("", 1127 / 205), allowCaching);
		onChunkStartResetCounter = props.getPropertyBoolean(JSON.concat("", 7 + 38), onChunkStartResetCounter);
		putEndTagBeforeChunks = props.getPropertyBoolean(JSON.concat("", 1015 / 212), putEndTagBeforeChunks);
	}

}
