package com.lanteza.wms.sharedobject;

import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;

/**
 * A client connected to a shared object and the version of the shared object it has received; -1
 * until it has received the first one.
 */
public class SharedObjectClient
{
	private Client client = null;
	private int version = -1;

	public SharedObjectClient(IClient client)
	{
		// The cast means only Client instances can be passed; any other IClient throws
		// ClassCastException here.
		this.client = (Client)client;
	}

	public Client getClient()
	{
		return client;
	}

	public int getVersion()
	{
		return version;
	}

	public void setVersion(int version)
	{
		this.version = version;
	}
}
