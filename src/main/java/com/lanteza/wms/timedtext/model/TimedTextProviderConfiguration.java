/*
 * Each kind of definition sits in its own LinkedHashMap keyed by name, so iteration follows
 * insertion order, and putting a name again replaces its value but keeps its first position. There
 * are no add methods: entries go in only through the maps the getters return, which are the live
 * maps themselves, neither copied nor locked.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.wms.timedtext.live.model.LiveTimedTextProviderItem;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The timed text types, output types, live ingest types and VOD and live timed text providers a
 * virtual host knows, each by name (as loaded from its timed text providers configuration).
 */
public class TimedTextProviderConfiguration
{
	private Map<String, TimedTextTypeItem> timedTextTypeDefs = new LinkedHashMap<String, TimedTextTypeItem>();

	private Map<String, TimedTextOutputTypeItem> timedTextOutputTypeDefs = new LinkedHashMap<String, TimedTextOutputTypeItem>();

	private Map<String, TimedTextLiveIngestTypeItem> timedTextLiveIngestTypeDefs = new LinkedHashMap<String, TimedTextLiveIngestTypeItem>();

	private Map<String, VODTimedTextProviderItem> vodTimedTextProviderDefs = new LinkedHashMap<String, VODTimedTextProviderItem>();

	private Map<String, LiveTimedTextProviderItem> liveTimedTextProviderDefs = new LinkedHashMap<String, LiveTimedTextProviderItem>();

	public Map<String, TimedTextTypeItem> getTimedTextTypeDefs()
	{
		return timedTextTypeDefs;
	}

	/**
	 * Returns null when no type of that name exists; a LinkedHashMap accepts a null key, so a null
	 * name is looked up like any other.
	 */
	public TimedTextTypeItem getTimedTextTypeDef(String name)
	{
		return timedTextTypeDefs.get(name);
	}

	public Map<String, TimedTextOutputTypeItem> getTimedTextOutputTypeDefs()
	{
		return timedTextOutputTypeDefs;
	}

	public TimedTextOutputTypeItem getTimedTextOutputTypeDef(String name)
	{
		return timedTextOutputTypeDefs.get(name);
	}

	public Map<String, TimedTextLiveIngestTypeItem> getTimedTextLiveIngestTypeDefs()
	{
		return timedTextLiveIngestTypeDefs;
	}

	public Map<String, VODTimedTextProviderItem> getVODTimedTextProviderDefs()
	{
		return vodTimedTextProviderDefs;
	}

	public VODTimedTextProviderItem getVODTimedTextProviderDef(String name)
	{
		return vodTimedTextProviderDefs.get(name);
	}

	/**
	 * Tells a missing name apart from a name mapped to null, which getVODTimedTextProviderDef
	 * cannot do.
	 */
	public boolean containsVODTimedTextProviderDef(String name)
	{
		return vodTimedTextProviderDefs.containsKey(name);
	}

	/**
	 * Unlike the VOD definitions, live providers have no single-name lookup; look them up in the
	 * returned map.
	 */
	public Map<String, LiveTimedTextProviderItem> getLiveTimedTextProviderDefs()
	{
		return liveTimedTextProviderDefs;
	}
}
