package com.lanteza.wms.application;

/**
 * Listener on a virtual host: told when one of its applications is created or destroyed.
 */
public interface IApplicationNotify
{
	/**
	 * Both callbacks receive the application, so one listener can serve several.
	 */
	public void onApplicationCreate(IApplication application);
	public void onApplicationDestroy(IApplication application);
}
