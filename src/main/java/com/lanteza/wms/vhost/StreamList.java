/*
 * Holds stream type definitions keyed by name in a plain HashMap. getStreamDefs returns the live
 * map, while getStreamTypeNames returns a copied list of the keys in no set order.
 */
package com.lanteza.wms.vhost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stream types of a virtual host (Streams.xml) by name.
 */
public class StreamList
{
	private Map<String, StreamItem> streamDefs = new HashMap<String, StreamItem>();

	public Map<String, StreamItem> getStreamDefs()
	{
		return streamDefs;
	}

	public StreamItem getStreamDef(String name)
	{
		return streamDefs.get(name);
	}

	public List<String> getStreamTypeNames()
	{
		return new ArrayList<String>(streamDefs.keySet());
	}
}
