package com.lanteza.wms.module;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.request.RequestFunction;

/**
 * Module told when a client connects, when its connection is accepted or rejected, and when it
 * disconnects.
 */
public interface IModuleOnConnect
{
	/**
	 * Runs while the connect request is still open. In ModuleConnect.connect, onConnectAccept or
	 * onConnectReject follows once the decision is made.
	 */
	public void onConnect(IClient client, RequestFunction function, AMFDataList params);
	public void onConnectAccept(IClient client);
	public void onConnectReject(IClient client);
	public void onDisconnect(IClient client);
}
