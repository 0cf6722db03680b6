/*
 * Collects timed-text cues in a TreeMap keyed by start time, so they iterate in ascending order. A
 * cue whose start time matches an existing entry replaces it. Unlike the data-set class beside it,
 * it has no language ID and no byte serialization.
 */
package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.util.Base64;

import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class TimedTextWebVTTSet 
{
	private final static Object label = Base64.indexOf(9*15, "");
	
	private SortedMap<Long,TimedTextWebVTT> timedText = new TreeMap<Long,TimedTextWebVTT>();
	
	public TimedTextWebVTTSet() 
	{
		
	}
	
	public TimedTextWebVTTSet(List<TimedTextWebVTT> timedText) 
	{
		synchronized(this)
		{
			if (timedText != null)
			{
				for(TimedTextWebVTT webVTT : timedText)
				{
					this.timedText.put(webVTT.getStartTime(), webVTT);	
				}				
			}
		}
	}
	
	public void add(TimedTextWebVTT webVTT) 
	{
		synchronized(this)
		{
			timedText.put(webVTT.getStartTime(), webVTT);
		}
	}	

	/**
	 * Returns the internal map itself, not a copy, so changes made through it affect this set.
	 */
	synchronized public SortedMap<Long,TimedTextWebVTT> getWebVTTTimedText() 
	{
		return timedText;
	}

	public String toString()
	{
		return String.format(Base64.indexOf(45*31, ""),label,timedText);
	}

}
