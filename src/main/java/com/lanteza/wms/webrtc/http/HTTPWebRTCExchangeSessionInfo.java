package com.lanteza.wms.webrtc.http;

import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

/**
 * HTTP provider of a host port that WebRTC signalling sessions come in on; the WebRTC context
 * finds the host ports carrying it (for their SSL certificates) and the commands learn the port
 * they arrived on. The WebSocket signalling exchange itself is not part of this tree: plain HTTP
 * requests are answered 404.
 */
public class HTTPWebRTCExchangeSessionInfo extends HTTProvider2Base
{
	/**
	 * -1 until onBind is given a host port; a later bind with a null host port keeps the port
	 * already stored.
	 */
	private int hostPort = -1;

	@Override
	public void onBind(IVHost vhost, HostPort hostPort)
	{
		super.onBind(vhost, hostPort);
		if (hostPort != null)
			this.hostPort = hostPort.getPort();
	}

	// port of the host port this provider is bound to, -1 if unbound
	public int getHostPort()
	{
		return hostPort;
	}

	@Override
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// A request that fails authentication gets no 404 here; every request that passes gets
		// 404.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;
		resp.setResponseCode(404);
	}
}
