package com.lanteza.util;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Proportional-integral-derivative controller on its own thread: every sample window it reads the
 * process value, takes error = setPoint - processValue and sets the manipulated variable to
 * pGain * error + iGain * (sum of errors) + dGain * (error - previous error). With instrumentation
 * enabled the samples are kept and dumpInstrumentation() logs them.
 */
public class PIDController implements Runnable
{
	private final float setPoint;
	private final IProcessValueFetcher fetcher;
	/**
	 * The time between samples in milliseconds; run() treats anything below 1 as 1.
	 */
	private final long sampleWindow;

	private float pGain = 1.0f;
	private float iGain = 0.0f;
	private float dGain = 0.0f;
	private int instrumentationLevel = 0;

	private final Object lock = new Object();
	private float manipulatedVariable = 0.0f;
	/**
	 * The running sum of every error since the first sample; nothing resets it, not even a
	 * restart.
	 */
	private float integral = 0.0f;
	private float lastError = 0.0f;
	private boolean firstSample = true;
	private final List<String> samples = new ArrayList<String>();

	private Thread thread = null;
	private volatile boolean running = false;

	public PIDController(float setPoint, IProcessValueFetcher fetcher, long sampleWindow)
	{
		this.setPoint = setPoint;
		this.fetcher = fetcher;
		this.sampleWindow = sampleWindow;
	}

	public PIDController setPGain(float pGain)
	{
		this.pGain = pGain;
		return this;
	}

	public PIDController setIGain(float iGain)
	{
		this.iGain = iGain;
		return this;
	}

	public PIDController setDGain(float dGain)
	{
		this.dGain = dGain;
		return this;
	}

	/**
	 * Level 0 keeps nothing; above 0 each sample is recorded.
	 */
	public PIDController enableInstrumentation(int level)
	{
		this.instrumentationLevel = level;
		return this;
	}

	public void start()
	{
		synchronized (lock)
		{
			// A second start() while running does nothing; after shutdown() a new thread may
			// start, and it keeps the old integral.
			if (thread != null)
				return;
			running = true;
			thread = new Thread(this, "PIDController");
			// A daemon thread, so a controller that is never shut down does not keep the JVM
			// alive.
			thread.setDaemon(true);
			thread.start();
		}
	}

	public void shutdown()
	{
		Thread t = null;
		synchronized (lock)
		{
			running = false;
			t = thread;
			thread = null;
		}
		// The interrupt ends the sleep at once, so the loop stops without waiting out a full
		// window.
		if (t != null)
			t.interrupt();
	}

	@Override
	public void run()
	{
		while (running)
		{
			sample();
			try
			{
				Thread.sleep(Math.max(1, sampleWindow));
			}
			catch (InterruptedException e)
			{
				break;
			}
		}
	}

	/**
	 * Takes one sample and updates the manipulated variable.
	 */
	void sample()
	{
		// Fetched outside the lock so a slow fetch does not block getManipulatedVariable().
		float processValue = fetcher.fetch();
		synchronized (lock)
		{
			float error = setPoint - processValue;
			integral += error;
			// The first sample has no previous error, so its derivative is 0 instead of a jump
			// from 0.
			float derivative = firstSample ? 0.0f : error - lastError;
			firstSample = false;
			lastError = error;
			// With setPoint 10, pv 7 and gains 1, 0.5 and 0 on the first sample: error 3, integral
			// 3, mv 3 + 1.5 = 4.5.
			manipulatedVariable = pGain * error + iGain * integral + dGain * derivative;

			if (instrumentationLevel > 0)
				samples.add(System.currentTimeMillis() + " pv=" + processValue + " error=" + error + " integral=" + integral + " derivative=" + derivative + " mv=" + manipulatedVariable);
		}
	}

	public float getManipulatedVariable()
	{
		synchronized (lock)
		{
			return manipulatedVariable;
		}
	}

	public void dumpInstrumentation()
	{
		List<String> lines = null;
		synchronized (lock)
		{
			if (samples.isEmpty())
				return;
			// Copied and cleared under the lock; the logging happens after the lock is released.
			lines = new ArrayList<String>(samples);
			samples.clear();
		}
		Logger logger = Logger.getLogger(PIDController.class);
		for (String line : lines)
			logger.info("PIDController: " + line);
	}
}
