package com.lanteza.wms.netconnection;

/**
 * Handler of a ping sent on a net connection: gets the time the ping was sent, its id, and whether
 * the answer came (false when it timed out).
 */
public interface INetConnectionPingResult
{
	/**
	 * pingTime counts milliseconds from the connection's creation rather than wall-clock time, and
	 * pingId is derived from it.
	 */
	public void onResult(INetConnection netConnection, long pingTime, int pingId, boolean success);
}
