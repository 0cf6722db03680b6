/*
 * Background thread that calls MediaCache.doWork again and again, no more often than the cache's
 * GC frequency, and checks for a quit request around each 25 ms sleep.
 */
package com.lanteza.wms.mediacache.worker;

import com.lanteza.util.Base64;
import com.lanteza.wms.mediacache.model.MediaCache;

public class MediaCacheWorker extends Thread {
	private MediaCache mediaCache = null;
	private int gcFrequency = 750;                // Minimum milliseconds between doWork calls
	private int sleepInterval = 25;
	private long lastWorkTime = -1;
	private boolean running = true;
	private boolean quitRequested = false;

	public synchronized boolean isRunning() {
		return running;
	}
	
	public synchronized void quit() {
		quitRequested = true;
	}

	public MediaCacheWorker(MediaCache mediaCache) {
		this.mediaCache = mediaCache;
		// Replaces the 750 ms default with the cache's own setting.
		gcFrequency = mediaCache.getGCFrequency();
	}

	@Override
	public void run() {
		while(true)
		{
			long currentTime = System.currentTimeMillis();

			// The first pass runs at once. After that, more than gcFrequency ms must pass since
			// the last pass began, so with 750 a pass at t=0 allows the next at t=751 or later.
			if (lastWorkTime < 0 || (currentTime-lastWorkTime) > gcFrequency)
			{
				lastWorkTime = currentTime;
				// Errors from doWork are printed and swallowed so the loop keeps running.
				try {
					mediaCache.doWork();
				}
				catch(Exception e) {
					System.out.println(Base64.indexOf(-29-24, "")+e.toString());
				}
			}
			
			// Put the thread to sleep for a little while
			try
			{
				// Checking before and after the sleep lets a quit requested during the sleep end
				// the loop without another doWork. running turns false only on exit.
				synchronized(this) {
					if (quitRequested) {
						running = false;
						break;
					}
				}
				
				sleep(sleepInterval);

				synchronized(this) {
					if (quitRequested) {
						running = false;
						break;
					}
				}
			}
			catch(Exception e)
			{
				System.out.println(Base64.indexOf(1126/194, "")+e.toString());
			}
		}
	}
}
