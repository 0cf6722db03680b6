/*
 * Entries are keyed by start time in a TreeMap, so reads come back sorted by start time and a
 * second entry with the same start time replaces the first. Every access to the map is
 * synchronized on the rendition, and each list returned is a new copy, so changing a returned list
 * leaves the rendition unchanged.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.TreeMapUtils;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeMap;

/**
 * The timed text entries of one language, kept in start time order.
 */
public class TimedTextLanguageRendition
{
	protected String languageID = null;

	protected WMSProperties properties = new WMSProperties();

	private TreeMap<Long, TimedTextEntry> timedText = new TreeMap<Long, TimedTextEntry>();

	public TimedTextLanguageRendition(String languageID)
	{
		this.languageID = languageID;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public synchronized int getNumberCaptions()
	{
		return timedText.size();
	}

	public synchronized void addTimedText(TimedTextEntry entry)
	{
		if (entry == null)
			return;
		// Two entries that both start at 1000 ms leave only the one added last.
		timedText.put(entry.getStartTime(), entry);
	}

	public synchronized void addTimedText(Collection<? extends TimedTextEntry> entries)
	{
		if (entries == null)
			return;
		for (TimedTextEntry entry : entries)
			addTimedText(entry);
	}

	public synchronized List<TimedTextEntry> getTimedText()
	{
		return new ArrayList<TimedTextEntry>(timedText.values());
	}

	public synchronized List<TimedTextEntry> getTimedText(long startTime, long endTime)
	{
		// The range is chosen by start time only, so an entry that starts before startTime is left
		// out even if it is still showing at startTime.
		if (endTime < startTime)
			return new ArrayList<TimedTextEntry>();
		TreeMap<Long, TimedTextEntry> subMap = TreeMapUtils.subMapCopy(timedText, startTime, true, endTime, true);
		return new ArrayList<TimedTextEntry>(subMap.values());
	}

	public synchronized TimedTextEntry getTimedText(long startTime)
	{
		return timedText.get(startTime);
	}

	public synchronized TimedTextEntry getLastTimedText()
	{
		if (timedText.isEmpty())
			return null;
		return timedText.lastEntry().getValue();
	}

	public synchronized void removeTimedText(long startTime)
	{
		timedText.remove(startTime);
	}
}
