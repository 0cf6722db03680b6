package com.lanteza.wms.rtp.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Tracks the delivery of one RTSP response (interleaved RTP data) over the connection: bytes
 * and packets queued, bytes still unwritten, when sending started and completed, and any
 * information the player attached to it.
 */
public class RTPResponseTracker
{
	private long size = 0;
	private long remaining = 0;
	private int packetCount = 0;
	/**
	 * -1 means not yet set; the same holds for completeTime.
	 */
	private long sendTime = -1;
	private long completeTime = -1;
	private Map<String, Object> info = new HashMap<String, Object>();

	/**
	 * Counts the bytes as both queued and still unwritten, and returns the new total.
	 */
	public synchronized long incTotalSize(int count)
	{
		size += count;
		remaining += count;
		return size;
	}

	/**
	 * Clamped at zero, so sent never exceeds size. For example, size 100, remaining 30 and a
	 * decrease of 50 give remaining 0 and sent 100.
	 */
	public synchronized void decRemaingSize(long count)
	{
		remaining -= count;
		if (remaining < 0)
			remaining = 0;
	}

	public synchronized long getSize()
	{
		return size;
	}

	public synchronized long getRemaining()
	{
		return remaining;
	}

	public synchronized long getSent()
	{
		return size - remaining;
	}

	public synchronized void incPacketCount()
	{
		packetCount++;
	}

	public synchronized void decPacketCount()
	{
		packetCount--;
	}

	public synchronized int getPacketCount()
	{
		return packetCount;
	}

	public synchronized void setSendTime(long sendTime)
	{
		this.sendTime = sendTime;
	}

	public synchronized void setCompleteTime(long completeTime)
	{
		this.completeTime = completeTime;
	}

	public synchronized void putInfo(String key, Object value)
	{
		info.put(key, value);
	}

	public synchronized Object getInfo(String key)
	{
		return info.get(key);
	}
}
