package com.lanteza.wms.mediacache.impl;

import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify;

/**
 * Server listener that starts the server's media cache (configured in the server's media cache
 * configuration file) when the server starts and stops it on shutdown.
 */
public class MediaCacheServerListener implements IServerNotify
{
	private MediaCacheImpl mediaCacheImpl = null;

	public MediaCacheServerListener()
	{
	}

	public void onServerCreate(IServer server)
	{
	}

	/**
	 * Every init builds and starts a new cache. The field holds the one that shutdown stops.
	 */
	public void onServerInit(IServer server)
	{
		mediaCacheImpl = new MediaCacheImpl();
		mediaCacheImpl.start();
	}

	/**
	 * The null check covers a shutdown without an init. Clearing the field makes a second shutdown
	 * do nothing.
	 */
	public void onServerShutdownStart(IServer server)
	{
		if (mediaCacheImpl != null)
			mediaCacheImpl.stop();
		mediaCacheImpl = null;
	}

	public void onServerShutdownComplete(IServer server)
	{
	}
}
