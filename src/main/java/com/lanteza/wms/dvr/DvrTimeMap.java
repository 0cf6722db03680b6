/*
 * Keeps a channel manifest's time-map entries and converts between three timelines: recording
 * (DVR) time, packet/media time and UTC wallclock time. Each TimeMapRecord anchors one point on
 * all three. A conversion finds the record covering the input, takes the input's offset from that
 * record and adds it to the record's value on the target timeline. The list getters copy matching
 * entries while holding a lock on this instance, but the conversion lookups read the recorded
 * entries without that lock. UTC input is first snapped onto a mapped span by mapUTCToClosestUTC.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DvrTimeMap extends DvrChannelManifest implements IDvrTimeMap
{
	static final private Class<DvrTimeMap> logClass = DvrTimeMap.class;
		
	public DvrTimeMap()
	{
		super(998, false, 1, 0);
	}
		
	/**
	 * Collects the TimeMapRecord of each time-map entry in the recorded index map and skips other
	 * entry kinds; on an exception the error is logged and the records gathered so far are
	 * returned.
	 */
	public List<TimeMapRecord> getTimeMap()
    {	
    	List<TimeMapRecord> outmap = new ArrayList<TimeMapRecord>(); 
    	synchronized(this)
    	{
    		try
    		{
				for(DvrManifestEntry dme : getRecordedIndexMap().values())
    			{	if(dme instanceof DvrManifestTimeMapEntry)
    				outmap.add(((DvrManifestTimeMapEntry)dme).getTimeMapping());
    			}
    		}
    		catch(Exception e)
    		{
    			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.concat("", 15 * 17),JSON.concat("", -1 - 8),contextStr,type),e);
    		}
    	}	
    	return outmap;
    }

    /**
     * Same walk as getTimeMap, but returns the entries themselves rather than their records.
     */
    public List<DvrManifestTimeMapEntry> getTimeMapEntries()
    {
    	List<DvrManifestTimeMapEntry> outmap = new ArrayList<DvrManifestTimeMapEntry>();
    	synchronized(this)
    	{
    		try
    		{
    			for(DvrManifestEntry dme : getRecordedIndexMap().values())
    			{	if(dme instanceof DvrManifestTimeMapEntry)
    				outmap.add(((DvrManifestTimeMapEntry)dme));
    			}
    		}
    		catch(Exception e)
    		{
    			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.concat("", 33 * 47),JSON.concat("", -37 - -17),contextStr),e);
    		}
    	}
    	return outmap;
    }
	
	/**
	 * Limits the walk to what getRecordedTimeMapTail returns for dvrTime; a failure is logged with
	 * the time and message, and the partial list is returned.
	 */
	public List<DvrManifestTimeMapEntry> getTimeMapEntries(long dvrTime)
	{
		List<DvrManifestTimeMapEntry> outmap = new ArrayList<DvrManifestTimeMapEntry>();
    	synchronized(this)
    	{
    		try
    		{
    			for(DvrManifestEntry dme : getRecordedTimeMapTail(dvrTime, true).values())
    			{	if(dme instanceof DvrManifestTimeMapEntry)
    				outmap.add((DvrManifestTimeMapEntry)dme);
    			}
    		}
    		catch(Exception e)
    		{
    			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.indexOf(-50 - 8, ""),JSON.concat("", 15 * 23),contextStr,type,dvrTime,e.getMessage()),e);
    		}
    	}
    	return outmap;		
	}
	
	/**
	 * Limits the walk to what getRecordedTimeSubMap returns between startDvrTime and endDvrTime,
	 * with the start flag true and the end flag false.
	 */
	public List<DvrManifestTimeMapEntry> getTimeMapEntries(long startDvrTime, long endDvrTime)
	{
		List<DvrManifestTimeMapEntry> outmap = new ArrayList<DvrManifestTimeMapEntry>();
    	synchronized(this)
    	{
    		try
    		{
    			for(DvrManifestEntry dme : getRecordedTimeSubMap(startDvrTime, true, endDvrTime, false).values())
    			{	if(dme instanceof DvrManifestTimeMapEntry)
    				outmap.add((DvrManifestTimeMapEntry)dme);
    			}
    		}
    		catch(Exception e)
    		{
    			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.concat("", 39 - -47),JSON.concat("", 29 - 55),contextStr,type,startDvrTime,endDvrTime,e.getMessage()),e);
    		}
    	}
    	return outmap;		
	}
	
	/**
	 * Because of the snapping, -1 comes back only when there are no time-map entries. Example: a
	 * record with utc 1000 and dvr 50 maps input 1200 to offset 200 and DVR time 250.
	 */
	public long utcToDvr(long utcTimecode)			// convert absolute utc (wallclock) timecode to recording time
	{	long dvrTime = -1;
		utcTimecode = mapUTCToClosestUTC(utcTimecode);
		TimeMapRecord timemap = getTimeMappingByUtc(utcTimecode);
		if(timemap!=null)
		{	long offset = utcTimecode - timemap.utcTimecode;
			dvrTime = timemap.dvrTime + offset;
		}
		return dvrTime;
	}
	
	/**
	 * Each record's span starts at its UTC value and lasts as long as the DVR time up to the next
	 * record, so wallclock gaps between spans are unmapped. A value before the first record snaps
	 * to that record's UTC. A value in a gap snaps to the nearer edge, and a tie goes to the next
	 * record. Example: (utc 1000, dvr 0) and (utc 5000, dvr 3000) give span 1000..4000, so 4200
	 * snaps to 4000 and 4700 snaps to 5000.
	 */
	public long mapUTCToClosestUTC(long utcTimecode)		// convert absolute utc (wallclock) timecode to the nearest mapped value
	{  	long outputTimecode = utcTimecode;
		TimeMapRecord previous = null;
		for(DvrManifestEntry dme : getRecordedEntries())
		{	if(dme instanceof DvrManifestTimeMapEntry)
			{	TimeMapRecord current = ((DvrManifestTimeMapEntry)dme).getTimeMapping();
				if(previous==null)
				{	if(utcTimecode <= current.getUtcTimecode())
						return current.getUtcTimecode();
				}
				else
				{	// map from previous
					long previousUtcEndTimecode = previous.utcTimecode + (current.getDvrTime() - previous.getDvrTime());
					if(utcTimecode >= previous.utcTimecode && utcTimecode <= previousUtcEndTimecode)
						return utcTimecode; // no mapping required
					if(utcTimecode <= current.getUtcTimecode())
					{	// adjust to previous or current
						if((utcTimecode - previousUtcEndTimecode) < (current.getUtcTimecode() - utcTimecode))
							return previousUtcEndTimecode;
						return current.getUtcTimecode();
					}
				}
				previous = current;
			}
		}
		
  		// Reached for values after the last record's start, or when there are no time-map entries;
  		// the input is returned unchanged.
  		return outputTimecode;
   	}	
	
	
	/**
	 * DVR_TIME and any other scale are returned as given.
	 */
	public long toDvr(long inputTimecode, IDvrConstants.DvrTimeScale inTimescale)			// convert to recording time
	{	if(inTimescale==IDvrConstants.DvrTimeScale.UTC_TIME)
			return utcToDvr(inputTimecode);
		else if(inTimescale==IDvrConstants.DvrTimeScale.PACKET_TIME)
			return ptToDvr(inputTimecode);
		else
			return inputTimecode;
	}

	/**
	 * Returns -1 when no record matches the packet time.
	 */
	public long ptToDvr(long packetTimecode)	// convert absolute packet/media timecode to recording time
	{	long dvrTime = -1;
		TimeMapRecord timemap = getTimeMappingByPacketTime(packetTimecode);
		if(timemap!=null)
		{	long offset = packetTimecode - timemap.packetTimecode;
			dvrTime = timemap.dvrTime + offset;
		}
		return dvrTime;
	}
	
	/**
	 * The anchor is the entry that the superclass reports as starting before dvrTime; the result
	 * is -1 if there is none.
	 */
	public long dvrToUtc(long dvrTime)	// convert DVR time to absolute utc (wallclock) timecode
	{	long utcTimecode = -1;
		TimeMapRecord timemap = getTimeMappingByDvrTime(dvrTime);
		if(timemap!=null)
		{	long offset = dvrTime - timemap.dvrTime;
			utcTimecode = timemap.utcTimecode + offset;
		}
		return utcTimecode;
	}

	/**
	 * Scales other than the three handled give null and therefore false. UTC input is not snapped
	 * here, so any time at or after the first record counts.
	 */
	public boolean containsTime(long inputTimecode, IDvrConstants.DvrTimeScale inTimescale)	
	{	TimeMapRecord timemap = getTimeMapping(inputTimecode, inTimescale);
		if(timemap!=null)
			return true;
		return false;	
	}
	
	public long dvrToPt(long dvrTime)	// convert DVR time to absolute packet/media timecode
	{	long packetTimecode = -1;
		TimeMapRecord timemap = getTimeMappingByDvrTime(dvrTime);
		if(timemap!=null)
		{	long offset = dvrTime - timemap.dvrTime;
			packetTimecode = timemap.packetTimecode + offset;
		}
		return packetTimecode;
	}	

	protected TimeMapRecord getTimeMappingByDvrTime(long dvrTime)
	{	
		DvrManifestTimeMapEntry me = (DvrManifestTimeMapEntry)getRecordedEntryStartingBeforeTime(dvrTime, true);
		if(me==null)
			return null;
		return me.getTimeMapping();
	}
			
	protected TimeMapRecord getTimeMapping(long inputTimecode, IDvrConstants.DvrTimeScale inTimescale)
	{
		if(inTimescale==IDvrConstants.DvrTimeScale.DVR_TIME)
			return getTimeMappingByDvrTime(inputTimecode);
		else if(inTimescale==IDvrConstants.DvrTimeScale.PACKET_TIME)
			return getTimeMappingByPacketTime(inputTimecode);
		else if(inTimescale==IDvrConstants.DvrTimeScale.UTC_TIME)
			return getTimeMappingByUtc(inputTimecode);
		return null;
	}
	
	/**
	 * Walks records newest first. The newest record matches any packet time at or after its own.
	 * Each older record matches from its own packet time up to that time plus the DVR time between
	 * it and the next newer record. Example: newer (dvr 3000, pt 9000) and older (dvr 0, pt 2000);
	 * input 4000 misses the newer record and falls in 2000..5000. Returns null when nothing
	 * matches.
	 */
	protected TimeMapRecord getTimeMappingByPacketTime(long packetTimecode)
	{
		TimeMapRecord previous = null;
		TimeMapRecord outmap = null;
		List<DvrManifestEntry> dmis = getRecordedEntries();
		Collections.reverse(dmis);
		for(DvrManifestEntry dme : dmis)
		{	if(dme instanceof DvrManifestTimeMapEntry)
			{	TimeMapRecord current = ((DvrManifestTimeMapEntry)dme).getTimeMapping();
				if(previous==null)
				{	if(current.getPacketTimecode() <= packetTimecode)
						return current;
				}
				else
				{	// map from previous
					long previousPacketEndTimecode = previous.getDvrTime() - current.getDvrTime();
					if(packetTimecode >= current.getPacketTimecode() && packetTimecode <= current.getPacketTimecode() + previousPacketEndTimecode)
						return current;
				}
				previous = current;
			}
		}
		return outmap;
	}
	
	/**
	 * Returns the last record, in entry order, whose UTC timecode is at or before the input, or
	 * null when the input precedes the first record.
	 */
	protected TimeMapRecord getTimeMappingByUtc(long utcTimecode)
	{
		TimeMapRecord previous = null;
		for(DvrManifestEntry dme : getRecordedEntries())
		{	if(dme instanceof DvrManifestTimeMapEntry)
			{	TimeMapRecord current = ((DvrManifestTimeMapEntry)dme).getTimeMapping();
				if(utcTimecode < current.getUtcTimecode())
					return previous;
				previous = current;
			}
		}
		return previous;
	}

}
