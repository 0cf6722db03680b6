package com.lanteza.wms.server;

/**
 * Server life cycle listener, named in Server.xml (ServerListeners) or added with
 * IServer.addServerListener.
 */
public interface IServerNotify
{
	/**
	 * Server calls create then init at start, shutdown start then complete at stop; a throwing
	 * listener is logged, the others still run.
	 */
	public void onServerCreate(IServer server);
	public void onServerInit(IServer server);
	public void onServerShutdownStart(IServer server);
	public void onServerShutdownComplete(IServer server);
}
