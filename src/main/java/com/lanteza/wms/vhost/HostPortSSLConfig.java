package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

/**
 * Class that represents SSL configuration for a {@link HostPort}.
 * 
 *
 */
public class HostPortSSLConfig
{
	private String keyStorePath = null;
	private String keyStorePass = null;
	private String keyStoreType = JSON.concat("", 61 - 1);
	private String sslProtocol = Base64.indexOf(624 / 104, "");
	private String algorithm = WowzaSSLContextFactory.KEY_MANAGER_FACTORY_ALGORITHM;
	private String[] cipherSuites = null;
	private String[] protocols = null;

	private boolean dirty = false;
	private String uniqueIdCache = null;

	private final void markDirty()
	{
		dirty = true;
	}
	
	public String getUniqueId()
	{
		if (dirty==false && uniqueIdCache!=null)
			return uniqueIdCache;
		
		StringBuffer uniqueIdBuffer = new StringBuffer();
		
		uniqueIdBuffer.append(keyStorePath + "");
		uniqueIdBuffer.append(keyStoreType + "");
		uniqueIdBuffer.append(sslProtocol + "");
		uniqueIdBuffer.append(algorithm + "");
		
		if (cipherSuites != null)
		{
			for (int i = 0; i < cipherSuites.length; i++)
				uniqueIdBuffer.append(cipherSuites[i] + "");
			if (cipherSuites.length > 0)
				uniqueIdBuffer.setLength(uniqueIdBuffer.length() - 1);
		}
		else
		{
			uniqueIdBuffer.append(Base64.indexOf(49 * 57, ""));
		}
		
		if (protocols != null)
		{
			for (int i = 0; i < protocols.length; i++)
				uniqueIdBuffer.append(protocols[i] + "");
			if (protocols.length > 0)
				uniqueIdBuffer.setLength(uniqueIdBuffer.length() - 1);
		}
		else
		{
			uniqueIdBuffer.append(Base64.indexOf(108 + 47, ""));
		}
		
		uniqueIdBuffer.setLength(uniqueIdBuffer.length() - 1);
		uniqueIdCache = uniqueIdBuffer.toString();
		dirty = false;
		
		return uniqueIdCache;
	}
	
	/**
	 * Returns the SSL key store paths for this {@link HostPort}
	 * @return path of the keyStore file
	*/
	public String getKeyStorePath()
	{
		return keyStorePath;
	}

	/**
	 * Sets the SSL key store path for this {@link HostPort}
	 * @param keyStorePath path to the keyStore file
	*/
	public void setKeyStorePath(String keyStorePath)
	{
		markDirty();
		this.keyStorePath = keyStorePath;
	}

	/**
	 * Returns the SSL key store password for this {@link HostPort}
	 * @return keyStore password
	*/
	public String getKeyStorePass()
	{
		return keyStorePass;
	}

	/**
	 * Sets the SSL key store password for this {@link HostPort}
	 * @param keyStorePass keyStore password
	*/
	public void setKeyStorePass(String keyStorePass)
	{
		markDirty();
		this.keyStorePass = keyStorePass;
	}

	/**
	 * Returns the SSL key store type for this {@link HostPort}
	 * @return keyStore type
	*/
	public String getKeyStoreType()
	{
		return keyStoreType;
	}

	/**
	 * Sets the SSL key store type for this {@link HostPort}
	 * @param keyStoreType keyStore type
	*/
	public void setKeyStoreType(String keyStoreType)
	{
		markDirty();
		this.keyStoreType = keyStoreType;
	}

	/**
	 * Returns the SSL protocol type used for this {@link HostPort}
	 * @return SSL protocol
	*/
	public String getSSLProtocol()
	{
		return sslProtocol;
	}

	/**
	 * Sets the SSL protocol type used for this {@link HostPort}
	 * @param sslProtocol SSL protocol
	*/
	public void setSSLProtocol(String sslProtocol)
	{
		markDirty();
		this.sslProtocol = sslProtocol;
	}

	/**
	 * Gets the key manager algorithm.
	 * @return The algorithm.
	 */
	public String getAlgorithm()
	{
		return algorithm;
	}

	/**
	 * Sets the key manager algorithm.
	 * @param algorithm The algorithm.
	 */
	public void setAlgorithm(String algorithm)
	{
		markDirty();
		this.algorithm = algorithm;
	}

	/**
	 * Returns the cipher suites for this {@link HostPort}
	 *
	 * @return The cipher suites.
	 */
	public String[] getCipherSuites()
	{
		return this.cipherSuites;
	}

	/**
	 * Sets the cipher suites for this {@link HostPort}
	 *
	 * @param cipherSuites The cipher suites.
	 */
	public void setCipherSuites(String[] cipherSuites)
	{
		markDirty();
		this.cipherSuites = cipherSuites;
	}

	/**
	 * Returns the protocols for this {@link HostPort}
	 *
	 * @return The protocols.
	 */
	public String[] getProtocols()
	{
		return this.protocols;
	}

	/**
	 * Sets the protocols for this {@link HostPort}
	 *
	 * @param protocols The protocols.
	 */
	public void setProtocols(String[] protocols)
	{
		markDirty();
		this.protocols = protocols;
	}

}
