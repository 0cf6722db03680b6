package com.lanteza.wms.server;

/**
 * Server listener with empty callbacks, to extend and override the ones needed.
 */
public class ServerNotifyBase implements IServerNotify2
{
	/**
	 * Every callback is empty, so a subclass only overrides the ones it uses.
	 */
	public void onServerConfigLoaded(IServer server)
	{
	}

	public void onServerCreate(IServer server)
	{
	}

	public void onServerInit(IServer server)
	{
	}

	public void onServerShutdownStart(IServer server)
	{
	}

	public void onServerShutdownComplete(IServer server)
	{
	}
}
