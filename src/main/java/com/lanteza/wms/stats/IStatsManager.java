/*
 * Declares the stats manager's lifecycle, started with the server and later stopped. It also
 * covers the database manager it uses, debug logging and rollup of a given database.
 */
package com.lanteza.wms.stats;

import com.lanteza.wms.server.IServer;
import com.lanteza.wms.stats.database.IStatsDatabase;
import com.lanteza.wms.stats.database.IStatsDatabaseManager;

public interface IStatsManager
{
	public void startManager(IServer server);
	public void stopManager();
	public boolean isEnabled();

	public void setStatsDatabaseManager(IStatsDatabaseManager statsDatabaseManager);
	public IStatsDatabaseManager getStatsDatabaseManager();

	public void setDebugLogging(boolean enable);

	public void rollup(IStatsDatabase<?> database);
}
