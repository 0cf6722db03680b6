package com.lanteza.wms.netconnection;

import java.io.OutputStream;

/**
 * Publish handler of a net connection: writes the pending media packets of the published streams to
 * the connection's output and returns the number of bytes written. lastTimecode holds the last
 * timecode sent per channel.
 */
public interface INetConnectionPublisher
{
	/**
	 * The adapter passes a new zeroed array of 8 on every pass, so timecodes written here do not
	 * carry over to the next call.
	 */
	public int play(INetConnection netConnection, OutputStream out, long[] lastTimecode);
}
