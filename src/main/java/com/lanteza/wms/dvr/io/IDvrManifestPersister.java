package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.List;
import java.util.SortedSet;

/**
 * Writes the manifests of a DVR stream store to its file system.
 */
public interface IDvrManifestPersister
{
	/**
	 * Binds the persister to the file system and the stream store whose manifests it writes.
	 */
	public void init(IApplicationInstance appInstance, IDvrFileSystem fileSystem, IDvrStreamStore store);

	public void persistMainManifest(boolean overwrite);

	public void persistManifestRecord(List<DvrManifestEntry> manifestEntries);

	public void purgeIndividualManifests(SortedSet<String> chunkGroupIdentifiers);
}
