package com.lanteza.wms.httpstreamer.directstreaming.httpstreamer;

import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;

/**
 * HTTP streamer session made by HTTPStreamerAdapterDirectStreamer for a direct stream request.
 */
public class HTTPStreamerSessionDirect extends HTTPStreamerSessionBase
{
	public HTTPStreamerSessionDirect()
	{
		super();
		// The protocol is set once here, so every direct-stream session reports the same one.
		setSessionProtocol(6);
	}
}
