/*
 * Bridges MINA datagram sessions to an IUDPMessageHandler. On open, it wraps the IoSession in an
 * RTPUDPTransportMinaSession, stores the wrapper as a session attribute, records the session and
 * notifies the handler. On close, it removes both and notifies the handler again. Each received
 * datagram is counted and passed on with its remote address. After unbind, datagrams are no longer
 * delivered; their session is handed to the transport manager to be killed instead.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

/**
 * MINA handler of one bound RTP datagram address: wraps each datagram session for the
 * RTP message handler, hands it the received datagrams and counts packets.
 */
public class RTPUDPHandler extends IoHandlerAdapter
{
	/**
	 * Attribute key under which each IoSession keeps its wrapper, so sessionClosed removes the
	 * same wrapper that sessionOpened gave the handler.
	 */
	private static final String SESSION_ATTR = RTPUDPHandler.class.getName();

	private IUDPMessageHandler handler = null;
	private InetSocketAddress bindAddress = null;
	private RTPContext rtpContext = null;
	/**
	 * Guarded by its own monitor; getActiveSessions hands out a copy so callers can iterate
	 * without holding the lock.
	 */
	private Set<IoSession> activeSessions = new HashSet<IoSession>();
	private AtomicLong receivedPacketCount = new AtomicLong();
	private AtomicLong sentPacketCount = new AtomicLong();
	/**
	 * volatile so a flag cleared by unbind on one thread is seen by messageReceived on the I/O
	 * thread.
	 */
	private volatile boolean bound = true;

	public RTPUDPHandler(IUDPMessageHandler handler, InetSocketAddress bindAddress, RTPContext rtpContext)
	{
		this.handler = handler;
		this.bindAddress = bindAddress;
		this.rtpContext = rtpContext;
	}

	@Override
	public void sessionOpened(IoSession session)
	{
		RTPUDPTransportMinaSession transportSession = new RTPUDPTransportMinaSession();
		transportSession.init(session, this);
		session.setAttribute(SESSION_ATTR, transportSession);
		synchronized (activeSessions)
		{
			activeSessions.add(session);
		}
		if (handler != null)
			handler.sessionOpened(transportSession);
	}

	@Override
	public void sessionClosed(IoSession session)
	{
		synchronized (activeSessions)
		{
			activeSessions.remove(session);
		}
		// removeAttribute yields null if this session never got a wrapper, and then the handler is
		// not told of the close.
		RTPUDPTransportMinaSession transportSession = (RTPUDPTransportMinaSession)session.removeAttribute(SESSION_ATTR);
		if (handler != null && transportSession != null)
			handler.sessionClosed(transportSession);
	}

	@Override
	public void messageReceived(IoSession session, Object message)
	{
		// Counted before the bound check, so datagrams dropped after unbind still show in the
		// received count.
		receivedPacketCount.incrementAndGet();
		if (!bound)
		{
			// the address was unbound: close the session outside the I/O thread
			if (rtpContext != null)
				rtpContext.getUDPTransportManager().killSession(session);
			return;
		}
		if (handler != null)
			handler.handleMessage(session.getRemoteAddress(), message);
	}

	@Override
	public void exceptionCaught(IoSession session, Throwable cause)
	{
		WMSLoggerFactory.getLogger(RTPUDPHandler.class).debug("RTPUDPHandler.exceptionCaught[" + bindAddress + "]: " + cause.toString());
	}

	public List<IoSession> getActiveSessions()
	{
		synchronized (activeSessions)
		{
			return new ArrayList<IoSession>(activeSessions);
		}
	}

	public void unbind()
	{
		// Only clears the flag; a session stays open until its next datagram makes messageReceived
		// call killSession.
		bound = false;
	}

	public long getReceivedPacketCount()
	{
		return receivedPacketCount.get();
	}

	public long getSentPacketCount()
	{
		return sentPacketCount.get();
	}

	public void incSentPacketCount()
	{
		sentPacketCount.incrementAndGet();
	}
}
