package com.lanteza.wms.request;

import java.util.List;

import org.apache.mina.common.ByteBuffer;

/**
 * Bytes read from a client's connection waiting for the client's worker: the buffer, the number of
 * bytes received, the bytes still pending on the session when it was read, and the RTMP messages to
 * flush after it is processed.
 */
public class RequestData
{
	private ByteBuffer data = null;
	private int bytesReceived = 0;
	private int pendingReadBytes = 0;
	private List rtmpFlush = null;

	/**
	 * Keeps the buffer and list references as passed; nothing is copied and no argument is checked
	 * for null.
	 */
	public RequestData(ByteBuffer data, int bytesReceived, int pendingReadBytes, List rtmpFlush)
	{
		this.data = data;
		this.bytesReceived = bytesReceived;
		this.pendingReadBytes = pendingReadBytes;
		this.rtmpFlush = rtmpFlush;
	}

	public ByteBuffer getData()
	{
		return data;
	}

	public int getBytesReceived()
	{
		return bytesReceived;
	}
}
