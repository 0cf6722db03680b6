/*
 * Registry of packetizer definitions keyed by name; the defs getter returns the map itself, so
 * definitions are added through it, and unknown names give null from getLiveStreamPacketizerDef.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.util.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveStreamPacketizerList
{
	private Map<String, LiveStreamPacketizerItem> liveStreamPacketizerDefs = new HashMap<String, LiveStreamPacketizerItem>();

	public Map<String, LiveStreamPacketizerItem> getLiveStreamPacketizerDefs()
	{
		return liveStreamPacketizerDefs;
	}

	/**
	 * A new list per call, in HashMap order, which is not fixed.
	 */
	public List<String> getLiveStreamPacketizerNames()
	{
		return new ArrayList<String>(liveStreamPacketizerDefs.keySet());
	}

	public LiveStreamPacketizerItem getLiveStreamPacketizerDef(String name)
	{
		return liveStreamPacketizerDefs.get(name);
	}

	public boolean containsLiveStreamPacketizerDef(String name)
	{
		return liveStreamPacketizerDefs.containsKey(name);
	}

	public String toString()
	{
		return String.format(JSON.concat("", 90 + 62), liveStreamPacketizerDefs);
	}
}
