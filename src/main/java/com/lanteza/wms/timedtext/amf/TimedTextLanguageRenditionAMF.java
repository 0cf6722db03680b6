/*
 * Stores one language's captions, sorted by start time, and translates between caption times and
 * sequential sample numbers. The sample index is built lazily from the captions in ascending
 * start-time order, so sample n is the n-th caption. Every change to the captions drops the index,
 * and the next time or sample lookup rebuilds it. All methods that touch the captions or the index
 * are synchronized on the instance.
 */
package com.lanteza.wms.timedtext.amf;

import com.lanteza.util.JSON;
import com.lanteza.util.TreeMapUtils;
import com.lanteza.wms.timedtext.model.SampleTimeBiMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class TimedTextLanguageRenditionAMF
{
    private static final Class<TimedTextLanguageRenditionAMF> loggerClass = TimedTextLanguageRenditionAMF.class;
	
    protected String languageID = null;

    /**
     * Null means the index must be rebuilt. It stays null while there are no captions, so lookups
     * then return -1 or 0.
     */
    SampleTimeBiMap<Long, Long> sampleTimeMap = null;
    
    /**
     * Keyed by start time; a second caption with the same start replaces the first.
     */
    private TreeMap<Long,TimedTextAMF> timedText = new TreeMap<Long,TimedTextAMF>();

    /**
     * Default track index of 99 until setTrackIndex is called.
     */
    protected int trackIndex = 99;

    public TimedTextLanguageRenditionAMF(String languageID)
    {
        this.languageID = languageID;
    }

    public String getLanguageID()
    {
        return languageID;
    }

    public int getTrackIndex()
    {
        return trackIndex;
    }

    public void setTrackIndex(int trackIndex)
    {
        this.trackIndex = trackIndex;
    }

    public synchronized int getNumberCaptions()
    {
        if (timedText == null)
            return 0;

        return timedText.size();
    }

    /**
     * Returns a new list, so callers can change it without affecting the stored captions.
     */
    public synchronized List<Long> getTimedTextKeys()
    {
    	List<Long> timedTextKeys = new ArrayList<Long>();
    	
    	timedTextKeys.addAll(timedText.keySet());
    	
    	return timedTextKeys;
    }

    public synchronized void clearTimedText()
    {
        timedText.clear();
        // Clearing the index keeps lookups from returning samples for captions that no longer
        // exist.
        sampleTimeMap = null;
    }

    public synchronized void addTimedText(TimedTextAMF timedTextAMF)
    {
        if (timedTextAMF == null)
            return;

        timedText.put(timedTextAMF.getStartTime(), timedTextAMF);
        // Any insertion shifts later sample numbers, so the index is dropped and rebuilt on the
        // next lookup.
        sampleTimeMap = null;
    }
    
    public synchronized List<TimedTextAMF> getTimedText(long fromTime, long toTime)
    {
        // Both ends are inclusive and the result is a fresh list, detached from the stored map.
        SortedMap<Long, TimedTextAMF> subMap = TreeMapUtils.subMapCopy(timedText, fromTime, true, toTime, true);
        return new ArrayList<TimedTextAMF>(subMap.values());
    }

    public synchronized List<TimedTextAMF> getTimedText()
    {
        return new ArrayList<TimedTextAMF>(timedText.values());
    }

    public synchronized TimedTextAMF getTimedText(long timeCode)
    {
        if (timedText == null || timedText.isEmpty())
            return null;

        return timedText.get(timeCode);
    }

    public synchronized void removeTimedText(long timeCode)
    {
    	timedText.remove(timeCode);
    	sampleTimeMap = null;
    }

    /**
     * Each element goes through the single-entry add, so null elements are skipped and the index
     * is reset.
     */
    public synchronized void addTimedText(Collection<TimedTextAMF> timedTextAMFList)
    {
        if (timedTextAMFList == null)
            return;

        for (TimedTextAMF timedTextAMF : timedTextAMFList)
        {
            addTimedText(timedTextAMF);
        }
    }

    /**
     * Uses the last entry of the map returned by headMapByTime as the sample. If that gives
     * nothing, it falls back to sample 0 when the value lastTime returns is later than the
     * timecode. For captions at 1000, 3000 and 5000 (samples 0, 1, 2), a timecode of 500 finds no
     * head entry, and since 5000 > 500 the result is 0. With no captions the index stays null and
     * the result is -1.
     */
    public synchronized long timecodeToSample(long timecode)
    {
        long sample = -1L;

        if (sampleTimeMap == null)	// build index
        	indexTimeToSample();

        if (sampleTimeMap != null)
        {
            Long sampleIx = null;

            SortedMap<Long, Long> headMap = sampleTimeMap.headMapByTime(timecode);
            if (headMap.size() > 0)
            {
                sampleIx = headMap.get(headMap.lastKey());
            }

            if (sampleIx == null)
            {
                Long lastKey = sampleTimeMap.lastTime();
                if (lastKey != null && lastKey > timecode)
                    sampleIx = 0L; // before the first caption: the first sample
            }

            if (sampleIx != null)
                sample = sampleIx.longValue();
        }

        return sample;
    }

    /**
     * Ascending iteration over the TreeMap fixes the numbering: captions starting at 1000, 3000
     * and 5000 become samples 0, 1 and 2.
     */
    public synchronized void indexTimeToSample()
    {
    	if (timedText == null || timedText.isEmpty())
            return;

        long sampleIx = 0;
        sampleTimeMap = new SampleTimeBiMap<Long, Long>();

        for (TimedTextAMF entry : timedText.values())
        {
        	sampleTimeMap.put(sampleIx, entry.getStartTime());
        	sampleIx++;
        }
    }

    /**
     * Returns -1 when there are no captions or the sample number is not in the index.
     */
    public synchronized long sampleToTimecode(long sample)
    {
        long timecode = -1L;

        if (sampleTimeMap == null)
            indexTimeToSample();

        if (sampleTimeMap != null)
        {
            Long sampleTime = sampleTimeMap.getTime(sample);
            if (sampleTime != null)
            {
                timecode = sampleTime.longValue();
            }
        }

        return timecode;
    }

    /**
     * Resolves the sample to its start time, then reads that caption's sample size; it returns 0
     * when no caption is found.
     */
    public synchronized long sampleToSize(long sample)
    {
        long sampleSize = 0;

        if (sampleTimeMap == null)
            indexTimeToSample();

        if (sampleTimeMap != null && timedText != null)
        {
            long timecode = this.sampleToTimecode(sample);
            TimedTextAMF timedTextAMF = timedText.get(timecode);
            
            if (timedTextAMF != null)
            {
            	sampleSize = timedTextAMF.getSampleSize();
            }
        }

        return sampleSize;
    }
    
    /**
     * Uses the end time of the caption with the greatest start time, not the greatest end time
     * overall. With captions 0–9000 and 2000–3000 the result is 3000.
     */
    public synchronized long getDuration()
    {
        if (timedText == null || timedText.isEmpty())
            return 0;

        Long lastKey = timedText.lastKey();
        TimedTextAMF timedTextAMF = timedText.get(lastKey);
        
        if (timedTextAMF == null)
        	return 0;
        
        return timedTextAMF.getEndTime();
    }

    public String toString()
    {
        return String.format(JSON.concat("", 44 - 32), JSON.concat("", 49 * 15), this.languageID, this.trackIndex);
    }

}
