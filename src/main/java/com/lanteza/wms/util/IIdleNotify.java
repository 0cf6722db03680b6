package com.lanteza.wms.util;

/**
 * Client of an idle worker (IdleWorkerUtil): called on each pass of the worker's poll loop with
 * the time that pass started.
 */
public interface IIdleNotify
{
	public void onIdle(long currentTimeMillis);
}
