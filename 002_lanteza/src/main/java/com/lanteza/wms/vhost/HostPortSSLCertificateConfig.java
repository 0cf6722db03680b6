package com.lanteza.wms.vhost;

/**
 * Where an SSL certificate is kept: key store path, password and type.
 */
public class HostPortSSLCertificateConfig
{
	private String keyStorePath = null;
	private String keyStorePassword = null;
	private String keyStoreType = null;

	public HostPortSSLCertificateConfig()
	{
	}

	public HostPortSSLCertificateConfig(String keyStorePath, String keyStorePassword, String keyStoreType)
	{
		this.keyStorePath = keyStorePath;
		this.keyStorePassword = keyStorePassword;
		this.keyStoreType = keyStoreType;
	}

	public String getKeyStorePath()
	{
		return keyStorePath;
	}

	public String getKeyStorePassword()
	{
		return keyStorePassword;
	}

	public String getKeyStoreType()
	{
		return keyStoreType;
	}
}
