package com.lanteza.wms.vhost;

import com.lanteza.wms.server.RtmpRequestMessage;

/**
 * Checks an HTTP streaming request's path on a host port before it is served; false rejects it.
 */
public interface IVHostHTTPStreamerRequestValidator
{
	/**
	 * Returns true to let the request be served. VHost's own implementation passes a null path.
	 */
	public boolean validateHTTPStreamerRequest(RtmpRequestMessage request, HostPort hostPort, String path);
}
