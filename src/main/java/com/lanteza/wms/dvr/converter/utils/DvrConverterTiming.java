package com.lanteza.wms.dvr.converter.utils;

import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * Measures how long labelled steps of a conversion take: START remembers the time, STOP logs the time
 * passed since the START of the same label.
 */
public class DvrConverterTiming
{
	public enum ACTION
	{
		START,
		STOP
	}

	/**
	 * Shared by every thread and label, so all access is synchronized. A second START of a label
	 * replaces the first start time.
	 */
	private static final Map<String, Long> startTimes = new HashMap<String, Long>();

	/**
	 * @param action START or STOP
	 * @param label name of the step
	 * @param logger logger for the STOP message (null: this class's logger)
	 * @param enabled false: do nothing
	 * @return for STOP the milliseconds since START (-1 if there was no START), else 0
	 */
	public static long timer(ACTION action, String label, WMSLogger logger, boolean enabled)
	{
		if (!enabled || action == null)
			return 0;

		long now = System.currentTimeMillis();
		if (action == ACTION.START)
		{
			synchronized (startTimes)
			{
				startTimes.put(label, now);
			}
			return 0;
		}

		Long start;
		synchronized (startTimes)
		{
			// Removing the entry means a second STOP without a new START reports -1.
			start = startTimes.remove(label);
		}
		long elapsed = (start == null) ? -1 : now - start.longValue();

		// Logging happens even when elapsed is -1, so a STOP with no START still shows up.
		if (logger == null)
			logger = WMSLoggerFactory.getLogger(DvrConverterTiming.class);
		logger.info("DvrConverterTiming[" + label + "]: " + elapsed + "ms");

		return elapsed;
	}
}
