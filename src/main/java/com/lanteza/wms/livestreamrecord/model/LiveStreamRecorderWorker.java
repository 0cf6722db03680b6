package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * The thread that drives a live stream recorder: calls its work() until told to quit, then its
 * workStop().
 */
public class LiveStreamRecorderWorker extends Thread
{
	private static final Class<LiveStreamRecorderWorker> logClass = LiveStreamRecorderWorker.class;

	// pause between two passes over the stream's packets
	private static final long WORK_INTERVAL = 50;

	private LiveStreamRecorderBase recorder = null;

	/**
	 * Both flags are volatile, so quit() from another thread reaches the loop and running() sees
	 * the end.
	 */
	private volatile boolean quit = false;

	private volatile boolean running = true;

	public LiveStreamRecorderWorker(LiveStreamRecorderBase recorder)
	{
		super("LiveStreamRecorderWorker");
		this.recorder = recorder;
	}

	@Override
	public void run()
	{
		try
		{
			while (!quit)
			{
				try
				{
					// A failing pass is logged and the loop goes on.
					recorder.work();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(logClass).error("LiveStreamRecorderWorker.run: ", e);
				}

				if (quit)
					break;

				try
				{
					Thread.sleep(WORK_INTERVAL);
				}
				catch (InterruptedException e)
				{
					// An interrupt ends the loop; workStop() still runs in the finally block.
					break;
				}
			}
		}
		finally
		{
			try
			{
				recorder.workStop();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error("LiveStreamRecorderWorker.run: ", e);
			}
			running = false;
		}
	}

	/**
	 * Asks the thread to stop after its current pass.
	 */
	public void quit()
	{
		quit = true;
	}

	/**
	 * True until the thread has finished (including the recorder's workStop()).
	 */
	public boolean running()
	{
		return running;
	}
}
