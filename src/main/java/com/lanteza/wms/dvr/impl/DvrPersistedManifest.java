package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrManifestBase;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;

import java.util.List;

/**
 * The manifest of a recorded DVR stream: entries added to it are written to the stream's storage
 * through its manifest persister.
 */
public class DvrPersistedManifest extends DvrManifestBase
{
	private IDvrManifestPersister persister = null;

	public DvrPersistedManifest(DvrRecordableStreamStore streamStore, IDvrManifestPersister persister)
	{
		super(streamStore);
		this.persister = persister;
	}

	// a new manifest also writes the stream's main manifest unless there is one
	@Override
	public void initialize()
	{
		super.initialize();
		// false is the opposite of persistManifest's true: on a new manifest, a main manifest
		// already in storage is left as it is.
		persister.persistMainManifest(false);
	}

	@Override
	protected void persistManifest()
	{
		// true lets the persister write the main manifest even when one already exists.
		persister.persistMainManifest(true);
	}

	@Override
	protected void persistEntries(List<DvrManifestEntry> entries)
	{
		// Each batch of entries goes to the persister as one manifest record.
		persister.persistManifestRecord(entries);
	}
}
