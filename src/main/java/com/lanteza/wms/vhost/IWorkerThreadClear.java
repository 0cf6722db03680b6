package com.lanteza.wms.vhost;

/**
 * Worker thread whose vhost, client and application context can be dropped when it is handed back
 * to its pool.
 */
public interface IWorkerThreadClear
{
	/**
	 * Called after every task on a pooled thread. The thread must come out ready for an unrelated
	 * next task.
	 */
	public void clear();
}
