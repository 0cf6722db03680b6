package com.lanteza.wms.stats.database;

public interface IStatsDatabaseManager
{
	public void setStorageRoot(String path);
	public boolean isStorageAvailable();
	public void checkStorage();

	// the databases are returned raw: callers read them with the entry type of the level they ask for
	@SuppressWarnings("rawtypes")
	public IStatsDatabase applicationGetDatabase(String vhostName, String appName);
	@SuppressWarnings("rawtypes")
	public IStatsDatabase vhostGetDatabase(String vhostName);
	@SuppressWarnings("rawtypes")
	public IStatsDatabase serverGetDatabase();
	@SuppressWarnings("rawtypes")
	public IStatsDatabase machineGetDatabase();

	/**
	 * Each delete targets the database of one scope: server, machine, virtual host or application.
	 */
	public void serverDeleteDatabase();
	public void machineDeleteDatabase();
	public void vhostDeleteDatabase(String vhostName);
	public void applicationDeleteDatabase(String vhostName, String appName);

	public void setDebugLogging(boolean val);
}
