package com.lanteza.wms.application;

/**
 * Listener on an application: told when one of its instances is created or destroyed.
 */
public interface IApplicationInstanceNotify
{
	/**
	 * Both callbacks receive the instance, so one listener can tell instances apart.
	 */
	public void onApplicationInstanceCreate(IApplicationInstance appInstance);
	public void onApplicationInstanceDestroy(IApplicationInstance appInstance);
}
