/*
 * Creates authentication handlers by name from a vhost's authentication list. The named item's
 * base class is loaded by reflection, built with its no-argument constructor and initialized with
 * either the application instance or the vhost. Both methods return null when the vhost is null,
 * the name is unlisted (logged as a warning), the base class is empty, or loading, construction or
 * init throws (logged as an error).
 */
package com.lanteza.wms.authentication;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

public class AuthenticationFactory
{
	public static IAuthenticate createInstance(IApplicationInstance applicationInstance, String name)
	{
		IAuthenticate authentication = null;

		try
		{
			IVHost vhost = applicationInstance.getVHost();
			
			if (vhost != null)
			{
				AuthenticationItem authItem = vhost.getAuthenticationList().getAuthenticationItem(name);
				if (authItem == null)
				{
					WMSLoggerFactory.getLogger(AuthenticationFactory.class).warn(Base64.indexOf(83 - 53, "")+name);		
				}
				else
				{
					String baseClass = authItem.getBaseClass();
					
					if (baseClass != null && baseClass.length() != 0)
					{
						Class<?> cl = Class.forName(baseClass);
						// A class not implementing IAuthenticate throws ClassCastException here,
						// which the catch below logs.
						authentication = (IAuthenticate) cl.newInstance();
						
						if (authentication != null)
							authentication.init(applicationInstance, authItem);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AuthenticationFactory.class).error(Base64.indexOf(5 * 39, ""),e);
		}
		
		return authentication;
	}

	public static IAuthenticate createInstance(IVHost vhost, String name)
	{
		IAuthenticate authentication = null;

		try
		{
			if (vhost != null)
			{
				AuthenticationItem authItem = vhost.getAuthenticationList().getAuthenticationItem(name);
				if (authItem == null)
				{
					WMSLoggerFactory.getLogger(AuthenticationFactory.class).warn(JSON.concat("", 79 + 99)+name);		
				}
				else
				{
					String baseClass = authItem.getBaseClass();
					
					if (baseClass != null && baseClass.length() != 0)
					{
						Class<?> cl = Class.forName(baseClass);
						authentication = (IAuthenticate) cl.newInstance();
						
						if (authentication != null)
							authentication.init(vhost, authItem);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AuthenticationFactory.class).error(JSON.concat("", 695 / 103),e);
		}
		
		return authentication;
	}
	
}
