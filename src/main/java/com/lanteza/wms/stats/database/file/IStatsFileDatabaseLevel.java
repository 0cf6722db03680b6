/*
 * Declares one level of a stats file database, with rows keyed by time. Each row has fieldCount
 * fields of bytesPerField bytes across tableCount tables, within a maximum row count. Lookups by
 * time or row report through a StatsFileDatabaseTime and return whether one was found. Rows are
 * written by time from int arrays and read back as raw bytes into a caller's array at an offset,
 * with deletes of all rows or from a row.
 */
package com.lanteza.wms.stats.database.file;

public interface IStatsFileDatabaseLevel
{
	public int getLevelIndex();
	public void dropIndexData();

	public boolean findTime(long t, StatsFileDatabaseTime timeEntry);
	public boolean getFirstTime(StatsFileDatabaseTime timeEntry);
	public boolean getLastTime(StatsFileDatabaseTime timeEntry);
	public boolean getTime(int row, StatsFileDatabaseTime timeEntry);
	public int getTimes(int startRow, int rowCount, long[] times);
	public long getLastWriteTime();

	public boolean deleteRowsAll();
	public boolean deleteRows(int row);

	public int getRowStorageSize();
	public boolean readRows(int table, int row, int rowCount, byte[] dataArray, int dataOffset);
	public boolean writeRow(long t, int[] dataArray);
	public boolean writeRow(long t, int[][] dataArray);

	public int getRowCountMax();
	public void setRowCountMax(int rowCountMax);
	public int getFieldCount();
	public void setFieldCount(int fieldCount);
	public int getTableCount();
	public void setTableCount(int tableCount);
	public int getBytesPerField();
	public void setBytesPerField(int bytesPerField);
	public int getTimeIncrement();
	public void setTimeIncrement(int timeIncrement);
	public int getTimeIndexFactor();
	public void setTimeIndexFactor(int timeIndexFactor);
	public int getRowCountCurrent();
	public int getVersion();
	public int getFlags();
}
