/*
 * Policy a stream manager consults about versioned streams. It picks the existing store to record
 * into or play from for a full stream name, and gives the archive strategy for that name. For
 * archived versions found in storage, it decides whether to handle, load or delete them; those
 * methods receive the versioned name, its absolute path, the set of known versions and the
 * manifest holder.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;

import java.util.SortedSet;

/**
 * Decides which version of a DVR stream is recorded to, played and kept.
 */
public interface IDvrStreamVersionHandler
{
	public String getArchiveStrategy(IDvrStreamManager streamManager, String fullStreamName);

	public IDvrStreamStore determineExistingStoreForRecording(IDvrStreamManager streamManager, String fullStreamName);

	public IDvrStreamStore determineExistingStoreForPlaying(IDvrStreamManager streamManager, String fullStreamName);

	public boolean handleArchivedStream(IDvrStreamManager streamManager, String versionedStreamName, String versionedStreamAbsPath, SortedSet<Integer> versionSet, DvrManifestHolder manifestHolder);

	public boolean shouldLoadArchivedStream(IDvrStreamManager streamManager, String versionedStreamName, String versionedStreamAbsPath, SortedSet<Integer> versionSet, DvrManifestHolder manifestHolder);

	public boolean shouldDeleteArchivedStream(IDvrStreamManager streamManager, IDvrStreamStore streamStore);
}
