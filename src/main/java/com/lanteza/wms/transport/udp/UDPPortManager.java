package com.lanteza.wms.transport.udp;

import com.lanteza.util.NetworkUtils;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.HashSet;
import java.util.Set;

/**
 * Hands out the server's RTP/RTCP datagram port pairs (an even RTP port and the odd RTCP port
 * after it, from the DatagramStartingPort of Server.xml up) and keeps track of the socket
 * addresses bound by the RTP transports. With datagram port sharing on, every stream uses the
 * pair at the starting port.
 */
public class UDPPortManager
{
	public static final int MAX_PORT = 65535;

	private Object lock = new Object();
	private int datagramStartingPort = 6970;
	private boolean datagramPortSharing = false;
	private boolean debugLog = false;
	private int nextPort = -1;
	private Set<Integer> portPairs = new HashSet<Integer>();
	private Set<String> socketAddresses = new HashSet<String>();

	public Object getLock()
	{
		return lock;
	}

	private static String toKey(SocketAddress addr)
	{
		if (addr instanceof InetSocketAddress)
			return NetworkUtils.socketAddressToUniqueStr((InetSocketAddress)addr);
		return String.valueOf(addr);
	}

	/**
	 * False if the address is already held. Addresses are compared by their string key.
	 */
	public boolean acquireSocketAddress(SocketAddress addr)
	{
		synchronized (lock)
		{
			return socketAddresses.add(toKey(addr));
		}
	}

	public boolean releaseSocketAddress(SocketAddress addr)
	{
		synchronized (lock)
		{
			return socketAddresses.remove(toKey(addr));
		}
	}

	public int[] expandToPortPair(int port)
	{
		// Rounds down to the even port, so both 6970 and 6971 give {6970, 6971}.
		int base = port - (port % 2);
		return new int[] {base, base + 1};
	}

	private boolean isSharedPort(int port)
	{
		// With sharing on, any port in the starting pair counts as shared and is never recorded or
		// released.
		return datagramPortSharing && expandToPortPair(port)[0] == expandToPortPair(datagramStartingPort)[0];
	}

	/**
	 * Reserves the pair holding testPortBase; returns testPortBase, or -1 if that pair is taken.
	 */
	public int acquireUDPPortPair(int testPortBase)
	{
		if (testPortBase < 0 || testPortBase > MAX_PORT)
			return -1;
		if (isSharedPort(testPortBase))
			return testPortBase;
		synchronized (lock)
		{
			// Pairs are stored by their even port, so testing 6971 also reserves, or is blocked
			// by, 6970.
			return portPairs.add(new Integer(expandToPortPair(testPortBase)[0])) ? testPortBase : -1;
		}
	}

	/**
	 * Reserves the next free pair from the starting port up (wrapping round) and returns its even
	 * RTP port, or -1 if every pair is taken.
	 */
	public int acquireUDPPortPair()
	{
		// With sharing on, every caller gets the same even starting port and nothing is recorded.
		if (datagramPortSharing)
			return expandToPortPair(datagramStartingPort)[0];

		synchronized (lock)
		{
			int firstPort = expandToPortPair(datagramStartingPort)[0];
			// Resets the cursor if the starting port has moved above it or its pair would pass
			// 65535.
			if (nextPort < firstPort || nextPort + 1 > MAX_PORT)
				nextPort = firstPort;

			int port = nextPort;
			while (true)
			{
				if (portPairs.add(new Integer(port)))
				{
					// The next search starts after this pair, spreading use across the range.
					nextPort = port + 2;
					return port;
				}
				port += 2;
				// Wraps once the odd port would pass 65535; 65534 is still allowed, but 65536 goes
				// back to firstPort.
				if (port + 1 > MAX_PORT)
					port = firstPort;
				// Back where the search began, so every pair from firstPort up is taken.
				if (port == nextPort)
					return -1;
			}
		}
	}

	public void releaseUDPPortPair(int port)
	{
		// Negative ports and the shared pair are ignored.
		if (port < 0 || isSharedPort(port))
			return;
		synchronized (lock)
		{
			portPairs.remove(new Integer(expandToPortPair(port)[0]));
		}
	}

	public boolean isDebugLog()
	{
		return debugLog;
	}

	public int getDatagramStartingPort()
	{
		return datagramStartingPort;
	}

	/**
	 * Takes effect on the next acquire; pairs already handed out stay recorded.
	 */
	public void setDatagramStaringPort(int datagramStartingPort)
	{
		this.datagramStartingPort = datagramStartingPort;
	}

	public boolean isDatagramPortSharing()
	{
		return datagramPortSharing;
	}

	public void setDatagramPortSharing(boolean datagramPortSharing)
	{
		this.datagramPortSharing = datagramPortSharing;
	}
}
