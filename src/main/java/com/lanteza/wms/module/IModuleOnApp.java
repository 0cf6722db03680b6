package com.lanteza.wms.module;

import com.lanteza.wms.application.IApplicationInstance;

/**
 * Module told when its application instance starts and stops.
 */
public interface IModuleOnApp
{
	/**
	 * Receives the instance as an argument, so the hook knows which instance started or stopped.
	 */
	public void onAppStart(IApplicationInstance appInstance);
	public void onAppStop(IApplicationInstance appInstance);
}
