/*
 * Holds authentication items by name; each of the three methods locks the list, so puts and
 * lookups from different threads run one at a time.
 */
package com.lanteza.wms.authentication;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Authentication methods of a virtual host by name, as loaded from Authentication.xml.
 */
public class AuthenticationList
{
	/**
	 * Keeps names in insertion order; putting an existing name replaces its item but keeps its
	 * position.
	 */
	private Map<String, AuthenticationItem> authenticationItems = new LinkedHashMap<String, AuthenticationItem>();

	public synchronized void put(String name, AuthenticationItem authenticationItem)
	{
		authenticationItems.put(name, authenticationItem);
	}

	public synchronized boolean exists(String name)
	{
		return authenticationItems.containsKey(name);
	}

	public synchronized AuthenticationItem getAuthenticationItem(String name)
	{
		return authenticationItems.get(name);
	}
}
