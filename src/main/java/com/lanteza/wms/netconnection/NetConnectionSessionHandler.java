/*
 * Connects MINA network sessions to one INetConnection. On creation each session gets its own
 * RtmpSessionInfo and is registered with the connection's VHost, and on close it is unregistered.
 * The open event, each received message and each idle event all pass through serviceAndRespond.
 * That method runs NetConnectionAdapter.service, writes any response, notifies the VHost once that
 * the session opened, and closes the session when the response asks. messageReceived and
 * sessionIdle use the session info's in-handler counter and message queue, under a lock on this
 * handler, so that one thread drains a session's work while other threads only enqueue it.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class NetConnectionSessionHandler extends IoHandlerAdapter
{
	/**
	 * Every session this handler sees is serviced against this one connection.
	 */
	private INetConnection netConnection = null;
	/**
	 * Read once in the constructor and passed to every RtmpResponseMessage this handler builds.
	 */
	private String vhostName = "";
	public NetConnectionSessionHandler(INetConnection netConnection)
	{
		super();
		this.netConnection = netConnection;
		WMSLoggerFactory.getLogger(NetConnectionSessionHandler.class).debug(JSON.concat("", 25 * 7));
		// The connection must already have an app instance with a VHost, or construction fails
		// with a NullPointerException.
		vhostName = netConnection.getAppInstance().getVHost().getName();
	}
	
	/**
	 * Returns null when the attribute is absent, and callers then fail as soon as they use the
	 * result.
	 */
	private final RtmpSessionInfo getSessionInfo(IoSession session)
	{
		return (RtmpSessionInfo)session.getAttribute(JSON.concat("", 75 + 47));
	}
	
	public void sessionCreated(IoSession session)
	{
		WMSLoggerFactory.getLogger(NetConnectionSessionHandler.class).debug(JSON.concat("", 51 * 25));
		// Each session gets a new RtmpSessionInfo, so queues and in-handler counts are never
		// shared between sessions.
		session.setAttribute(Base64.indexOf(987 / 155, ""), new RtmpSessionInfo(false,Base64.indexOf(126 + 83, "")));
		session.setAttribute(JSON.concat("", -10 - -32),netConnection);
		((VHost)netConnection.getAppInstance().getVHost()).addSession(session);
	}
	
	/**
	 * Unregisters the session first, then tells the idle handler only if one is set.
	 */
	public void sessionClosed(IoSession session)
	{
		((VHost)netConnection.getAppInstance().getVHost()).removeSession(session);
		INetConnectionIdle idleHandler = netConnection.getIdleHandler();
		if(idleHandler != null)
			idleHandler.onSessionClosed(netConnection,session);
	}
	
	public void sessionOpened(IoSession session)
	{
		WMSLoggerFactory.getLogger(NetConnectionSessionHandler.class).debug(JSON.concat("", 117 + 59));
		// The default is kept only when the remote address is not an InetSocketAddress.
		String clientIpAddress = JSON.concat("", 297 / 91);
		SocketAddress socketAddress = session.getRemoteAddress();
		if(socketAddress instanceof InetSocketAddress)
			clientIpAddress = ((InetSocketAddress)socketAddress).getAddress().toString().replace("","");
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.concat("", 7 * 15));
		// Protocol 1 makes serviceAndRespond write the raw response body without waiting for the
		// write to finish.
		rtmpSessionInfo.setProtocol(1);
		rtmpSessionInfo.setIpAddress(clientIpAddress);
		// Services a null request, so the adapter is invoked for the open event with no client
		// message.
		this.serviceAndRespond(session,rtmpSessionInfo,null,new RtmpResponseMessage(vhostName));
		INetConnectionIdle idleHandler = netConnection.getIdleHandler();
		if(idleHandler != null)
			idleHandler.onSessionOpened(netConnection,session);
	}
	
	/**
	 * The message must be an RtmpRequestMessage, or the cast throws a ClassCastException.
	 */
	private final void dispatchMessage(IoSession session, Object message)
	{
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.concat("", 53 * 17));
		this.serviceAndRespond(session,rtmpSessionInfo,(RtmpRequestMessage) message,new RtmpResponseMessage(vhostName));
	}
	
	/**
	 * The idle handler is called first, then a type 3 request is built and serviced like a client
	 * message.
	 */
	private final void handleIdle(IoSession session)
	{
		INetConnectionIdle idleHandler = netConnection.getIdleHandler();
		if(idleHandler != null)
			idleHandler.onIdle(netConnection,session);
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.concat("", 39 * 45));
		RtmpResponseMessage rtmpResponseMessage = new RtmpResponseMessage(vhostName);
		RtmpRequestMessage rtmpRequestMessage = new RtmpRequestMessage(rtmpSessionInfo,netConnection.getAppInstance().getVHost().getName(),netConnection.getProtocol(),false);
		rtmpRequestMessage.setType(3);
		// Holds the elapsed time since the last read, not a timestamp: with now at 10000 and the
		// last read at 4000, it passes 6000.
		rtmpRequestMessage.setLastReadTime(System.currentTimeMillis() - session.getLastReadTime());
		this.serviceAndRespond(session,rtmpSessionInfo,rtmpRequestMessage,rtmpResponseMessage);
	}
	
	/**
	 * msg starts as null, so the first pass handles the idle event itself.
	 */
	public void sessionIdle(IoSession session, IdleStatus status)
	{
		RtmpSessionInfo rtmpSessionInfo = this.getSessionInfo(session);
		Object msg = null;
		// only one thread handles a session at a time; others queue their work
		synchronized(this)
		{
			// Another thread is already draining this session, so a null entry is queued to stand
			// for the idle event.
			if(rtmpSessionInfo.getInHandler() > 0)
			{
				rtmpSessionInfo.addMessageQueue(null);
				return;
			}
			rtmpSessionInfo.incInHandler();
		}
		do
		{
			boolean isIdle = true;
			if(msg == null)
				this.handleIdle(session);
			else
			{
				isIdle = false;
				this.dispatchMessage(session,msg);
			}
			synchronized(this)
			{
				// After each pass the next queued item is taken; a non-null item is dispatched and
				// a null one triggers another idle pass.
				if(!rtmpSessionInfo.isMessageQueueEmpty())
				{
					msg = rtmpSessionInfo.getFirstMessageQueue();
					// an idle entry right after an idle pass ends the loop
					if(msg == null && isIdle)
					{
						rtmpSessionInfo.decInHandler();
						return;
					}
					continue;
				}
				// The counter drops back only once the queue is empty, so the next caller
				// processes its work directly instead of queueing it.
				rtmpSessionInfo.decInHandler();
				return;
			}
		} while(true);
	}
	
	/**
	 * Works like sessionIdle, except the first pass dispatches msg; a null msg here would be
	 * handled as an idle pass.
	 */
	public void messageReceived(IoSession session, Object msg)
	{
		RtmpSessionInfo rtmpSessionInfo = this.getSessionInfo(session);
		// only one thread handles a session at a time; others queue their work
		synchronized(this)
		{
			// A thread is already draining this session, so msg is queued and will run on that
			// thread.
			if(rtmpSessionInfo.getInHandler() > 0)
			{
				rtmpSessionInfo.addMessageQueue(msg);
				return;
			}
			rtmpSessionInfo.incInHandler();
		}
		do
		{
			boolean isIdle = true;
			if(msg == null)
				this.handleIdle(session);
			else
			{
				isIdle = false;
				this.dispatchMessage(session,msg);
			}
			synchronized(this)
			{
				if(!rtmpSessionInfo.isMessageQueueEmpty())
				{
					msg = rtmpSessionInfo.getFirstMessageQueue();
					// an idle entry right after an idle pass ends the loop
					if(msg == null && isIdle)
					{
						rtmpSessionInfo.decInHandler();
						return;
					}
					continue;
				}
				rtmpSessionInfo.decInHandler();
				return;
			}
		} while(true);
	}
	
	/**
	 * Marks the session info as not open, closed and with client id -1, the same state
	 * serviceAndRespond sets on a requested close, then closes the session.
	 */
	public void exceptionCaught(IoSession session, Throwable cause)
	{
		WMSLoggerFactory.getLogger(NetConnectionSessionHandler.class).debug(JSON.concat("", 15 * 59) + cause.toString());
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.concat("", 5 * 5));
		rtmpSessionInfo.setOpen(false);
		rtmpSessionInfo.setClosed(true);
		rtmpSessionInfo.setClientId(-1);
		session.close();
	}
	
	/**
	 * Uses the passed info for protocol and close state, and the attribute lookup for the
	 * once-only open notification.
	 */
	private final void serviceAndRespond(IoSession session, RtmpSessionInfo rtmpSessionInfo, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		RtmpSessionInfo sessionInfo = getSessionInfo(session);
		NetConnectionAdapter.service(netConnection,request,response);
		int protocol = rtmpSessionInfo.getProtocol();
		if(response.getContentLength() > 0)
		{
			// Protocols 1 and 4 send just the body without waiting, while other protocols send the
			// whole message and block on join() until the write completes.
			if(protocol == 1 || protocol == 4)
				session.write(response.getBody());
			else
				session.write(response).join();
		}
		// The first response for a session triggers notifySessionOpen, and the flag stops later
		// calls.
		if(sessionInfo.isDidNotifySessionOpen() == false)
		{
			((VHost)netConnection.getAppInstance().getVHost()).notifySessionOpen(session,17,null);
			sessionInfo.setDidNotifySessionOpen(true);
		}
		// The write happens before this check, so the final response is queued before the session
		// is closed.
		if(response.isDidClose())
		{
			rtmpSessionInfo.setOpen(false);
			rtmpSessionInfo.setClosed(true);
			rtmpSessionInfo.setClientId(-1);
			session.close();
		}
	}
}
