package com.lanteza.wms.mediacache.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The sources of a media cache by name. A media name goes to the first source (in the order added)
 * that handles it.
 */
public class MediaCacheSources
{
	/**
	 * Insertion order decides which source getSource tries first. Adding an existing name replaces
	 * its source but keeps its original position.
	 */
	private Map<String, IMediaCacheSource> sources = new LinkedHashMap<String, IMediaCacheSource>();

	public synchronized void addSource(String name, IMediaCacheSource source)
	{
		sources.put(name, source);
	}

	public synchronized IMediaCacheSource getSourceByName(String name)
	{
		return sources.get(name);
	}

	public synchronized IMediaCacheSource getSource(String mediaName)
	{
		for (IMediaCacheSource source : sources.values())
		{
			if (source.canHandle(mediaName))
				return source;
		}
		return null;
	}

	public synchronized List<String> getSourceNames()
	{
		// Returns a copy, so callers can iterate without holding the lock.
		return new ArrayList<String>(sources.keySet());
	}
}
