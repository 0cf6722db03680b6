/*
 * Runs an IDvrConverterWorker on its own thread, calling work() repeatedly with a 125 ms sleep
 * between calls until quit() is requested, then calls workStop() and ends. The flags are guarded
 * by the worker's own write lock.
 */
package com.lanteza.wms.dvr.converter;

public class DvrConverterWorker extends Thread
{

	private boolean				running			= true;

	private boolean				quitRequested	= false;

	private IDvrConverterWorker	worker			= null;

	private int					sleepInterval	= 125;

	private Object				lock			= null;

	DvrConverterWorker(IDvrConverterWorker worker)
	{
		this.worker = worker;
		// Shares the worker's lock, so flag checks wait for any other code holding that lock.
		this.lock = worker.getWriteLock();
	}

	public void quit()
	{
		synchronized (lock)
		{
			quitRequested = true;
		}
	}

	public boolean running()
	{
		synchronized (lock)
		{
			return running;
		}
	}

	@Override
	public void run()
	{
		while (true)
		{
			synchronized (lock)
			{
				if (quitRequested)
				{
					running = false;
					worker.workStop();
					return;
				}
			}

			// Runs outside the lock, so a quit request takes effect only after the current work()
			// call and the following sleep finish.
			worker.work();

			try
			{
				sleep(sleepInterval);
			}
			catch (Exception ex)
			{

			}
		}
	}
}
