package com.lanteza.wms.module;

/**
 * Listener on an application instance: told when one of its modules is loaded or unloaded.
 */
public interface IModuleNotify
{
	/**
	 * Both callbacks get the ModuleItem, not the module object itself.
	 */
	public void onModuleLoad(ModuleItem moduleItem);
	public void onModuleUnload(ModuleItem moduleItem);
}
