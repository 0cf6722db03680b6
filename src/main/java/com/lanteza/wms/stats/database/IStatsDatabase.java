/*
 * Declares a stats database typed by its StatsEntry kind: open and close, reading entries of one
 * level and table over a time range, and writing entries to a level.
 */
package com.lanteza.wms.stats.database;

import com.lanteza.wms.stats.entry.StatsEntry;

import java.util.List;

import org.joda.time.DateTime;

public interface IStatsDatabase<T extends StatsEntry>
{
	public String getFilename();

	public boolean open();
	public void close();

	public List<T> read(int levelIndex, int tableIndex, DateTime dtStartTime, DateTime dtEndTime);
	public boolean write(int levelIndex, StatsEntry[] values);

	public void setDebugLogging(boolean debug);
}
