package com.lanteza.wms.dvr;

import java.util.SortedSet;

/**
 * Loads the recordings a DVR stream manager finds in its storage.
 */
public interface IDvrRecordingsLoader
{
	public void init(IDvrStreamManager dvrMgr);

	public void loadArchivedRecordings();

	public boolean shouldLoadStream(String streamName, SortedSet<Integer> streamVersions);

	/**
	 * Unlike shouldLoadStream, this is asked for one version with the full version set.
	 */
	public boolean shouldLoadStreamVersion(String streamName, Integer streamVersion, SortedSet<Integer> streamVersions);
}
