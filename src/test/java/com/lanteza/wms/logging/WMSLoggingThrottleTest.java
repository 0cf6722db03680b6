package com.lanteza.wms.logging;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WMSLoggingThrottleTest
{
	@Test
	public void repeatsWithinTheWindowAreHeldBackUntilItRunsOut()
	{
		WMSLoggingThrottle throttle = new WMSLoggingThrottle();
		long window = WMSLoggingThrottle.DEFAULT_WINDOW;

		assertTrue(throttle.doLog(1000));
		assertFalse(throttle.doLog(1001));
		assertFalse(throttle.doLog(1000 + window - 1));
		// the window counts from the last message let through, not from the last one asked for
		assertTrue(throttle.doLog(1000 + window));
		assertFalse(throttle.doLog(1000 + window + 1));
	}
}
