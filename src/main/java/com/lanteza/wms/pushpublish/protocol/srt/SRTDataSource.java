package com.lanteza.wms.pushpublish.protocol.srt;

/**
 * Source of the data an SRT caller session sends: opened when the session connects and closed when it disconnects
 * or restarts.
 */
public interface SRTDataSource
{
	/**
	 * Starts the source; the data is handed to the session as it comes.
	 *
	 * @return true when the source started
	 */
	public boolean createInputStream();

	/**
	 * Stops the source and releases what createInputStream started.
	 */
	public void destroyInputStream();
}
