package com.lanteza.wms.server;

/**
 * Server listener that is also told when Server.xml has been read, before the vhosts start.
 */
public interface IServerNotify2 extends IServerNotify
{
	/**
	 * Called right after onServerCreate, before the thread pools and vhosts start.
	 */
	public void onServerConfigLoaded(IServer server);
}
