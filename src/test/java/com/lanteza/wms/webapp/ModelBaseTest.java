package com.lanteza.wms.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ModelBaseTest
{
	/**
	 * A model whose server data has a version the test sets, and no REST configs.
	 */
	static class VersionedModel extends ModelBase
	{
		long serverVersion = 1;
		boolean warnings = false;
		int loads = 0;

		@Override
		public boolean loadRESTObjects()
		{
			loads++;
			return true;
		}

		@Override
		public long getDataVersion()
		{
			return serverVersion;
		}

		@Override
		public boolean hasWarnings()
		{
			return warnings;
		}
	}

	@Test
	public void commitRefusesWhenServerDataChangedSinceLoad()
	{
		VersionedModel model = new VersionedModel();
		model.loadUIData();
		assertTrue(model.commitUIData());

		model.serverVersion = 2;
		assertFalse(model.commitUIData());
	}

	@Test
	public void newEntryCommitsWithoutFetching()
	{
		VersionedModel model = new VersionedModel();
		model.setAction("new");
		model.serverVersion = 5;
		assertTrue(model.commitUIData());
		assertEquals(0, model.loads);
	}

	@Test
	public void saveIsRefusedWhileWarningsAreNotIgnored()
	{
		VersionedModel model = new VersionedModel();
		model.warnings = true;
		assertFalse(model.saveData(null, null).isSuccess());

		model.setIgnoreWarnings(true);
		assertTrue(model.saveData(null, null).isSuccess());
	}

	@Test
	public void messageKeysAreResolvedFromTheBundle()
	{
		assertEquals("The passwords do not match. {no.such.key}", ModelBase.resolveMessage("{streamFiles.StreamFile.sourceControlPassword.mismatch} {no.such.key}"));
	}
}
