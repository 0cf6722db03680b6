package com.lanteza.wms.module;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Modules of an application instance by name, in the order they were loaded from Application.xml.
 */
public class ModuleList
{
	/**
	 * LinkedHashMap keeps load order. Putting an existing name replaces its item but keeps its
	 * original position.
	 */
	private Map<String, ModuleItem> moduleItems = new LinkedHashMap<String, ModuleItem>();

	public synchronized void put(String name, ModuleItem moduleItem)
	{
		moduleItems.put(name, moduleItem);
	}

	public synchronized boolean exists(String name)
	{
		return moduleItems.containsKey(name);
	}

	public synchronized ModuleItem getModuleItem(String name)
	{
		return moduleItems.get(name);
	}

	/**
	 * Returns the live map itself, outside the lock.
	 */
	public Map<String, ModuleItem> getModuleItems()
	{
		return moduleItems;
	}
}
