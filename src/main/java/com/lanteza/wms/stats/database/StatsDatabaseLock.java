package com.lanteza.wms.stats.database;

import com.lanteza.wms.stats.database.file.IStatsFileDatabase;

/**
 * Shared state of one database file: the open file database and the number of users holding it.
 */
public class StatsDatabaseLock
{
	/**
	 * refCount counts the users holding db; it is not tied to whether db is set.
	 */
	private int refCount = 0;
	private IStatsFileDatabase db = null;

	/**
	 * Returns the new count, so a result of 1 marks the first holder.
	 */
	public int incrementRefcount()
	{
		return ++refCount;
	}

	/**
	 * Returns the new count, so a result of 0 marks the last holder leaving.
	 */
	public int decrementRefCount()
	{
		return --refCount;
	}

	public int getRefCount()
	{
		return refCount;
	}

	public IStatsFileDatabase getDb()
	{
		return db;
	}

	public void setDb(IStatsFileDatabase db)
	{
		this.db = db;
	}
}
