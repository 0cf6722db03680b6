package com.lanteza.wms.timedtext.model;

import java.util.HashMap;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Two-way map between sample numbers and sample times: look a time up by sample, or the
 * samples by time (ordered by time).
 */
public class SampleTimeBiMap<S, T extends Comparable<T>>
{
	private HashMap<S, T> sampleToTime = new HashMap<S, T>();

	private TreeMap<T, S> timeToSample = new TreeMap<T, S>();

	public synchronized void put(S sample, T time)
	{
		// Removing the old time key keeps the time index free of a stale entry for a sample that
		// is put again.
		T oldTime = sampleToTime.put(sample, time);
		if (oldTime != null)
			timeToSample.remove(oldTime);
		// When two samples share a time, timeToSample keeps only the last one put, while
		// sampleToTime keeps both.
		timeToSample.put(time, sample);
	}

	public synchronized T getTime(S sample)
	{
		return sampleToTime.get(sample);
	}

	/**
	 * The samples whose time is at or before time, ordered by time.
	 */
	public synchronized SortedMap<T, S> headMapByTime(T time)
	{
		// Returns a copy, so callers can iterate it after the lock is released.
		return new TreeMap<T, S>(timeToSample.headMap(time, true));
	}

	public synchronized T lastTime()
	{
		// An empty map returns null instead of letting lastKey() throw.
		if (timeToSample.isEmpty())
			return null;
		return timeToSample.lastKey();
	}
}
