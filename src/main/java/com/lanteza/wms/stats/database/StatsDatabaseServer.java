/*
 * Server statistics database over StatsEntryServer entries; the constructor only sets its class
 * name.
 */
package com.lanteza.wms.stats.database;

import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.stats.entry.StatsEntryServer;

public class StatsDatabaseServer
	extends StatsDatabase<StatsEntryServer>
{
	
	public StatsDatabaseServer()
	{
		this.className = Severity.concat(49 * 29, "");
	}
}
