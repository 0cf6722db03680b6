package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.IoSession;

/**
 * HTTP streamer named in the HostPort's HTTPStreamerAdapterIDs: it claims the requests whose
 * path matches its request filter and serves them on the socket's session.
 */
public interface IHTTPStreamerAdapter
{
	/**
	 * Returns true when this adapter claims the request; only requests claimed this way are then
	 * passed to service.
	 */
	public boolean canHandle(String peekHeader);

	public void service(IoSession session, RtmpRequestMessage req, RtmpResponseMessage resp);

	public void setVHost(IVHost vhost);

	public IVHost getVHost();

	public void setID(String id);

	public String getID();

	public String getAdapterName();

	public void setHTTPStreamerItem(HTTPStreamerItem item);

	public HTTPStreamerItem getHTTPStreamerItem();

	public int getSessionProtocol();

	public void setSessionProtocol(int protocol);

	public void setProperties(WMSProperties properties);

	public WMSProperties getProperties();

	public void init();

	public void shutdownSession(IApplicationInstance appInstance, IHTTPStreamerSession httpSession);

	public int getIdleFrequency();

}
