package com.lanteza.wms.rtp.depacketizer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The RTP depacketizers of a virtual host by name, in the order they were configured (the first
 * that can handle a track is used).
 */
public class RTPDePacketizerList
{
	/**
	 * LinkedHashMap keeps configuration order; putting an existing name replaces its item but
	 * keeps its position.
	 */
	private Map<String, RTPDePacketizerItem> items = new LinkedHashMap<String, RTPDePacketizerItem>();

	public synchronized boolean exists(String name)
	{
		return items.containsKey(name);
	}

	public synchronized RTPDePacketizerItem getDePacketizerItem(String name)
	{
		return items.get(name);
	}

	public synchronized List<String> getDePacketizerItemNames()
	{
		// Returns a copy, so callers iterate without holding the lock.
		return new ArrayList<String>(items.keySet());
	}

	public synchronized void put(String name, RTPDePacketizerItem item)
	{
		items.put(name, item);
	}
}
