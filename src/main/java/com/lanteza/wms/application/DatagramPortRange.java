package com.lanteza.wms.application;

/**
 * Range of UDP ports (inclusive) on which an application instance takes incoming RTP datagrams; the
 * "all ports" range takes any port.
 */
public class DatagramPortRange
{
	private boolean allPorts = false;
	private int startPort = -1;
	private int endPort = -1;

	public DatagramPortRange(int startPort, int endPort)
	{
		this.startPort = startPort;
		this.endPort = endPort;
	}

	public static DatagramPortRange createAllPorts()
	{
		DatagramPortRange range = new DatagramPortRange(-1, -1);
		range.allPorts = true;
		return range;
	}

	public boolean isValid(int port)
	{
		if (allPorts)
			return true;
		// Both ends are inclusive, so 6970 to 6973 takes four ports; a start above the end takes
		// none.
		return port >= startPort && port <= endPort;
	}
}
