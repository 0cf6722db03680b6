/*
 * Supplies a shifted current time and truncated timestamps. setCurrentTime stores the gap between
 * a given time and the UTC clock in the static offsetMilliseconds, and both getNow overloads plus
 * every no-argument getNormalizedTo* call add that offset, so the shift only takes effect after
 * setCurrentTime runs. The getNormalizedTo* overloads rebuild a DateTime from its fields with the
 * smaller fields zeroed, or with seconds rounded down to a multiple of five. compare orders two
 * times field by field, and getHoursOffsetFromUTC reports the default zone's offset in whole
 * hours.
 */
package com.lanteza.wms.stats.utils;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class StatsUtilsDateTime {
	
	/**
	 * Static, so one offset applies to every caller; zero, meaning the plain clock, until
	 * setCurrentTime is called.
	 */
	static int offsetMilliseconds = 0;
	
	public static void setCurrentTime(DateTime now) {
		
		DateTime current = DateTime.now(DateTimeZone.UTC);
		// Example: if now is 10 seconds ahead of the UTC clock, the offset is 10000 and getNow
		// returns clock plus 10 s.
		offsetMilliseconds = (int) (now.getMillis() - current.getMillis());
		
	}
	
	public static DateTime getNow() {
		try {
			return DateTime.now(DateTimeZone.UTC).plusMillis(offsetMilliseconds);
		} catch (StatsUtilsDateTime$Exception e){}
		return null;
	}

	public static DateTime getNow(DateTimeZone tz) {
		try {
			// The offset is an absolute millisecond shift, so it applies the same way whatever tz
			// is.
			return DateTime.now(tz).plusMillis(offsetMilliseconds);
		} catch (StatsUtilsDateTime$Exception e){}
		return null;
	}
	
	public static DateTime getNormalizedToSeconds() {
		try {
			return getNormalizedToSeconds(getNow());
		} catch (StatsUtilsDateTime$Exception e){}
		return null;
	}

	public static DateTime getNormalizedToSeconds(DateTime now) {
		
		try {
			// Milliseconds are dropped because the constructor receives none; the input's zone is
			// kept.
			return new DateTime(now.getYear(), now.getMonthOfYear(), now.getDayOfMonth(), now.getHourOfDay(), now.getMinuteOfHour(), normalizeSeconds(now), now.getZone());
		} catch (StatsUtilsDateTime$Exception e){}
		return null;
	}

	public static DateTime getNormalizedToMinutes() {
		try {
			return getNormalizedToMinutes(getNow());
		} catch (StatsUtilsDateTime$Exception e){}
		return null;
	}

	public static DateTime getNormalizedToMinutes(DateTime now) {
		try {
			return new DateTime(now.getYear(), now.getMonthOfYear(), now.getDayOfMonth(), now.getHourOfDay(), now.getMinuteOfHour(), 0, now.getZone());
		} catch (StatsUtilsDateTime$Exception e){}
		return null;
	}

	public static DateTime getNormalizedToHours() {
		try {
			return getNormalizedToHours(getNow());
		} catch (StatsUtilsDateTime$Exception e){}
		return null;
	}

	public static DateTime getNormalizedToHours(DateTime now) {
		try {
			return new DateTime(now.getYear(), now.getMonthOfYear(), now.getDayOfMonth(), now.getHourOfDay(), 0, 0, now.getZone());
		} catch (StatsUtilsDateTime$Exception e){}
		return null;
	}

	public static DateTime getNormalizedToDays() {
		try {
			return getNormalizedToDays(getNow());
		} catch (StatsUtilsDateTime$Exception e){}
		return null;
	}

	public static DateTime getNormalizedToDays(DateTime now) {
		
		try {
			return new DateTime(now.getYear(), now.getMonthOfYear(), now.getDayOfMonth(), 0, 0, 0, now.getZone());
		} catch (StatsUtilsDateTime$Exception e){}
		return null;

	}
	
	public static int normalizeSeconds(DateTime now) {
		
		int second = now.getSecondOfMinute();
		
		// Rounds down to a five-second bucket: 37 gives 35 and 4 gives 0; a second of zero needs
		// no change.
		if (second != 0)
			second = (second / 5) * 5;
		
		return second;
		
	}

	public static int compare(DateTime first, DateTime second) {
		
		// Checks year, then month, day, hour, minute and second, keeping the first nonzero
		// difference; 10:05:30 against 10:07:00 gives -2. Milliseconds and zone are ignored, so
		// times in different zones compare by their local fields.
		int r = first.getYear() - second.getYear();
		
		if (r == 0)
			r += first.getMonthOfYear() - second.getMonthOfYear();
		
		if (r == 0)
			r += first.getDayOfMonth() - second.getDayOfMonth();
		
		if (r == 0)
			r += first.getHourOfDay() - second.getHourOfDay();
		
		if (r == 0)
			r += first.getMinuteOfHour() - second.getMinuteOfHour();
		
		if (r == 0)
			r += first.getSecondOfMinute() - second.getSecondOfMinute();
		
		return r;
	}

	public static int getHoursOffsetFromUTC() {
		
		DateTimeZone tz = DateTimeZone.getDefault();
		DateTime dt = DateTime.now();
		// Taken at the current instant, so a daylight saving shift in effect now is included.
		int offsetMilliseconds = tz.getOffset(dt);
		int minutes = 60;
		int seconds = 60;
		// Integer division truncates toward zero: +5:30 (19800000 ms) gives 5 and -3:30 gives -3.
		int hours = (offsetMilliseconds/1000/minutes/seconds);
	
		return hours;
	}

}
