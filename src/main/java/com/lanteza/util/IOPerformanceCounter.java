/*
 * Keeps byte and message totals under the instance lock, and gives in-message, out-message and
 * file-output totals one RateMeter each. A rate is recomputed only when its getter runs at least
 * RATE_WINDOW ms after that meter's window began; between recomputations the getter returns the
 * last rate, so the getters also advance the windows. addDifference adds another counter's growth
 * into this one, working from clone snapshots.
 */
package com.lanteza.util;

/**
 * Byte and message counters of one connection, stream, application or server: messages in and
 * out, messages lost, file bytes in and out. Rates are per second, measured over windows of about
 * one second (the last full window, or the time since it when that is longer).
 */
public class IOPerformanceCounter
{
	/**
	 * The minimum number of milliseconds between rate recomputations; a longer gap is used whole
	 * as the divisor.
	 */
	private static final long RATE_WINDOW = 1000;

	private long messagesInBytes = 0;
	private long messagesInCount = 0;
	private long messagesOutBytes = 0;
	private long messagesOutCount = 0;
	private long messagesLossBytes = 0;
	private long messagesLossCount = 0;
	private long fileInBytes = 0;
	private long fileOutBytes = 0;

	private RateMeter messagesInBytesRate = new RateMeter();
	private RateMeter messagesInCountRate = new RateMeter();
	private RateMeter messagesOutBytesRate = new RateMeter();
	private RateMeter messagesOutCountRate = new RateMeter();
	private RateMeter fileOutBytesRate = new RateMeter();

	/**
	 * Holds the time and total at the start of the current window and the last computed rate; it
	 * is touched only under the owning counter's lock.
	 */
	private static class RateMeter
	{
		/**
		 * The first window starts at construction, so the first rate covers everything counted
		 * since then.
		 */
		long windowStart = System.currentTimeMillis();
		long windowStartValue = 0;
		double rate = 0;

		/**
		 * The copy carries the same window state, so a snapshot's getters continue from there
		 * without moving this meter.
		 */
		RateMeter copy()
		{
			RateMeter meter = new RateMeter();
			meter.windowStart = windowStart;
			meter.windowStartValue = windowStartValue;
			meter.rate = rate;
			return meter;
		}

		double rate(long value)
		{
			long now = System.currentTimeMillis();
			long elapsed = now - windowStart;
			// Less than a second into the window, the previous rate is returned unchanged; a new
			// meter returns 0 until its first full second.
			if (elapsed >= RATE_WINDOW)
			{
				// Example: the total grew from 5000 to 8000 over 1500 ms, giving 3000 * 1000 /
				// 1500 = 2000 per second; the next window then starts from 8000.
				rate = ((value - windowStartValue) * 1000.0) / elapsed;
				windowStart = now;
				windowStartValue = value;
			}
			return rate;
		}
	}

	public IOPerformanceCounter()
	{
	}

	public synchronized long incrementMessagesIn(long bytes)
	{
		return incrementMessagesIn(bytes, 1);
	}

	/**
	 * Returns the new byte total; count lets one call record several messages.
	 */
	public synchronized long incrementMessagesIn(long bytes, long count)
	{
		messagesInBytes += bytes;
		messagesInCount += count;
		return messagesInBytes;
	}

	public synchronized long incrementMessagesOut(long bytes)
	{
		return incrementMessagesOut(bytes, 1);
	}

	public synchronized long incrementMessagesOut(long bytes, long count)
	{
		messagesOutBytes += bytes;
		messagesOutCount += count;
		return messagesOutBytes;
	}

	public synchronized long incrementMessagesLoss(long bytes, long count)
	{
		messagesLossBytes += bytes;
		messagesLossCount += count;
		return messagesLossBytes;
	}

	public synchronized long incrementFileIn(long bytes)
	{
		fileInBytes += bytes;
		return fileInBytes;
	}

	/**
	 * Adds what current counted since last (all of current when last is null).
	 */
	public void addDifference(IOPerformanceCounter current, IOPerformanceCounter last)
	{
		if (current == null)
			return;
		// Taking the snapshots before locking this means no two counter locks are held at once,
		// and each snapshot is consistent within itself.
		IOPerformanceCounter now = current.clone();
		// With no last, an empty counter is the base, so all of current's totals are added.
		IOPerformanceCounter base = last == null ? new IOPerformanceCounter() : last.clone();
		synchronized (this)
		{
			// Example: current in-bytes 900 and last 600 adds 300; if last is larger than current,
			// the addition is negative.
			messagesInBytes += now.messagesInBytes - base.messagesInBytes;
			messagesInCount += now.messagesInCount - base.messagesInCount;
			messagesOutBytes += now.messagesOutBytes - base.messagesOutBytes;
			messagesOutCount += now.messagesOutCount - base.messagesOutCount;
			messagesLossBytes += now.messagesLossBytes - base.messagesLossBytes;
			messagesLossCount += now.messagesLossCount - base.messagesLossCount;
			fileInBytes += now.fileInBytes - base.fileInBytes;
			fileOutBytes += now.fileOutBytes - base.fileOutBytes;
		}
	}

	/**
	 * A snapshot of the counters.
	 */
	@Override
	public synchronized IOPerformanceCounter clone()
	{
		IOPerformanceCounter copy = new IOPerformanceCounter();
		copy.messagesInBytes = messagesInBytes;
		copy.messagesInCount = messagesInCount;
		copy.messagesOutBytes = messagesOutBytes;
		copy.messagesOutCount = messagesOutCount;
		copy.messagesLossBytes = messagesLossBytes;
		copy.messagesLossCount = messagesLossCount;
		copy.fileInBytes = fileInBytes;
		copy.fileOutBytes = fileOutBytes;
		// The meters are copied, not shared, so rate getters on the snapshot do not move this
		// counter's windows.
		copy.messagesInBytesRate = messagesInBytesRate.copy();
		copy.messagesInCountRate = messagesInCountRate.copy();
		copy.messagesOutBytesRate = messagesOutBytesRate.copy();
		copy.messagesOutCountRate = messagesOutCountRate.copy();
		copy.fileOutBytesRate = fileOutBytesRate.copy();
		return copy;
	}

	public synchronized long getMessagesInBytes()
	{
		return messagesInBytes;
	}

	public synchronized long getMessagesInCount()
	{
		return messagesInCount;
	}

	public synchronized long getMessagesOutBytes()
	{
		return messagesOutBytes;
	}

	public synchronized long getMessagesOutCount()
	{
		return messagesOutCount;
	}

	/**
	 * Calling this getter can start a new rate window.
	 */
	public synchronized double getMessagesInBytesRate()
	{
		return messagesInBytesRate.rate(messagesInBytes);
	}

	public synchronized long getMessagesInCountRate()
	{
		// The count rate is rounded to a whole number of messages per second, e.g. 2.5 becomes 3.
		return Math.round(messagesInCountRate.rate(messagesInCount));
	}

	public synchronized double getMessagesOutBytesRate()
	{
		return messagesOutBytesRate.rate(messagesOutBytes);
	}

	public synchronized long getMessagesOutCountRate()
	{
		return Math.round(messagesOutCountRate.rate(messagesOutCount));
	}

	public synchronized double getFileOutBytesRate()
	{
		return fileOutBytesRate.rate(fileOutBytes);
	}
}
