package com.lanteza.wms.netconnection;

import org.apache.mina.common.IoSession;

/**
 * Idle handler of a net connection: told when its session opens, goes idle and closes.
 */
public interface INetConnectionIdle
{
	/**
	 * Each method gets the connection together with the MINA session it runs on.
	 */
	public void onSessionOpened(INetConnection netConnection, IoSession session);
	public void onIdle(INetConnection netConnection, IoSession session);
	public void onSessionClosed(INetConnection netConnection, IoSession session);
}
