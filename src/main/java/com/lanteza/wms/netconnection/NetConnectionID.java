package com.lanteza.wms.netconnection;

/**
 * Source of the ids of a virtual host's outgoing net connections, counting up from a first id. The
 * caller synchronizes on it.
 */
public class NetConnectionID
{
	private int netConnectionId = 0;

	public NetConnectionID(int firstId)
	{
		this.netConnectionId = firstId;
	}

	/**
	 * Returns the current id and then advances, so the first call yields firstId.
	 */
	public int incNetConnectionID()
	{
		return netConnectionId++;
	}
}
