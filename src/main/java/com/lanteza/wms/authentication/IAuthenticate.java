package com.lanteza.wms.authentication;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.vhost.IVHost;

/**
 * Authentication method (an entry of Authentication.xml, created by AuthenticationFactory): set up
 * for an application instance or for a whole virtual host from its authentication item.
 */
public interface IAuthenticate
{
	/**
	 * Set up for one application instance; the overload below serves a method applied to a whole
	 * virtual host.
	 */
	public void init(IApplicationInstance appInstance, AuthenticationItem authenticationItem);
	public void init(IVHost vhost, AuthenticationItem authenticationItem);
}
