package org.apache.mina.filter.executor;

import java.util.concurrent.Executor;

/**
 * Hands the events of an ExecutorFilter on to the server's own executor.
 */
public class ExecutorExecutor implements Executor
{
	private Executor executor = null;

	public ExecutorExecutor(Executor executor)
	{
		this.executor = executor;
	}

	public void execute(Runnable command)
	{
		// executor must not be null, or the first event fails here.
		executor.execute(command);
	}
}
