package com.lanteza.wms.httpstreamer.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The HTTP streamer definitions of a virtual host (HTTPStreamers.xml), by name, plus the order
 * they were loaded in: requests are offered to the streamers in that order.
 */
public class HTTPStreamerList
{
	/**
	 * The getters return the live collections. Whoever adds a definition must also append its name
	 * to order, or it is never offered requests.
	 */
	private Map<String, HTTPStreamerItem> httpStreamerDefs = new HashMap<String, HTTPStreamerItem>();
	private List<String> order = new ArrayList<String>();
	
	public Map<String, HTTPStreamerItem> getHTTPStreamerDefs()
	{
		return httpStreamerDefs;
	}
	
	public List<String> getOrder()
	{
		return order;
	}
	
	public HTTPStreamerItem getHTTPStreamerDef(String name)
	{
		return httpStreamerDefs.get(name);
	}
	
	public boolean containsHTTPStreamerDef(String name)
	{
		return httpStreamerDefs.containsKey(name);
	}
}
