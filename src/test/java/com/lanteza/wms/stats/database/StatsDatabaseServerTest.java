package com.lanteza.wms.stats.database;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.stats.entry.StatsEntry;
import com.lanteza.wms.stats.entry.StatsEntryServer;

import java.io.File;

import org.joda.time.DateTime;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StatsDatabaseServerTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void theDatabaseFileIsNeverWrittenSoAnEntryCannotBeStoredOrReadBack() throws Exception
	{
		File file = new File(folder.getRoot(), "server.stats");
		StatsDatabaseServer db = new StatsDatabaseServer();
		db.create(file.getPath(), 4);
		// StatsFileDatabase opens its RandomAccessFile with a hidden mode string: the
		// constructor refuses it, so no file is made and the database cannot be opened
		assertFalse(file.exists());
		db.setFilename(file.getPath());
		assertFalse(db.open());

		DateTime now = new DateTime();
		StatsEntryServer entry = new StatsEntryServer(now);
		entry.setBandwidthIn(1234);
		// A write to a database that never opened returns false instead of throwing.
		assertFalse(db.write(0, new StatsEntry[] { entry }));
		// The window runs one minute either side of the entry's time, so a stored entry would fall
		// inside it.
		assertTrue(db.read(0, 0, now.minusMinutes(1), now.plusMinutes(1)).isEmpty());
		// close has to be callable on a database that never opened.
		db.close();
	}
}
