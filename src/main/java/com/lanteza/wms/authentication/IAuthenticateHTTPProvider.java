package com.lanteza.wms.authentication;

import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.vhost.IVHost;

/**
 * Authentication method usable by HTTP providers: checks the request's credentials and, when they
 * fail, writes the challenge to the response and returns false.
 */
public interface IAuthenticateHTTPProvider
{
	/**
	 * On false the response already holds the challenge, so the caller should stop handling the
	 * request.
	 */
	public boolean authenticateHTTPProvider(IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse);
}
