package com.lanteza.util;

/**
 * Token bucket: a thread adds rate bytes per second to the bucket every fillFrequency
 * milliseconds, up to maxBucketSize (the rate itself when no maximum is set); writers take what
 * they may write from the bucket.
 */
public class BandwidthThrottlerTokenBased extends Thread implements IBandwidthThrottler
{
	private final Object lock = new Object();

	private long rate = 0;
	private long maxBucketSize = 0;
	private int fillFrequency = 100;
	private long bucketSize = 0;

	private long bytesGranted = 0;
	private long throughputWindowStart = 0;
	private long throughputWindowBytes = 0;
	private long throughput = 0;

	private volatile boolean running = true;

	public BandwidthThrottlerTokenBased()
	{
	}

	@Override
	public void run()
	{
		long lastFill = System.currentTimeMillis();
		synchronized (lock)
		{
			throughputWindowStart = lastFill;
		}

		while (running)
		{
			try
			{
				// At least 1 ms, so a fill frequency of 0 or below does not spin the loop.
				Thread.sleep(Math.max(1, fillFrequency));
			}
			catch (InterruptedException e)
			{
				// An interrupt from quit ends the thread at once, even mid-sleep.
				break;
			}

			long now = System.currentTimeMillis();
			synchronized (lock)
			{
				long maxSize = maxBucketSize > 0 ? maxBucketSize : rate;
				// Tokens are added by the time actually elapsed, not the set frequency, so late
				// wake-ups still add the right amount: rate 1000 over 100 ms adds 100. Integer
				// division drops the remainder each round: rate 5 over 100 ms adds 0.
				bucketSize = Math.min(maxSize, bucketSize + (rate * (now - lastFill)) / 1000);

				long windowTime = now - throughputWindowStart;
				if (windowTime >= 1000)
				{
					// Bytes granted since the window opened, per second of window: 50000 bytes
					// over 1250 ms gives 40000.
					throughput = ((bytesGranted - throughputWindowBytes) * 1000) / windowTime;
					throughputWindowBytes = bytesGranted;
					throughputWindowStart = now;
				}
			}
			lastFill = now;
		}
	}

	@Override
	public long getByteAllocation(long requested)
	{
		synchronized (lock)
		{
			// Never more than the bucket holds and never below 0, so a caller may get less than it
			// asked for, or 0.
			long granted = Math.max(0, Math.min(requested, bucketSize));
			bucketSize -= granted;
			bytesGranted += granted;
			return granted;
		}
	}

	/**
	 * Only stops the fill thread; tokens already in the bucket can still be taken.
	 */
	public void quit()
	{
		running = false;
		interrupt();
	}

	/**
	 * Bytes per second.
	 */
	public long getRate()
	{
		synchronized (lock)
		{
			return rate;
		}
	}

	public void setRate(long rate)
	{
		synchronized (lock)
		{
			this.rate = rate;
		}
	}

	public long getMaxBucketSize()
	{
		synchronized (lock)
		{
			return maxBucketSize;
		}
	}

	public void setMaxBucketSize(long maxBucketSize)
	{
		synchronized (lock)
		{
			this.maxBucketSize = maxBucketSize;
		}
	}

	public void setFillFrequency(int fillFrequency)
	{
		this.fillFrequency = fillFrequency;
	}

	public long getBucketSize()
	{
		synchronized (lock)
		{
			return bucketSize;
		}
	}

	/**
	 * Bytes per second handed out over the last second.
	 */
	public long getThroughput()
	{
		synchronized (lock)
		{
			return throughput;
		}
	}
}
