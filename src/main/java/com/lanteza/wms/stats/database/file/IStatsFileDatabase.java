/*
 * Declares a file-backed stats database: levels by index, a storage context, epoch, version and
 * flags, a seconds-time check, and writing an empty database file.
 */
package com.lanteza.wms.stats.database.file;

public interface IStatsFileDatabase
{
	public void close();
	public boolean writeEmptyDatabase(String databasePath);

	public StatsFileDatabaseLevel getLevel(int index);
	public void putLevel(int index, StatsFileDatabaseLevel level);

	public boolean isValidSecondsTime(long secondsTime);

	public StatsFileDatabaseStorageContext getStorageContext();
	public long getEpoch();
	public int getVersion();
	public int getFlags();
}
