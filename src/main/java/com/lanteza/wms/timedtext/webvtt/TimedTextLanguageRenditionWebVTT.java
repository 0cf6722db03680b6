/*
 * Holds all WebVTT captions for one language, keyed by start time in milliseconds in a sorted map.
 * Each public method that reads or changes the map is synchronized on the instance, so adds,
 * removals and range queries do not interleave. Queries return new lists, so callers can change
 * them without touching the stored captions.
 */
package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.TreeMapUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeMap;

public class TimedTextLanguageRenditionWebVTT 
{
	private static final Class<TimedTextLanguageRenditionWebVTT> logClass = TimedTextLanguageRenditionWebVTT.class;

	protected String languageID = null;
	/**
	 * Keeping the map sorted lets range lookups and getDuration use the order of the keys.
	 */
	private TreeMap<Long,TimedTextWebVTT> captionsByStartTime = new TreeMap<Long,TimedTextWebVTT>();

	public TimedTextLanguageRenditionWebVTT(String languageID)
	{
		this.languageID = languageID;
	}
	
	public String getLanguageID()
	{
		return languageID;
	}

	public synchronized int getNumberCaptions()
	{
		if(captionsByStartTime == null)
			return 0;
		return captionsByStartTime.size();
	}
	
	public synchronized List<Long> getTimedTextKeys()
	{
		// The keys are copied into a new list so that later adds or removals do not show up in the
		// caller's list.
		List<Long> startTimesList = new ArrayList<Long>();
		startTimesList.addAll(captionsByStartTime.keySet());
		return startTimesList;
	}
		
	public synchronized void clearTimedText()
	{
		captionsByStartTime.clear();
	}
	
	public synchronized void addTimedText(TimedTextWebVTT webVttToAdd)
	{
		if(webVttToAdd == null)
			return;
		// A caption whose start time is already present replaces the old one, so at most one
		// caption is kept per start time.
		captionsByStartTime.put(webVttToAdd.getStartTime(), webVttToAdd);
	}

	public synchronized List<TimedTextWebVTT> getTimedText(long startTimeMS, long endTimeMS)
	{
		// The true flags ask for both bounds to be included, so a caption that starts exactly at
		// startTimeMS or endTimeMS is returned. Only start times are compared, so a caption that
		// begins before the range is left out even if it is still showing.
		TreeMap<Long,TimedTextWebVTT> timedTextWebVTTMap = TreeMapUtils.subMapCopy(captionsByStartTime, startTimeMS, true, endTimeMS, true);
		List<TimedTextWebVTT> timedTextWebVTTList = new ArrayList<TimedTextWebVTT>(timedTextWebVTTMap.values());
		return timedTextWebVTTList;
	}
	
	public synchronized List<TimedTextWebVTT> getTimedText()
	{
		List<TimedTextWebVTT> timedTextWebVTTList = new ArrayList<TimedTextWebVTT>(captionsByStartTime.values());
		return timedTextWebVTTList;
	}

	public synchronized TimedTextWebVTT getTimedText(long startTimeMS)
	{
		if(captionsByStartTime != null && !captionsByStartTime.isEmpty())
			return captionsByStartTime.get(startTimeMS);
		return null;
	}
	
	public synchronized void removeTimedText(long startTimeMS)
	{
		captionsByStartTime.remove(startTimeMS);
	}

	public synchronized void addTimedText(Collection<TimedTextWebVTT>captionsByStartTimeToAdd)
	{
		if(captionsByStartTimeToAdd == null)
			return;
        for(TimedTextWebVTT timedTextToAdd : captionsByStartTimeToAdd)
        {
        	// Re-entering another synchronized method on the same instance is allowed, and null
        	// elements are skipped by the single add.
        	addTimedText(timedTextToAdd);
        }
	}

	public synchronized long getDuration()
	{
		if(captionsByStartTime != null && !captionsByStartTime.isEmpty())
		{
			// The duration is the end time of the caption with the latest start, not the largest
			// end time. For example, with captions at 0–5000 and 1000–3000 it returns 3000.
			long lastKey = captionsByStartTime.lastKey();
			TimedTextWebVTT lastCaption = captionsByStartTime.get(lastKey);
			if(lastCaption == null)
				return 0;
			return lastCaption.getEndTime();
		}
		return 0;
	}
	
	@Override
	public String toString()
	{
		return String.format(JSON.concat("", 2 + 46), Base64.indexOf(90 - 49, ""), languageID);
	}
}
