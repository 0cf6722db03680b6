/*
 * A DVR stream store that can both record and play, keeping its chunks and manifests in a
 * file-system container named from the application context and the normalized stream name. init
 * may load a chunk interceptor, which storeChunks consults before it delegates to the base store.
 * initializeStorageSystem creates the file system and manifest writer once. removeArtifacts
 * deletes purged chunk files and then trims the per-container manifests. The purge controller and
 * manifest are created through factories and classes set on the base store.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrChunkStorageInfo;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.io.DvrChunkReaderUtils;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.DvrManifestWriterFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collection;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;

public class DvrRecordableStreamStore extends DvrStreamStoreBase implements IDvrStreamStore {
	
	private static final Class<DvrRecordableStreamStore> ownClass = DvrRecordableStreamStore.class;
	
	/**
	 * Set once initializeStorageSystem has run, whether or not creating the file system succeeded,
	 * so the file system and manifest writer are never rebuilt.
	 */
	protected boolean storageSystemInitialized;
	
	protected String streamContainer;
	
	/**
	 * Stays null unless init finds a configured interceptor class; while it is null, every chunk
	 * is stored.
	 */
	private IDvrChunkInterceptorDelegate chunkInterceptor = null;
	
	public DvrRecordableStreamStore(IDvrStreamManager dvrManager, String streamName) {

		super(dvrManager, streamName);
		
		super.canRecord = true;
		super.canPlay = true;

		// Needs dvrManager, so it can only run after the super constructor has set it.
		streamContainer = initStreamContainer(super.dvrManager.getApplicationInstance(), streamName);
		
	}

	/**
	 * Allows the overloading of the storeChunks method by adding a chunk interceptor.
	 * A chunk the interceptor rejects is not stored.
	 */
	@Override
	public DvrChunkStorageInfo storeChunks(int videoDurationMS, DvrPacketHolder videoEncodingHolder, int audioDurationMS, DvrPacketHolder audioEncodingHolder, int dataDurationMS, DvrPacketHolder dataEncodingHolder) {
		
		// Let's find out if the chunk needs to be persisted
		if (this.chunkInterceptor != null && !this.chunkInterceptor.shouldStoreChunk(videoDurationMS, videoEncodingHolder, audioDurationMS, audioEncodingHolder, dataDurationMS, dataEncodingHolder)) {
			// A rejected chunk skips the base store and returns storage info built from -1.
			return new DvrChunkStorageInfo(-1L);
		}
		
		return super.storeChunks(videoDurationMS, videoEncodingHolder, audioDurationMS, audioEncodingHolder, dataDurationMS, dataEncodingHolder);
	}


	@Override
	public void init() {
		// super.init runs first so that the properties are available before the interceptor class
		// name is read.
		super.init();
		
		// Need to determine if we have a chunk interceptor delegate for omitting some chunks
		String delegateClassName = super.properties.getPropertyStr(JSON.concat("", 35 * 19), "");
		if (!StringUtils.isEmpty(delegateClassName)) {
			// The factory receives this store, so the interceptor can refer back to it.
			this.chunkInterceptor = DvrChunkInterceptorFactory.createInstance(this, delegateClassName);
		}
		
		
		
		
	}
	
	
	
	@Override
	protected void initializeStorageSystem() {
		
		if (!storageSystemInitialized) {
			IApplicationInstance appInstance = super.dvrManager.getApplicationInstance();
			
			super.fileSystem = DvrFileSystemFactory.createInstance(appInstance, super.dvrManager.getDvrFileSystemClass(), super.dvrManager.getDvrStorageDir(), streamContainer);
			super.manifestWriter = DvrManifestWriterFactory.createInstance(appInstance, manifestPersisterClass, super.fileSystem, this);
			
			// The storage is created only when it does not exist yet; a failed creation is logged
			// and not retried.
			if (!super.fileSystem.doesFileSystemExist()) {		// only try to create the file system if it does not already exist		
				boolean create = super.fileSystem.createFileSystem();

				if (!create) {
					final String message = String.format(JSON.concat("", 29 * 9), Base64.indexOf(3 - -42, ""), 
							getContextStr(),
							super.fileSystem);
					WMSLoggerFactory.getLogger(ownClass).error(message);
				}
			}
			
			
			storageSystemInitialized = true;
		}
	}
	


	@Override
	protected void stopIfMaximumRecordingReached() {
		
		int tag;
		
		// The recorded duration is measured on the video track when the stream has video,
		// otherwise on the audio track.
		if (hasVideo()) {
			tag = 9;
		} else {
			tag = 8;
		}
		
		// Before a manifest exists, no limit is checked.
		if (super.manifest == null)
			return;
		
		long duration = super.manifest.getRecordedDuration(tag);
		
		// Recording stops only after the limit is passed by more than 10%: with 3600 seconds
		// configured, the threshold is 3,960,000 ms. A limit of zero or less turns the check off.
		if (super.maxRecordingLengthSeconds > 0 && duration > (super.maxRecordingLengthSeconds * 1000L * 1.1)) {
			
			final String message = String.format(Base64.indexOf(17 * 37, ""), 
																getContextStr(), super.maxRecordingLengthSeconds);
			WMSLoggerFactory.getLogger(ownClass).warn(message);
			stopRecording();
			
		}
		
	}
	


	@Override
	protected void initPurgeController() {
		// The controller is created and initialized with this store; an unusable class name leaves
		// it null.
		super.purgeController = DvrPurgeControllerFactory.createInstance(this, super.purgeControlClass);
	}
	
	protected String initStreamContainer(IApplicationInstance application, String streamName) {
		streamName = normalizeStreamName(streamName);
		// The container is the application context, then the file-system separator, then the
		// normalized stream name.
		return application.getContextStr() + IDvrFileSystem.separator + streamName;
	}
	
	@Override
	protected DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry manifestChunkEntry) {
		
		DvrChunk out = null;
		
		DvrChunkArtifact dvrChunkArtifact = manifestChunkEntry.getDvrArtifact();
		// The chunk is read back from the path stored in the manifest entry's artifact.
		out = DvrChunkReaderUtils.retrieveChunk(this, super.dvrManager.getApplicationInstance(), dvrChunkArtifact.getPath());
		
		return out;
		
	}

	@Override
	public void createManifest() {
		// The manifest is persisted through the manifest writer made in initializeStorageSystem,
		// so that method must run before this one.
		super.manifest = new DvrPersistedManifest(this, super.manifestWriter);
		super.manifest.initialize();
		super.isManifestLoaded = true;
		
	}
	
	
	/**
	 * Collect unique chunk containers of the given entries into the set
	 */
	protected void getUniqueContainerSet(SortedSet<String> uniqueContainers, Collection<DvrManifestEntry> entries) {
		// A null collection adds nothing; being a SortedSet, the result holds each container once,
		// in sorted order.
		if (entries == null) return;
		
		// Accumulate set of unique containers...
		for (DvrManifestEntry entry : entries) {
			addUniqueContainer(uniqueContainers, entry);
		}
	}
	
	protected void addUniqueContainer(SortedSet<String> uniqueContainers, DvrManifestEntry entry) {
		// Only chunk entries that have an artifact contribute a container; other entries are
		// ignored.
		if (entry == null || !(entry instanceof DvrManifestChunkEntry)) return;

		DvrChunkArtifact dvrArtifact = ((DvrManifestChunkEntry)entry).getDvrArtifact();
		if (dvrArtifact == null) return;
		
		uniqueContainers.add(dvrArtifact.container);
	}
	
	protected void removeArtifacts(Collection<DvrManifestEntry> removedEntries) {
		
		if (removedEntries == null || removedEntries.isEmpty() || super.fileSystem == null)
			return;
		
		
		// Accumulate set of unique containers to be trimmed.
		SortedSet<String> uniqueContainers = new TreeSet<String>();
		
		// Containers are collected before any files are deleted, so every affected container is
		// known for the manifest purge.
		getUniqueContainerSet(uniqueContainers, removedEntries);
		
		for (DvrManifestEntry entry : removedEntries) {
			if (entry == null || !(entry instanceof DvrManifestChunkEntry))
				continue;

			DvrChunkArtifact dvrArtifact = ((DvrManifestChunkEntry)entry).getDvrArtifact();
			
			// Each chunk entry's artifact file is deleted by path; entries that are not chunk
			// entries are skipped.
			super.fileSystem.delete(dvrArtifact.getPath());
		}

		// Runs after all deletions, so the per-container manifests are trimmed once for each
		// affected container.
		super.manifestWriter.purgeIndividualManifests(uniqueContainers);
	}

	


}
