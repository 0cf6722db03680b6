package com.lanteza.wms.rest;

/**
 * How a REST client reaches a server: the base URL put in front of relative REST paths, the
 * user name and password, and whether they are sent with HTTP digest or basic authentication.
 */
public class WMSClientSecurity
{
	/**
	 * All fields start null or false, so a fresh object makes WMSClientResource send no
	 * credentials.
	 */
	private String serverURL = null;
	private String username = null;
	private String password = null;
	private boolean digest = false;
	private boolean basicAuth = false;

	public String getServerURL()
	{
		return serverURL;
	}

	public void setServerURL(String serverURL)
	{
		this.serverURL = serverURL;
	}

	public String getUsername()
	{
		return username;
	}

	public void setUsername(String username)
	{
		this.username = username;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	/**
	 * Digest wins over basic: when both flags are set, basic credentials are not set up front.
	 */
	public boolean isDigest()
	{
		return digest;
	}

	public void setDigest(boolean digest)
	{
		this.digest = digest;
	}

	public boolean isBasicAuth()
	{
		return basicAuth;
	}

	public void setBasicAuth(boolean basicAuth)
	{
		this.basicAuth = basicAuth;
	}
}
