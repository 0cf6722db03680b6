package com.lanteza.wms.client;

/**
 * One connection as a ConnectionCounter sees it: its type (index of the per-type counters) and whether
 * it has been counted yet. A connection is counted once, as accepted or as rejected, and released
 * once.
 */
public class ConnectionHolder
{
	private IClient client = null;
	/**
	 * Index into the counter's per-type counts; 0 until setConnectionType is called.
	 */
	private int connectionType = 0;
	private boolean counted = false;
	private boolean accepted = false;

	public ConnectionHolder(IClient client)
	{
		this.client = client;
	}

	public IClient getClient()
	{
		return client;
	}

	public synchronized int getConnectionType()
	{
		return connectionType;
	}

	public synchronized void setConnectionType(int connectionType)
	{
		this.connectionType = connectionType;
	}

	/**
	 * Marks the connection as counted, accepted or rejected. False when it was counted before, so the
	 * caller does not count it twice.
	 */
	public synchronized boolean grabConnection(boolean accepted)
	{
		// The first grab decides accepted or rejected; later grabs change nothing.
		if (counted)
			return false;
		counted = true;
		this.accepted = accepted;
		return true;
	}

	/**
	 * Releases the connection: returns {was counted, was counted as accepted (current)} and clears both,
	 * so a second release counts nothing.
	 */
	public synchronized boolean[] releaseConnection()
	{
		// Read before clearing, so the caller learns what to uncount. A second release returns
		// {false, false}.
		boolean[] ret = {counted, accepted};
		counted = false;
		accepted = false;
		return ret;
	}
}
