package com.lanteza.wms.vhost;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.request.RequestFunction;

/**
 * Server-wide listener on virtual hosts: told when a virtual host is created, initialized and shut
 * down, and when a client sends its connect call to it.
 */
public interface IVHostNotify
{
	public void onVHostCreate(IVHost vhost);
	public void onVHostInit(IVHost vhost);
	public void onVHostShutdownStart(IVHost vhost);
	public void onVHostShutdownComplete(IVHost vhost);
	/**
	 * Called with the connect request and its AMF parameters. The return type is void, so a
	 * listener cannot refuse the connection through it.
	 */
	public void onVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params);
}
