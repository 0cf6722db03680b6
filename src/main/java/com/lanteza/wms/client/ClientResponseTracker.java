package com.lanteza.wms.client;

import java.util.HashMap;
import java.util.Map;

/**
 * Tracks one response written to a client: its size, the bytes still unsent, the packets still
 * queued, when sending started and completed, and information the players attach to it (keyed by
 * name) to tell later how far the client has received.
 */
public class ClientResponseTracker
{
	private long size = 0;
	private long remaining = 0;
	private int packetCount = 0;
	/**
	 * -1 means not set yet; the same holds for completeTime.
	 */
	private long sendTime = -1;
	private long completeTime = -1;
	private Map<String, Object> info = new HashMap<String, Object>();

	/**
	 * Adds a queued message's size; returns the bytes now unsent.
	 */
	public synchronized long incTotalSize(int messageSize)
	{
		size += messageSize;
		remaining += messageSize;
		return remaining;
	}

	public synchronized void decRemaingSize(long messageSize)
	{
		// There is no lower bound. Subtracting more than was added leaves remaining negative,
		// which makes getSent exceed size.
		remaining -= messageSize;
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

	public synchronized long getRemaining()
	{
		return remaining;
	}

	public synchronized long getSize()
	{
		return size;
	}

	public synchronized long getSent()
	{
		// With size 1000 and remaining 400, this gives 600 bytes sent.
		return size - remaining;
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
		// A repeated key replaces the earlier value.
		info.put(key, value);
	}

	public synchronized Object getInfo(String key)
	{
		return info.get(key);
	}
}
