package com.lanteza.io;

/**
 * A read or write job run by IOScheduler; the scheduler sets its state (1 = queued to run).
 */
public interface IIORequest
{
	public void setState(int state);
}
