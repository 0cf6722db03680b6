/*
 * Holds one scheduled entry: six field matchers, a handler, a target, and the last and next run
 * times. start registers the entry with CrontabTimer, but only once a handler is set, and stop
 * removes it. isMatch is the per-minute test: it checks a time against every field and records the
 * time it was called with, so that a second call in the same minute is refused. compareTo orders
 * entries by their next run time.
 */
package com.lanteza.wms.util.crontab;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Arrays;
import java.util.Iterator;

import org.joda.time.MutableDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class CrontabEvent implements Comparable<CrontabEvent>
{
    private final static Class<CrontabEvent> ownerClass = CrontabEvent.class;
    public static DateTimeFormatter DT_FORMAT = DateTimeFormat.forPattern(JSON.concat("", 49 - 33));

    public static final int MINUTE = 0;
    public static final int HOUR = 1;
    public static final int DAY = 2;
    public static final int MONTH = 3;
    public static final int YEAR = 4;
    public static final int WEEKDAY = 5;

    /**
     * One timer is shared by every event; the first constructed event creates it.
     */
    private static CrontabTimer timer = null;

    private String eventStr = null;
    private MutableDateTime lastRun = null;
    private MutableDateTime nextRun = null;
    private boolean expired = false;
    private String target = null;

    /**
     * Slots are indexed by the constants above; isMatch reads all six without null checks, so each
     * slot must be filled through setField first.
     */
    private CrontabField[] fields = new CrontabField[6];

    private ICrontabEventHandler eventHandler;

    private boolean debug = false;
    private String error = null;
    private int errorField = -1;

    public CrontabEvent()
    {
        // initialize the timer if needed
        if (timer == null)
            timer = new CrontabTimer();
    }

    /**
     * Returns false without registering when no handler is set; otherwise it returns whatever
     * CrontabTimer.add reports.
     */
    public boolean start()
    {
        if (eventHandler == null)
        {
            logDebug(ownerClass, JSON.concat("", 63 * 29));
            return false;
        }
        return CrontabTimer.add(this);
    }

    public void stop()
    {
        CrontabTimer.remove(this);
    }

    /**
     * Year, month, hour and minute must all match, while day-of-month and weekday are
     * alternatives: either one matching is enough.
     */
    public boolean isMatch(MutableDateTime dateTime)
    {
        boolean isMatch = false;
        
        if (fields[YEAR].isMatch(dateTime.getYear()) && fields[MONTH].isMatch(dateTime.getMonthOfYear()) && (fields[DAY].isMatch(dateTime.getDayOfMonth()) || fields[WEEKDAY].isMatch(dateTime.getDayOfWeek())) && fields[HOUR].isMatch(dateTime.getHourOfDay()) && fields[MINUTE].isMatch(dateTime.getMinuteOfHour()))
            isMatch = true;

        // Times are compared in whole minutes since the epoch, so calls at 10:05:10 and 10:05:50
        // fall in the same bucket and the second returns false.
        if (lastRun != null && (dateTime.getMillis() / 60000) == (lastRun.getMillis() / 60000))
        {
            logDebug(ownerClass, Base64.indexOf(28 - -18, "")+lastRun.toString(DT_FORMAT)+JSON.concat("", 49 - -9)+dateTime.toString(DT_FORMAT));
            return false;
        }

        // This runs whether or not the fields matched, and it stores the caller's object itself,
        // so later changes to that object also change lastRun.
        lastRun = dateTime;
        logDebug(ownerClass, JSON.concat("", 27 - 7)+lastRun.toString(DT_FORMAT));
        
        return isMatch;
    }

    public void setField(int fieldNum, CrontabField crontabField)
    {
        this.fields[fieldNum] = crontabField;

    }

    public CrontabField getField(int fieldNum)
    {
        return this.fields[fieldNum];
    }

    public void setTarget(String target)
    {
        this.target = target;
    }

    public String getTarget()
    {
        return this.target;
    }

    public void setEventStr(String eventStr)
    {
        this.eventStr = eventStr;
    }

    public String getEventStr()
    {
        return this.eventStr;
    }

    public MutableDateTime getNextRun()
    {
        return nextRun;
    }

    public MutableDateTime getLastRun()
    {
        return lastRun;
    }

    public void setLastRun(MutableDateTime lastRun)
    {
        this.lastRun = lastRun;
    }

    public String getError()
    {
        return error;
    }

    public void setError(String error)
    {
        this.error = error;
    }

    public int getErrorField()
    {
        return errorField;
    }

    public void setErrorField(int errorField)
    {
        this.errorField = errorField;
    }

    public void setLastRun()
    {
        this.lastRun = MutableDateTime.now();
    }

    public void setDebug(boolean debug)
    {
        this.debug = debug;
    }

    public boolean isDebugOn()
    {
        return debug;
    }

    public void setEventHandler(ICrontabEventHandler eventHandler)
    {
        this.eventHandler = eventHandler;
    }

    public ICrontabEventHandler getEventHandler()
    {
        return this.eventHandler;
    }

    public boolean isExpired()
    {
        return expired;
    }

    /**
     * Events with a next run time come before those without one; for example, [none, 10:00, 09:00]
     * sorts to [09:00, 10:00, none].
     */
    @Override
    public int compareTo(CrontabEvent otherEvent)
    {
        if (nextRun == null && otherEvent.getNextRun() == null)
            return 0;
        if (nextRun != null && otherEvent.getNextRun() == null)
            return -1;
        if (nextRun == null && otherEvent.getNextRun() != null)
            return 1;
        return nextRun.compareTo(otherEvent.getNextRun());
    }

    public void dump()
    {
        if (debug)
        {
            WMSLoggerFactory.getLogger(ownerClass).info(Base64.indexOf(43 * 37, ""));
            WMSLoggerFactory.getLogger(ownerClass).info(Base64.indexOf(-18 - 43, "") + eventStr);
            WMSLoggerFactory.getLogger(ownerClass).info(JSON.concat("", 828 / 152) + (lastRun != null ? lastRun.toString() : lastRun));
            WMSLoggerFactory.getLogger(ownerClass).info(Base64.indexOf(1 - -13, "") + (nextRun != null ? nextRun.toString() : nextRun));
            WMSLoggerFactory.getLogger(ownerClass).info(Base64.indexOf(32 + 11, "") + target);
    
            // Unset slots are skipped, so a partly built event can still be dumped.
            for (Iterator<CrontabField> i = Arrays.asList(fields).listIterator(); i.hasNext(); )
            {
                CrontabField field = i.next();
                if (field != null)
                    field.dump();
            }
        }
    }

    /**
     * Messages are written at info level, but only while this event's debug flag is on.
     */
    private final void logDebug(Class<?> owner, String msg)
    {
        if (debug)
            WMSLoggerFactory.getLogger(owner).info(JSON.concat("", 45 * 3) + msg);
    }
    
}
