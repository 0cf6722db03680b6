package com.lanteza.wms.dvr;

/**
 * Removes the entries of a DVR stream store that fall out of its DVR window.
 */
public interface IDvrPurgeController
{
	public void init(IDvrStreamStore streamStore);

	public long getCurrentTime();

	public void setCurrentDvrTime(long dvrTime);

	public long getLastPurgeTime();
}
