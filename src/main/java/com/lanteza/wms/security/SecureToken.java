package com.lanteza.wms.security;

import com.lanteza.wms.client.IClient;

/**
 * A one-time token handed out for a seed (SecureTokenDef): counts its uses and keeps the client that
 * used it first.
 */
public class SecureToken
{
	private String id = null;
	private SecureTokenDef secureTokenDef = null;
	private IClient client = null;
	private int usageCount = 0;

	public SecureToken(String id, SecureTokenDef secureTokenDef)
	{
		this.id = id;
		this.secureTokenDef = secureTokenDef;
	}

	public String getId()
	{
		return id;
	}

	public SecureTokenDef getSecureTokenDef()
	{
		return secureTokenDef;
	}

	public synchronized IClient getClient()
	{
		return client;
	}

	public synchronized void setClient(IClient client)
	{
		this.client = client;
	}

	/**
	 * Returns the count after incrementing, so the first caller gets 1 and concurrent callers each
	 * get a distinct value.
	 */
	public synchronized int incUsageCount()
	{
		return ++usageCount;
	}

	public synchronized int getUsageCount()
	{
		return usageCount;
	}
}
