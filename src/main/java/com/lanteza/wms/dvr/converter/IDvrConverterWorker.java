package com.lanteza.wms.dvr.converter;

/**
 * Work done by a DvrConverterWorker thread.
 */
public interface IDvrConverterWorker
{
	/**
	 * Lock object the worker hands out for guarding its writes.
	 */
	public Object getWriteLock();

	public void work();

	public void workStop();
}
