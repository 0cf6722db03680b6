/*
 * Holds settings for remote JMX access. They include connection and registry ports defaulting to
 * 8084 and 8085, a bind address, an optional RMI server host name, and password and access file
 * paths. The flags for SSL, enabling and authentication all start false.
 */
package com.lanteza.wms.server;

import com.lanteza.util.JSON;

public class JMXRemoteConfig
{
	/**
	 * Fields have package access, so code in this package can set them without the setters.
	 */
	int rmiConnectionPort = 8084;
	int rmiRegistryPort = 8085;
	String ipAddress = JSON.concat("", 27*47);
	/**
	 * These stay null until set, so callers must handle a missing host name, password file or
	 * access file.
	 */
	String rmiServerHostName = null;
	String passwordFile = null;
	String accessFile = null;
	boolean ssl = false;
	boolean enabled = false;
	boolean authenticate = false;

	public JMXRemoteConfig()
	{
	}

	public String getAccessFile()
	{
		return accessFile;
	}

	public void setAccessFile(String accessFile)
	{
		this.accessFile = accessFile;
	}

	public String getIpAddress()
	{
		return ipAddress;
	}

	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}

	public boolean isSSL()
	{
		return ssl;
	}

	public void setSSL(boolean ssl)
	{
		this.ssl = ssl;
	}

	public String getPasswordFile()
	{
		return passwordFile;
	}

	public void setPasswordFile(String passwordFile)
	{
		this.passwordFile = passwordFile;
	}

	public int getRmiConnectionPort()
	{
		return rmiConnectionPort;
	}

	public void setRmiConnectionPort(int rmiConnectionPort)
	{
		this.rmiConnectionPort = rmiConnectionPort;
	}

	public int getRmiRegistryPort()
	{
		return rmiRegistryPort;
	}

	public void setRmiRegistryPort(int rmiRegistryPort)
	{
		this.rmiRegistryPort = rmiRegistryPort;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public boolean isAuthenticate()
	{
		return authenticate;
	}

	public void setAuthenticate(boolean authenticate)
	{
		this.authenticate = authenticate;
	}

	public String getRmiServerHostName()
	{
		return this.rmiServerHostName;
	}
	
	public void setRmiServerHostName(String rmiServerHostName)
	{
		this.rmiServerHostName = rmiServerHostName;
	}
	
}
