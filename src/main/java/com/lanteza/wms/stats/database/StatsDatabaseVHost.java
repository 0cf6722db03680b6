/*
 * Virtual-host statistics database over StatsEntryVHost entries; the constructor only sets its
 * class name.
 */
package com.lanteza.wms.stats.database;

import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.stats.entry.StatsEntryVHost;

public class StatsDatabaseVHost
	extends StatsDatabase<StatsEntryVHost>
{
	
	public StatsDatabaseVHost()
	{
		this.className = Utils.startsWith("", -8 - -2);
	}
}
