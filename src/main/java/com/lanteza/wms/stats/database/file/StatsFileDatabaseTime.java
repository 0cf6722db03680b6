package com.lanteza.wms.stats.database.file;

/**
 * A row of a level's time table and its time in epoch seconds (-1 when not found).
 */
public class StatsFileDatabaseTime
{
	/**
	 * Both stay -1 until a lookup fills them, so -1 reads as not found.
	 */
	public long time = -1;
	public int row = -1;

	public StatsFileDatabaseTime()
	{
	}
}
