/*
 * Base for UDP transports that routes socket bookkeeping through an optional RTPContext. With no
 * context set, the lock is the transport itself, acquiring or releasing an address always
 * succeeds, and getExecutor returns null. With a context, those calls go to the context, and the
 * executor is the virtual host's handler thread pool.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.rtp.model.RTPContext;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executor;

/**
 * State shared by the UDP transports: the RTP context (port bookkeeping, thread pools), the
 * multicast time to live and interface, and the text that prefixes their log lines.
 */
public class UDPTransportBase
{
	protected RTPContext rtpContext = null;
	protected int timeToLive = 63;
	protected InetAddress multicastInterfaceAddress = null;
	protected String loggingContextStr = "";

	/**
	 * Copies references only, so both transports then share the same RTPContext and interface
	 * address objects.
	 */
	public void copyContext(UDPTransportBase transport)
	{
		this.rtpContext = transport.rtpContext;
		this.timeToLive = transport.timeToLive;
		this.multicastInterfaceAddress = transport.multicastInterfaceAddress;
		this.loggingContextStr = transport.loggingContextStr;
	}

	// executor that runs the message handlers of this transport's sockets
	protected Executor getExecutor()
	{
		if (rtpContext == null || rtpContext.getVHost() == null)
			return null;
		return rtpContext.getVHost().getHandlerThreadPool().getExecutor();
	}

	protected Object getSocketLock()
	{
		// Without a context, each transport synchronizes only on itself.
		return rtpContext == null ? this : rtpContext.getLock();
	}

	protected boolean acquireSocketAddress(InetSocketAddress socketAddress)
	{
		return rtpContext == null ? true : rtpContext.acquireSocketAddress(socketAddress);
	}

	protected boolean releaseSocketAddress(InetSocketAddress socketAddress)
	{
		return rtpContext == null ? true : rtpContext.releaseSocketAddress(socketAddress);
	}

	public long getReceivedPacketCount(InetSocketAddress socketAddress)
	{
		// Returns 0 here for any address.
		return 0;
	}

	public long getSentPacketCount(InetSocketAddress socketAddress)
	{
		return 0;
	}

	public void setRTPContext(RTPContext rtpContext)
	{
		this.rtpContext = rtpContext;
	}

	public void setTimeToLive(int timeToLive)
	{
		this.timeToLive = timeToLive;
	}

	public void setMulticastInterfaceAddress(InetAddress multicastInterfaceAddress)
	{
		this.multicastInterfaceAddress = multicastInterfaceAddress;
	}

	public String getLoggingContextStr()
	{
		return loggingContextStr;
	}

	public void setLoggingContextStr(String loggingContextStr)
	{
		// Null is stored as an empty string so log lines never show the word null as a prefix.
		this.loggingContextStr = loggingContextStr == null ? "" : loggingContextStr;
	}
}
