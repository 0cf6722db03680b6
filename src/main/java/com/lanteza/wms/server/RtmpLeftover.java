package com.lanteza.wms.server;

/**
 * Bytes of a session that could not be used yet (a message cut at the end of a read), kept in
 * RtmpSessionInfo until more data comes: buffer[offset .. offset+len).
 */
public class RtmpLeftover
{
	/**
	 * Null until a session leaves bytes over; len 0 means nothing is kept.
	 */
	public byte[] buffer = null;
	public int offset = 0;
	public int len = 0;
}
