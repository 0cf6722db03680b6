package com.lanteza.wms.client;

/**
 * Source of client ids of a virtual host, counting up from a first id.
 */
public class ClientID
{
	/**
	 * Only the constructor sets this value; nothing here reads or changes it.
	 */
	private int clientId = 0;

	public ClientID(int firstId)
	{
		this.clientId = firstId;
	}
}
