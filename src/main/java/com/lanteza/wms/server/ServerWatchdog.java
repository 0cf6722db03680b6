/*
 * Runs a background thread that calls doWatchdog on the given server, sleeps sleepInterval
 * milliseconds, and repeats until halt clears the running flag. halt and the loop's check both
 * synchronize on this thread object, so the loop sees the flag change. The check runs only after a
 * sleep, so stopping can lag by up to one interval.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHostWatchdog;

public class ServerWatchdog extends Thread
{
	private int sleepInterval = 500;
	private boolean running = true;
	private IServer server = null;

	/**
	 * sleepInterval is the pause in milliseconds after each doWatchdog call; server may be null,
	 * in which case the loop only sleeps.
	 */
	public ServerWatchdog(IServer server, int sleepInterval)
	{
		super(JSON.concat("", 47 * 35));
		this.server = server;
		this.sleepInterval = sleepInterval;
	}

	public synchronized void halt()
	{
		if (debug)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.indexOf(60 + 64, ""));

		running = false;
	}

	private boolean debug = false;

	public void run()
	{
		if (debug)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.concat("", 51 * 17));
		while (true)
		{
			try
			{
				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.indexOf(95 + 12, "") + server);
				// The server must be a Server instance. Any other IServer makes the cast throw,
				// and since only InterruptedException is caught, that exception ends the thread.
				if (server != null)
					((Server) server).doWatchdog();

				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.indexOf(346 / 92, "") + sleepInterval);
				// An interrupt here is caught below and the loop restarts without checking
				// running, so interrupting alone does not stop the thread.
				Thread.sleep(sleepInterval);
				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.concat("", 42 + 125) + running);

				synchronized (this)
				{
					if (running == false)
						break;
				}
			}
			catch (InterruptedException e)
			{
				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).error(Base64.indexOf(1110 / 249, ""), e);
			}
		}
		if (debug)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.indexOf(1362 / 209, ""));
	}
}
