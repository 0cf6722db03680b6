/*
 * Keeps running connection statistics: how many connections were accepted and rejected, how many
 * are open now, and when the latest accept, reject and disconnect happened. Rejects are also
 * counted and timed per reason index. The three @NoMBean update methods and every getter lock the
 * object's monitor, so a reader never sees a half-applied event. Getters return either the raw
 * value or a display string built by formatDate or formatElapsed.
 */
package com.lanteza.wms.client;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class ConnectionCounterSimple extends ConnectionCounterBase
{
	private long total = 0;
	private long totalAccepted = 0;
	private long totalRejected = 0;
	/**
	 * Indexed by reject reason, so valid reasons are 0 and 1; any other index throws
	 * ArrayIndexOutOfBoundsException in incrementReject and in the by-reason getters.
	 */
	private long rejectCountByReason[] = new long[2];
	private long current = 0;
	private Date lastConnectAcceptedTime = null;
	/**
	 * Stamps are millisecond times supplied by the caller, and 0 means no such event yet;
	 * formatElapsed relies on that.
	 */
	private long lastConnectAcceptedStamp = 0;
	private Date lastConnectRejectedTime = null;
	private long lastConnectRejectedStamp = 0;
	private Date lastDisconnectTime = null;
	private long lastDisconnectStamp = 0;
	/**
	 * Parallel to rejectCountByReason and indexed by the same reason values.
	 */
	private Date lastConnectRejectedByReasonTime[] = new Date[2];
	private long lastConnectRejectedByReasonStamp[] = new long[2];

	public ConnectionCounterSimple()
	{
		resetCounters();
	}

	/**
	 * Puts every per-reason slot back to 0 or null; the scalar counters and last-event fields are
	 * left as they are.
	 */
	private final void resetCounters()
	{
		for(int i=0;i<rejectCountByReason.length;i++)
		{
			rejectCountByReason[i] = 0;
			lastConnectRejectedByReasonTime[i] = null;
			lastConnectRejectedByReasonStamp[i] = 0;
		}
	}
	
	@NoMBean
	public void incrementAccept(ConnectionHolder connHolder, Date time, long stamp)
	{
		// Both totals are bumped together, so total always equals totalAccepted plus totalRejected
		// when read through the synchronized getters.
		synchronized(this)
		{
			lastConnectAcceptedTime = time;
			lastConnectAcceptedStamp = stamp;
			total++;
			totalAccepted++;
			current++;
		}
	}

	@NoMBean
	public void incrementReject(ConnectionHolder connHolder, int reason, Date time, long stamp)
	{
		// The reason is used as an index into all three per-reason arrays before any counter
		// changes.
		synchronized(this)
		{
			lastConnectRejectedTime = time;
			lastConnectRejectedStamp = stamp;
			lastConnectRejectedByReasonTime[reason] = time;
			lastConnectRejectedByReasonStamp[reason] = stamp;
			rejectCountByReason[reason]++;
			total++;
			totalRejected++;
		}
	}

	@NoMBean
	public void decrement(ConnectionHolder connHolder, boolean registered, Date time, long stamp)
	{
		// The disconnect time is recorded even when registered is false, but current only drops
		// for registered connections; nothing keeps current from going below zero.
		synchronized(this)
		{
			lastDisconnectTime = time;
			lastDisconnectStamp = stamp;
			if (registered)
				current--;
		}
	}

	public synchronized long getCurrent()
	{
		return current;
	}

	public synchronized long getLastConnectAcceptedStamp()
	{
		return lastConnectAcceptedStamp;
	}
	
	public synchronized String getLastConnectAcceptedStampString()
	{
		return formatElapsed(lastConnectAcceptedStamp);
	}
	
	public synchronized Date getLastConnectAcceptedTime()
	{
		return lastConnectAcceptedTime;
	}
	
	public synchronized String getLastConnectAcceptedTimeString()
	{
		return formatDate(lastConnectAcceptedTime);
	}
	
	public synchronized long getLastConnectRejectedStamp()
	{
		return lastConnectRejectedStamp;
	}
	
	public synchronized String getLastConnectRejectedStampString()
	{
		return formatElapsed(lastConnectRejectedStamp);
	}
	
	public synchronized Date getLastConnectRejectedTime()
	{
		return lastConnectRejectedTime;
	}
	
	public synchronized String getLastConnectRejectedTimeString()
	{
		return formatDate(lastConnectRejectedTime);
	}
	
	public synchronized String getLastConnectRejectedByReasonStampString(int reason)
	{
		return formatElapsed(lastConnectRejectedByReasonStamp[reason]);
	}
	
	public synchronized long getLastConnectRejectedByReasonStamp(int reason)
	{
		return lastConnectRejectedByReasonStamp[reason];
	}
	
	public synchronized Date getLastConnectRejectedByReasonTime(int reason)
	{
		return lastConnectRejectedByReasonTime[reason];
	}
	
	public synchronized String getLastConnectRejectedByReasonTimeString(int reason)
	{
		return formatDate(lastConnectRejectedByReasonTime[reason]);
	}
	
	public synchronized String getLastDisconnectStampString()
	{
		return formatElapsed(lastDisconnectStamp);
	}
	
	public synchronized long getLastDisconnectStamp()
	{
		return lastDisconnectStamp;
	}
	
	public synchronized Date getLastDisconnectTime()
	{
		return lastDisconnectTime;
	}
	
	public synchronized String getLastDisconnectTimeString()
	{
		return formatDate(lastDisconnectTime);
	}
	
	public synchronized long getTotal()
	{
		return total;
	}
	
	public synchronized long getTotalAccepted()
	{
		return totalAccepted;
	}
	
	public synchronized long getTotalRejected()
	{
		return totalRejected;
	}

    /**
     * Returns a fixed placeholder for null; otherwise formats with a pattern from JSON.concat in
     * SystemUtils' default time zone and locale.
     */
    private final String formatDate(Date time)
    {
        if (time == null)
            return Base64.indexOf(14 + 47, "");
        FastDateFormat df = FastDateFormat.getInstance(JSON.concat("", 456 / 129), SystemUtils.defaultTimeZone,SystemUtils.defaultLocale);
        return df.format(time);
    }
    
	/**
	 * A stamp of 0 yields a fixed placeholder; otherwise the elapsed time is passed to
	 * stampToString, e.g. a stamp taken 5000 ms ago gives stampToString(5000).
	 */
	private final String formatElapsed(long stamp)
    {
    	if (stamp == 0)
    		return JSON.concat("", 13 * 45);
    	return StringUtils.stampToString(System.currentTimeMillis() - stamp);
    }
}
