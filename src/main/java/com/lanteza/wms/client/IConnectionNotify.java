package com.lanteza.wms.client;

import java.util.Date;

/**
 * Listener on a ConnectionCounter: told when a connection is accepted, rejected (with the reason code)
 * or closed, with the date and time of the event.
 */
public interface IConnectionNotify
{
	/**
	 * Each event carries the counter and the holder involved.
	 */
	public void onAcceptConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, Date date, long time);
	public void onRejectConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, int reason, Date date, long time);
	/**
	 * rejected tells whether the closed connection had been counted as rejected rather than
	 * accepted.
	 */
	public void onDisconnect(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, boolean rejected, Date date, long time);
}
