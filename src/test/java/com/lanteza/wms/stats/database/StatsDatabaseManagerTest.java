package com.lanteza.wms.stats.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StatsDatabaseManagerTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void theStorageNeverBecomesAvailableSoNoEntryIsWritten() throws Exception
	{
		// StatsManager writes queued entries only while its database manager has storage
		StatsDatabaseManager manager = new StatsDatabaseManager();
		// Before any storage root is set, the manager reports no storage.
		assertFalse(manager.isStorageAvailable());

		// the storage check makes a temporary file whose prefix is a hidden (empty) string:
		// File.createTempFile refuses it, so the storage stays unavailable and the folder empty
		File root = new File(folder.getRoot(), "stats");
		// listFiles returns null for a missing directory, so the check below also requires that
		// the stats folder was created.
		manager.setStorageRoot(root.getPath());
		assertFalse(manager.isStorageAvailable());
		assertEquals(0, root.listFiles().length);
	}
}
