/*
 * Runs a fixed pool of idle-worker threads and spreads registered idle clients across them, always
 * giving a new client to the worker that currently has the fewest. The three settings must be set
 * before start(), which reads them once to build the threads and the per-worker client counts.
 * clientWorkerMap remembers each client's worker so unregistering reaches the same thread.
 * Listeners are told when each worker is created in start() and destroyed in halt(). After halt(),
 * or before start(), registering does nothing, while unregistering still forgets the client.
 */
package com.lanteza.wms.util;

import com.lanteza.util.NoMBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class IdleWorkersUtil
{
    /**
     * Read only by start(); changing them afterwards has no effect until the next start().
     */
    private int workerCount                                 = 0;
    private int pollFreq                                    = 0;
    private int minimumWaitTime                             = 0;

    /**
     * Maps each registered client to the index of the worker it was given, so unregisterIdleClient
     * can find that worker without searching.
     */
    private Map<IIdleNotify, Integer> clientWorkerMap      = new HashMap<IIdleNotify, Integer>();

    private IdleWorkerUtil workers[]                       = null;

    /**
     * Parallel to workers: entry n is the number of clients currently assigned to workers[n], kept
     * by register and unregister to balance the load.
     */
    private int workerClientCounts[]                        = null;

	/**
	 * Guarded by synchronizing on the list itself rather than on this object, so listener changes
	 * do not contend with client registration.
	 */
	private List idleWorkerListeners = new ArrayList();

	public IdleWorkersUtil()
	{
	}
	
    public void start()
    {
    	// Fresh arrays on each start, so all counts begin at zero.
    	workers = new IdleWorkerUtil[workerCount];
        workerClientCounts = new int[workerCount];
        for(int w=0;w<workers.length;w++)
        {
            workers[w] = new IdleWorkerUtil(w,pollFreq,minimumWaitTime);
            workers[w].setPriority(Thread.MAX_PRIORITY);
            // Daemon threads do not keep the JVM alive if halt() is never called.
            workers[w].setDaemon(true);
            workers[w].start();
            // Listeners are notified only after the thread has started.
            notifyIdleWorkerCreate(workers[w]);
        }
    }
    
    /**
     * Each worker is halted in turn; an exception from one is swallowed so the remaining workers
     * are still halted and every worker still produces a destroy notification.
     */
    public void halt()
    {
        if(workers != null)
        {
            for(int w=0;w<workers.length;w++)
            {
                try
                {
                    workers[w].halt();
                }
                catch(Exception e)
                {
                }
                
                notifyIdleWorkerDestroy(workers[w]);
            }
        }
        // Nulling workers turns later registrations into no-ops.
        workers = null;
    }

    /**
     * Scans for the worker with the smallest client count; the strict < keeps the lowest index on
     * ties, so counts [2,1,1] pick index 1.
     */
    public synchronized void registerIdleClient(IIdleNotify client)
    {
        if(workers != null)
        {
	        int shortestLength = workerClientCounts[0];
	        int m=0;
	        for(int n=1;n<workers.length;n++)
	        {
	            if (workerClientCounts[n]<shortestLength)
	            {
	                shortestLength = workerClientCounts[n];
	                m=n;
	            }
	        }
	        clientWorkerMap.put(client, new Integer(m));
	        workers[m].registerIdleClient(client);
	        workerClientCounts[m]++;
        }
	}

	public synchronized void unregisterIdleClient(IIdleNotify client)
	{
        // The map entry is removed even when the pool is halted; the worker call and count update
        // happen only while workers exist.
        Integer m = clientWorkerMap.remove(client);
        if(m!=null)
        {
            int i = m.intValue();
            if(workers != null)
            {
	            workers[i].unregisterIdleClient(client);
	            workerClientCounts[i]--;
            }
        }
	}
    
    public int getPollFreq() {
        return pollFreq;
    }
    public void setPollFreq(int pollFreq) {
        this.pollFreq = pollFreq;
    }
    public int getMinimumWaitTime() {
        return minimumWaitTime;
    }
    public void setMinimumWaitTime(int minimumWaitTime) {
        this.minimumWaitTime = minimumWaitTime;
    }
    public int getWorkerCount() {
        return workerCount;
    }
    public void setWorkerCount(int workerCount) {
        this.workerCount = workerCount;
    }

    @NoMBean
	public void addIdleWorkerListener(IIdleWorkerNotify listener)
    {
    	synchronized(idleWorkerListeners)
    	{
    		idleWorkerListeners.add(listener);
    	}
    }
    
    @NoMBean
	public void removeIdleWorkerListener(IIdleWorkerNotify listener)
    {
    	synchronized(idleWorkerListeners)
    	{
    		idleWorkerListeners.remove(listener);
    	}
    }

	@NoMBean
	public void notifyIdleWorkerCreate(IdleWorkerUtil worker)
	{
		List tmpListenerList=null;
		// Copies the listeners under the lock and calls them outside it, so a callback can add or
		// remove listeners without a concurrent-modification error and without holding the lock.
		synchronized(idleWorkerListeners) { tmpListenerList = new ArrayList(idleWorkerListeners); }
		for(Iterator iter = tmpListenerList.iterator();iter.hasNext();) ((IIdleWorkerNotify)iter.next()).onIdleWorkerCreate(worker);
	}
	
	@NoMBean
	public void notifyIdleWorkerDestroy(IdleWorkerUtil worker)
	{
		List tmpListenerList=null;
		synchronized(idleWorkerListeners) { tmpListenerList = new ArrayList(idleWorkerListeners); }
		for(Iterator iter = tmpListenerList.iterator();iter.hasNext();) ((IIdleWorkerNotify)iter.next()).onIdleWorkerDestroy(worker);
	}
}
