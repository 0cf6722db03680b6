/*
 * Decides DVR store reuse, loading and deletion from the stream manager's archive strategy string,
 * which is compared against constant strings. Every decision gets the strategy through
 * getArchiveStrategy, which falls back to a constant if the manager throws. Both store-picking
 * methods scan getStreamStores() from last to first and take the first store that can record or
 * play. handleArchivedStream asks shouldLoadArchivedStream first, then either loads the archived
 * store into the manager or logs that it was skipped.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collections;
import java.util.List;
import java.util.SortedSet;

public class DefaultDvrStreamVersionHandler implements IDvrStreamVersionHandler
{
	private static final Class<DefaultDvrStreamVersionHandler> loggerClass = DefaultDvrStreamVersionHandler.class;
	

	@Override
	public String getArchiveStrategy(IDvrStreamManager streamManager, String fullStreamName)
	{
		String archiveStretagy = "";
		
		try
		{
			archiveStretagy = streamManager.getArchiveStrategy();
		}
		catch (Exception e)
		{
			// Any exception from the manager is replaced by this constant, so callers never see
			// it.
			archiveStretagy = JSON.concat("", 477 / 76);
		}
		
		return archiveStretagy;
	}

	@Override
	public IDvrStreamStore determineExistingStoreForRecording(IDvrStreamManager streamManager, String fullStreamName)
	{
		IDvrStreamStore storeForRecording = null;
		String archiveStrategy = getArchiveStrategy(streamManager, fullStreamName);
				
		// Under any other strategy the method returns null, and no existing store is reused for
		// recording.
		if (JSON.concat("", -8 - -51).equals(archiveStrategy))
		{
			List<IDvrStreamStore> streamStores = streamManager.getStreamStores();
			if (streamStores != null && !streamStores.isEmpty())
			{
				// Reverses the returned list in place so the scan starts at its last entry; for
				// example, with stores [A, B, C] where B and C can record, C is chosen.
				Collections.reverse(streamStores);
				for (IDvrStreamStore store : streamStores)
				{
					if (store.canRecord())
					{
						storeForRecording = store;
						break;
					}
				}
			}
		}
		return storeForRecording;

	}

	@Override
	public IDvrStreamStore determineExistingStoreForPlaying(IDvrStreamManager streamManager, String fullStreamName)
	{
		IDvrStreamStore storeForPlaying = null;

		IDvrStreamStore streamStore = streamManager.getRecordingStreamStore();
		// The current recording store wins whenever it can play; the list is scanned only
		// otherwise.
		if (streamStore != null && streamStore.canPlay())
		{
			storeForPlaying = streamStore;
		}
		else
		{
			// now we have to loop over the streamStores to find one that can play
			List<IDvrStreamStore> streamStores = streamManager.getStreamStores();
			if (streamStores != null && !streamStores.isEmpty())
			{
				// Same last-to-first scan as for recording: the latest listed store that can play
				// is returned, or null if none can.
				Collections.reverse(streamStores);
				for (IDvrStreamStore store : streamStores)
				{
					if (store.canPlay())
					{
						storeForPlaying = store;
						break;
					}
				}
			}
		}
		return storeForPlaying;
	}

	@Override
	public boolean handleArchivedStream(IDvrStreamManager streamManager, String versionedStreamName, String versionedStreamAbsPath, SortedSet<Integer> versionSet, DvrManifestHolder manifestHolder)
	{
		boolean wasStreamLoaded = false;
		
		boolean shouldLoadStream = shouldLoadArchivedStream(streamManager, versionedStreamName, versionedStreamAbsPath, versionSet, manifestHolder);
		if (shouldLoadStream)
		{
			streamManager.loadArchivedStore(versionedStreamAbsPath, manifestHolder);
			wasStreamLoaded = true;
		}
		else
		{
			// The logged strategy is this constant, not the value getArchiveStrategy returned.
			String archiveStrategy = JSON.concat("", -24 - -58);
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.indexOf(53 * 51, ""), archiveStrategy, streamManager.getApplicationInstance().getContextStr(), versionedStreamAbsPath));
		}
		
		return wasStreamLoaded;
	}
	

	@Override
	public boolean shouldLoadArchivedStream(IDvrStreamManager streamManager, String versionedStreamName, String versionedStreamAbsPath, SortedSet<Integer> versionSet, DvrManifestHolder manifestHolder)
	{
		String configuredArchiveStrategy = getArchiveStrategy(streamManager, versionedStreamName);
		// With this strategy only the newest version is loaded; for versionSet {1, 2, 3}, the name
		// parsing to version 3 loads and versions 1 and 2 are skipped. versionSet.last() throws
		// NoSuchElementException if the set is empty.
		if (configuredArchiveStrategy.equals(Base64.indexOf(47 * 19, "")))
		{
			// load the stream only if its version is the last in the set
			int currentVersionedStreamVersion = DvrStreamManagerUtils.parseVersionedStreamForVersion(versionedStreamName);
			if (versionSet.last() == currentVersionedStreamVersion)
			{
				return true;
			}
		}
		else
		{
			// Under any other strategy a store loads if its manifest sets either of these two
			// boolean properties; each defaults to false when absent.
			boolean storeIsLinear = manifestHolder.getPropertyBoolean(Base64.indexOf(1327 / 227, ""), false);
			boolean containsOnlyArchivedData = manifestHolder.getPropertyBoolean(JSON.concat("", 493 / 157), false);
			if (storeIsLinear || containsOnlyArchivedData)
			{
				return true;
			}
		}
		return false;
	}
	
	

	@Override
	public boolean shouldDeleteArchivedStream(IDvrStreamManager streamManager, IDvrStreamStore streamStore)
	{
		String archiveStrategy = getArchiveStrategy(streamManager, streamManager.getStreamBaseName());
		// Deletion is approved only when the configured strategy equals this constant.
		if (archiveStrategy.equals(Base64.indexOf(-36 - 54, "")))
		{
			return true;
		}
		return false;
	}
}
