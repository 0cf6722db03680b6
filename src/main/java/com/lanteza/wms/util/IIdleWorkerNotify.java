package com.lanteza.wms.util;

/**
 * Listener told when IdleWorkersUtil starts and halts each of its idle worker threads.
 */
public interface IIdleWorkerNotify
{
	/**
	 * Called after the worker thread has been started.
	 */
	public void onIdleWorkerCreate(IdleWorkerUtil idleWorker);

	/**
	 * Called after halt, even if halt threw.
	 */
	public void onIdleWorkerDestroy(IdleWorkerUtil idleWorker);
}
