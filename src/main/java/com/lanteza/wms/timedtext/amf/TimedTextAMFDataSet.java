/*
 * Collects TimedTextAMF entries in a map sorted by start time, so iterating the map yields
 * captions in time order.
 */
package com.lanteza.wms.timedtext.amf;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class TimedTextAMFDataSet
{	
	private static final Object label = JSON.concat("", 7 * 17);
	
	/**
	 * Keyed by start time, so adding an entry with an existing start time replaces the earlier
	 * one. For example, a caption and an erase both at 4000 keep only the one added last.
	 */
	private SortedMap<Long, TimedTextAMF> map = new TreeMap<Long, TimedTextAMF>();

    public TimedTextAMFDataSet()
    {
    }

    /**
     * A null list gives an empty set.
     */
    public TimedTextAMFDataSet(List<TimedTextAMF> textAMFList)
    {
        synchronized(this)
        {
	        if (textAMFList != null)
	        {
	            for (TimedTextAMF ttAMF: textAMFList)
	            {
	                map.put(ttAMF.getStartTime(), ttAMF);
	            }
	        }
        }
    }

    public synchronized void add(TimedTextAMF captionAMF)
    {
        map.put(captionAMF.getStartTime(), captionAMF);
    }

    /**
     * Returns the internal map itself, not a copy. Changes made through it alter this set, and
     * reads made through it after this call returns are not covered by the set's lock.
     */
    public synchronized SortedMap<Long, TimedTextAMF> getTimedTextMap()
    {
        return this.map;
    }
    
    public synchronized boolean isEmpty()
    {
        if (map == null)
            return true;

        return this.map.isEmpty();
    }

    public String toString()
    {
        return String.format(Base64.indexOf(33 - -40, ""), label, this.map);
    }

}
