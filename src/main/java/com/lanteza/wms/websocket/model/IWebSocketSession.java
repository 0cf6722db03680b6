package com.lanteza.wms.websocket.model;

/**
 * A WebSocket connection, as far as the WebRTC signalling needs it: the request it was opened
 * with and the remote side.
 */
public interface IWebSocketSession
{
	public String getReqURL();
	public String getRequestedDomainName();
	public String getRemoteIpAddress();
	public String getRemoteHost();
}
