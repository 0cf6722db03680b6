package com.lanteza.wms.webapp;

import com.lanteza.wms.rest.WMSClientSecurity;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * How the web manager reaches the server's REST interface: the server URL (system property
 * com.lanteza.wms.manager.RESTServerURL, by default the local REST port 8087) and the credentials
 * of the signed-in user, sent with HTTP digest authentication.
 */
public class AdminUIHelper
{
	public static final String PROP_REST_SERVER_URL = "com.lanteza.wms.manager.RESTServerURL";
	public static final String DEFAULT_REST_SERVER_URL = "http://localhost:8087";

	public static String getRESTServerURL()
	{
		// When the system property is set, it overrides the local default on every call.
		return System.getProperty(PROP_REST_SERVER_URL, DEFAULT_REST_SERVER_URL);
	}

	public static WMSClientSecurity getClientSecurity()
	{
		WMSClientSecurity security = new WMSClientSecurity();
		security.setServerURL(getRESTServerURL());

		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		// Without an authenticated user, the client carries only the server URL and no
		// credentials.
		if (auth != null && auth.isAuthenticated())
		{
			security.setUsername(auth.getName());
			// Credentials can be null; then only the user name is sent.
			if (auth.getCredentials() != null)
				security.setPassword(auth.getCredentials().toString());
			security.setDigest(true);
		}
		return security;
	}
}
