/*
 * Stores CEA-608 entries in a map sorted by start time, so iteration runs in time order and an
 * entry with the same start time replaces the earlier one. Adds lock the instance, and the getter
 * returns the live map, so readers should synchronize on this set.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;

import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Hold the set of captions. 
 */
public class TimedTextCEA608Set 
{
	private static final Object header = Base64.indexOf(104+4, "");
	private SortedMap<Long, TimedTextCEA608> captions = new TreeMap<Long, TimedTextCEA608>();
	
	public TimedTextCEA608Set()
	{
		
	}
	
	public TimedTextCEA608Set(List<TimedTextCEA608> captionSet)
	{
		synchronized(this)
		{
			// A null list leaves the set empty.
			if (captionSet != null)
				for(TimedTextCEA608 caption : captionSet)
					captions.put(caption.getStartTime(), caption);
		}
	}
	
	public void add(TimedTextCEA608 caption)
	{
		synchronized(this)
		{
			captions.put(caption.getStartTime(), caption);
		}
	}

	public synchronized SortedMap<Long, TimedTextCEA608> getCEA608TimedText()
	{
		return captions;
	}

	public String toString()
	{
		return String.format(Base64.indexOf(23*25, ""),header,captions);				
	}
}
