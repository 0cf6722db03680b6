package com.lanteza.wms.client;

/**
 * Listener on an application instance: told when a client connects, is accepted or rejected, and disconnects.
 */
public interface IClientNotify
{
	/**
	 * Each call passes the client the event is about.
	 */
	public void onClientConnect(IClient client);
	public void onClientDisconnect(IClient client);
	public void onClientAccept(IClient client);
	public void onClientReject(IClient client);
}
