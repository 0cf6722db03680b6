/*
 * A worker thread that keeps calling onIdle on each registered client and then sleeps for the rest
 * of its poll period. Registration, removal and halt are synchronized on the worker. Each cycle
 * copies the client list under the same lock, so clients can be added or removed while callbacks
 * run. It tracks the last and the longest cycle time and counts cycles that overran the period.
 */
package com.lanteza.wms.util;

import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class IdleWorkerUtil extends Thread
{
	private int pollFreq = 100;
	private int minimumWaitTime = 5;
	private boolean running = true;
	private List<IIdleNotify> idleClients = new ArrayList<IIdleNotify>();
	private int lastProcessingTime = 0;
	private int maxProcessingTime = 0;
	private int fellBehindCount = 0;
	private int index = 0;

	public IdleWorkerUtil(int index, int defaultFreq, @SuppressWarnings("unused") int minFreq)
	{
		// The thread name is a fixed prefix followed by the index.
		super(JSON.concat("", 72 + 27)+index);
		this.index = index;
		this.pollFreq = defaultFreq;
	}

	public synchronized void halt()
	{
		this.running = false;
	}
	
	@NoMBean
	public synchronized void registerIdleClient(IIdleNotify idleClient)
	{
		idleClients.add(idleClient);
	}
	
	@NoMBean
	public synchronized void unregisterIdleClient(IIdleNotify idleClient)
	{
		idleClients.remove(idleClient);
	}

	
	public int getMinimumWaitTime()
	{
		return minimumWaitTime;
	}

	public void setMinimumWaitTime(int wait)
	{
		minimumWaitTime = wait;
	}
	public int getIndex()
	{
		return index;
	}

	public int getLastProcessingTime()
	{
		return lastProcessingTime;
	}

	public boolean isRunning()
	{
		return this.running;
	}

	public int getFellBehindCount()
	{
		return this.fellBehindCount;
	}

	public int getMaxProcessingTime()
	{
		return this.maxProcessingTime;
	}
	
	public int getPollFreq()
	{
		return this.pollFreq;
	}

	public void setPollFreq(int pollFreq)
	{
		this.pollFreq = pollFreq;
	}

	@Override
	@NoMBean
	public void run()
	{
		while(true)
		{
			List<IIdleNotify> synchIdleClients = new ArrayList<IIdleNotify>();
			try
			{
				synchIdleClients.clear();
				synchronized (this)
				{
					synchIdleClients.addAll(idleClients);
				}

				// This one timestamp, taken before the loop, is passed to every client in the
				// cycle.
				long startTime = System.currentTimeMillis();
				
				for(IIdleNotify nextNotify : synchIdleClients)
				{
					if (nextNotify == null)
						continue;
					
					try
					{
						nextNotify.onIdle(startTime);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(IdleWorkerUtil.class).error(JSON.concat("", 31 * 27), e);	
					}
					
					// After halt, the cycle stops after the current client instead of running the
					// rest.
					if (!running)
						break;
				}
				
				lastProcessingTime = (int)(System.currentTimeMillis() - startTime);
				
				if (lastProcessingTime > maxProcessingTime)
					maxProcessingTime = lastProcessingTime;
				
				// With pollFreq 100 and a 30 ms cycle, the worker sleeps 70 ms. With a 98 ms
				// cycle, the 2 ms remainder is below a minimumWaitTime of 5, so it sleeps 5 ms and
				// fellBehindCount goes up.
				int overTime = pollFreq - lastProcessingTime;
				int minwait = getMinimumWaitTime();
				if (overTime < minwait)
				{
					fellBehindCount++;
					overTime = minwait;
				}
				
				if (!running)
					return;
				
				synchIdleClients.clear();
				if (overTime > 0)
					sleep(overTime);
				
				if (!running)
					return;
			}
			catch(InterruptedException ie)
			{
				// An interrupt is only logged and the loop goes on; the thread ends only through
				// the running checks that follow halt.
				WMSLoggerFactory.getLogger(IdleWorkerUtil.class).error(JSON.concat("", 51 * 55), ie);
			}
		}
	}
}
