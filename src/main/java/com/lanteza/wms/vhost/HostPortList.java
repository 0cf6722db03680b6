package com.lanteza.wms.vhost;

import java.util.ArrayList;
import java.util.List;

/**
 * Host ports of a virtual host, in the order of VHost.xml.
 */
public class HostPortList
{
	private List<HostPort> hostPorts = new ArrayList<HostPort>();

	/**
	 * Each call holds the lock on this list. A size() followed by get() is still two separate
	 * calls, and an add can come between them.
	 */
	public synchronized void add(HostPort hostPort)
	{
		hostPorts.add(hostPort);
	}

	public synchronized HostPort get(int index)
	{
		return hostPorts.get(index);
	}

	public synchronized int size()
	{
		return hostPorts.size();
	}
}
