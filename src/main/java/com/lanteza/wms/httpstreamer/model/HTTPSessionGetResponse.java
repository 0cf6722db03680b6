package com.lanteza.wms.httpstreamer.model;

/**
 * Result of HTTPStreamerAdapterBase.getOrCreateSession: the session found or created, and
 * whether it was newly created by this request.
 */
public class HTTPSessionGetResponse
{
	public IHTTPStreamerSession httpStreamerSession = null;
	/**
	 * Also set when the request carried a pending-request session id from an earlier pass, so the
	 * caller treats that session as new.
	 */
	public boolean didCreate = false;
}
