package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.http.IHTTPRequest;

/**
 * Lets an application replace the id that HTTP origin requests are grouped into one session by.
 */
public interface IHTTPStreamerHTTPOriginSessionIdProvider
{
	/**
	 * httpOriginId is the id worked out so far. Returning it unchanged keeps the default grouping.
	 */
	public String getHTTPOriginId(String httpOriginId, IHTTPRequest httpRequest, IHTTPStreamerApplicationContext appContext, String sessionId, String streamDomain,
			boolean clientSideOrigin, boolean isDvr, long startTime);
}
