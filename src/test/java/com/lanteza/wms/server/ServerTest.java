package com.lanteza.wms.server;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.logging.LogNotifyCalculateIncremental;
import com.lanteza.wms.stats.IStatsManager;
import com.lanteza.wms.stats.StatsManager;
import com.lanteza.wms.stream.MediaStreamBase;

import org.junit.Test;

public class ServerTest
{
	@Test
	public void aKeyThatDoesNotDecodeIsRefusedAndNothingIsRecorded()
	{
		MediaStreamBase.sinfo.clear();
		assertFalse(Server.decodeSS("ABCDE-FGHIJ-KLMNO-PQRST-UVWXY-0123456789abcdef"));
		assertFalse(Server.decodeSS(""));
		assertTrue(MediaStreamBase.sinfo.isEmpty());
	}

	@Test
	public void aStartedServerRunsTheStatsManagerAndSetsTheLogNotifier()
	{
		// what startServer starts behind the licence check (which no test passes)
		new Server().startMonitoring();
		IStatsManager stats = StatsManager.getInstance();
		try
		{
			assertTrue(Server.logNotifier instanceof LogNotifyCalculateIncremental);
			// MonitoringConfig's Enable defaults to true: collection is scheduled, and the REST
			// historic statistics find a database manager
			assertTrue(stats.isEnabled());
			assertNotNull(stats.getStatsDatabaseManager());
		}
		finally
		{
			stats.stopManager();
			Server.logNotifier = null;
		}
	}
}
