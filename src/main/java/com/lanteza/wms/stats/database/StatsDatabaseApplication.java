/*
 * Statistics database whose entries are StatsEntryApplication objects; its constructor sets its
 * own log prefix.
 */
package com.lanteza.wms.stats.database;

import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.stats.entry.StatsEntryApplication;

public class StatsDatabaseApplication extends StatsDatabase<StatsEntryApplication>
{
	public StatsDatabaseApplication()
	{
		className = Severity.concat(59*17, "");	
	}
}
