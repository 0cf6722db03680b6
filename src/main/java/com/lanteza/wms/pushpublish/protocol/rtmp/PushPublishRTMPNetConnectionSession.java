package com.lanteza.wms.pushpublish.protocol.rtmp;

import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.stream.IMediaStream;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.IoSession;

/**
 * One outgoing RTMP connection of a push publisher: the net connection, its socket session, the stream created on
 * the destination and the streams published over it.
 */
public class PushPublishRTMPNetConnectionSession
{
	public INetConnection netConnection = null;
	public IoSession session = null;
	/**
	 * Null until assigned from outside, since the constructor does not set it.
	 */
	public IMediaStream publishStream = null;
	/**
	 * Starts as an empty list, never null, so callers can add streams straight away.
	 */
	public List<IMediaStream> streamsToPublish = new ArrayList<IMediaStream>();

	public PushPublishRTMPNetConnectionSession(INetConnection netConnection, IoSession session)
	{
		this.netConnection = netConnection;
		this.session = session;
	}

	public INetConnection getNetConnection()
	{
		return netConnection;
	}

	public IoSession getSession()
	{
		return session;
	}

	/**
	 * Lets the socket session be replaced after construction.
	 */
	public void setSession(IoSession session)
	{
		this.session = session;
	}
}
