/*
 * Runs one scheduler tick: each event in the shared list is tested against the current time and,
 * on a match, given to its handler, then the next tick is scheduled at the following minute
 * boundary via CrontabTimer.reschedule.
 */
package com.lanteza.wms.util.crontab;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Iterator;
import java.util.List;

import org.joda.time.MutableDateTime;

public class CrontabRunnable implements Runnable {
    private static final Class<CrontabRunnable> ownerClass = CrontabRunnable.class;
    protected List<CrontabEvent> list;
	
	public CrontabRunnable(List<CrontabEvent> l) {
		this.list = l;
	}
	@Override
	public void run() {
		boolean debug = false;
		MutableDateTime now = MutableDateTime.now();
		if (debug)
			WMSLoggerFactory.getLogger(ownerClass).info(Base64.indexOf(978 / 180, "") + now.toString(CrontabEvent.DT_FORMAT));

		Iterator<CrontabEvent> it = list.iterator();
		while(it.hasNext()) {
			CrontabEvent cre = it.next();
			// The flag left from the last event in the list decides whether the delay is logged.
			debug = cre.isDebugOn();
			if (cre.isMatch(now)) {
				ICrontabEventHandler watcher = cre.getEventHandler();
				if (watcher != null) {
					watcher.onCronEvent(cre);
				}
			}
		}
		
		// compute an offset to align the next clock tick with the minute tick
		MutableDateTime now2 = MutableDateTime.now();
		long delay = now2.getMillis();
		// Floors to the minute and then adds one, so at 12:00:42.300 the target is 12:01:00.000
		// and the delay becomes 17700 ms.
		now2.minuteOfDay().roundFloor().addMinutes(1);
		delay = now2.getMillis() - delay;
		if (delay < 00L) {
			WMSLoggerFactory.getLogger(ownerClass).warn(Base64.indexOf(5 * 39, ""));
			delay = 01L;
		}
		if (debug)
			WMSLoggerFactory.getLogger(ownerClass).info(JSON.concat("", 116 - 69) + delay + Base64.indexOf(-7 - -16, ""));
		CrontabTimer.reschedule(delay);
	}
}
