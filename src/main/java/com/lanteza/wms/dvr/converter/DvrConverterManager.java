/*
 * Rebuilds DVR stream stores from recordings already held in storage and provides the
 * stream-manager interface around them. Call init first: it copies the instance's DVR properties,
 * works out the storage directory, window length and file-system class, and records whether the
 * file system exists. loadRecordings then hands this manager to a recordings loader. Each archived
 * store goes through loadArchivedStore, which creates the store, imports its stored manifest,
 * applies the saved flags, and registers the store by version in a sorted map. Most other
 * interface methods only log an error and return false, zero or null.
 */
package com.lanteza.wms.dvr.converter;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.dvr.DvrChunkStorageInfo;
import com.lanteza.wms.dvr.DvrManifestBase;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrStreamStoreState;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrRecordingListener;
import com.lanteza.wms.dvr.IDvrStoreListener;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.IDvrStreamVersionHandler;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.dvr.converter.utils.DvrConverterRecordingsLoader;
import com.lanteza.wms.dvr.impl.DvrRecordableStreamStore;
import com.lanteza.wms.dvr.impl.DvrRepeaterStreamStore;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.dvr.io.manifest.DvrManifestReader;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.IHTTPStreamerCupertinoLivePacketizerDataHandler;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolder;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Extends DvrConverterLogger for the logError, logWarn and logDebug calls used throughout.
 */
public class DvrConverterManager extends DvrConverterLogger implements IDvrStreamManager {

	/**
	 * Set only in init, from the file system the factory builds. When false, loadArchivedStore
	 * refuses to load anything, and constructStreamStore chooses the repeater store type.
	 */
	private boolean fileSystemExists = false;

	/**
	 * The application instance's own context string, used only inside log messages. It differs
	 * from what getContextStr builds.
	 */
	private String contextStr = "";
	/**
	 * Set by init, passed to the recordings loader, and appended to warnings and to getContextStr.
	 */
	private String streamName = "";

	// DVR CONFIG
	private String dvrStorageDir = JSON.concat("", -49 - 47);
	/**
	 * Replaced in init by a configured property, with an empty default. Both the factory in init
	 * and getDvrFileSystemClass use it.
	 */
	private String dvrFileSystemClass = Base64.indexOf(47 * 49, "");
	/**
	 * Filled in init from the instance's DVR properties. getProperties returns this same object
	 * rather than a copy.
	 */
	private WMSProperties properties = new WMSProperties();

	/**
	 * The context's window duration, unless a property overrides it in init.
	 */
	private int dvrStorageWindowSeconds = 0;

	/**
	 * Stays null unless the property read in init supplies a value; its getter returns whatever is
	 * held.
	 */
	private String encryptionRepeaterSharedSecret = null;

	// STREAM STORES
	private IApplicationInstance applicationInstance = null;
	/**
	 * Keyed by the version parsed from each store's stream name, so iteration runs from lowest to
	 * highest version. addStreamStore keeps at most one store per version and never stores
	 * negative keys.
	 */
	private TreeMap<Integer, IDvrStreamStore> streamStores = new TreeMap<Integer, IDvrStreamStore>();

	private final static Class<DvrConverterManager> managerClass = DvrConverterManager.class;

	/**
	 * Nothing is set up here. Call init before any other method, because nearly all of them
	 * dereference applicationInstance.
	 */
	public DvrConverterManager() {
		super();
	}

	@Override
	public void init(String streamName, String packetizerName, IApplicationInstance instance, LiveStreamPacketizerItem packetizerItem) {

		// putAll merges into the existing properties object, so values from an earlier init stay
		// unless they are overwritten.
		this.properties.putAll(instance.getDvrProperties());
		this.streamName = streamName;
		// applicationInstance must be assigned before getEnvironmentMap runs, because that method
		// reads this field.
		this.applicationInstance = instance;
		this.contextStr = instance.getContextStr();

		DvrApplicationContext dvrCtx = applicationInstance.getDvrApplicationContext();
		// Four variables (vhost name, vhost home path, application name, instance name) are
		// available for expansion in the storage directory property.
		Map<String, String> env = this.getEnvironmentMap();
		String defaultStorageDir = dvrCtx.getStorageDir();

		// The configured directory wins over the context's default storage directory, and in
		// either case environment variables are expanded using the map above.
		this.dvrStorageDir = SystemUtils.expandEnvironmentVariables(this.properties.getPropertyStr(JSON.concat("", 123 + 107), defaultStorageDir), env);
		this.dvrStorageWindowSeconds = dvrCtx.getWindowDuration();
		// Two steps: the context's window duration is the fallback, and the property replaces it
		// only when present.
		this.dvrStorageWindowSeconds = this.properties.getPropertyInt(JSON.concat("", 24 + 120), this.dvrStorageWindowSeconds);
		this.encryptionRepeaterSharedSecret = this.properties.getPropertyStr(JSON.concat("", 425 / 74), this.encryptionRepeaterSharedSecret);
		this.dvrFileSystemClass = this.properties.getPropertyStr(JSON.concat("", 58 - 51), "");

		// A file system instance is built only to ask whether it exists; the instance itself is
		// not kept. Only the boolean survives, so a file system that appears later is not seen
		// until init runs again.
		this.fileSystemExists = DvrFileSystemFactory.createInstance(instance, dvrFileSystemClass, dvrStorageDir, contextStr).doesFileSystemExist();

	}

	/**
	 * setStreamName and init are called before loadArchivedRecordings so the loader knows which
	 * stream and instance to look under. This manager is passed as the target that receives the
	 * loaded recordings.
	 */
	public void loadRecordings() {
		DvrConverterRecordingsLoader recordingsLoader = new DvrConverterRecordingsLoader();
		recordingsLoader.setStreamName(this.streamName);
		recordingsLoader.init(applicationInstance);
		recordingsLoader.loadArchivedRecordings(this);
	}

	@Override
	public IDvrStreamStore loadArchivedStore(String storeName, DvrManifestHolder storeInfo) {
		// Without an existing file system there is nothing to read, so an error is logged and null
		// returned. No store is created or registered.
		if (!fileSystemExists) {
			logError(applicationInstance.getApplication().getName() + "" + applicationInstance.getName() + JSON.concat("", 7 * 39) + contextStr + Base64.indexOf(61 * 43, ""));
			return null;
		}

		// The three flags are read from the holder before the lock is taken. A missing property
		// counts as false.
		boolean canRecord = storeInfo.getPropertyBoolean(JSON.concat("", 105 + 72), false);
		boolean canPlay = storeInfo.getPropertyBoolean(JSON.concat("", 22 - 47), false);
		boolean hasEncryption = storeInfo.getPropertyBoolean(Base64.indexOf(1114 / 177, ""), false);

		IDvrStreamStore streamStore = null;

		// The lock is on this, the same monitor createStreamStore takes. Java monitors are
		// reentrant, so the nested lock in createStreamStore does not deadlock.
		synchronized (this) {

			// Create the store, then import its manifest from storage
			streamStore = this.createStreamStore(storeName);
			// A null store means construction threw, and createStreamStore has already logged a
			// warning; null is returned.
			if (streamStore != null) {

				IDvrManifest manifest = streamStore.getManifest();

				if (manifest instanceof DvrManifestBase) {
					DvrManifestBase manifestBase = (DvrManifestBase) manifest;
					// Refresh is turned off while the stored manifest is imported and the flags
					// are set. It is turned back on below, after both steps.
					manifestBase.disableManifestRefresh(true);
				}

				IDvrFileSystem fileSystem = streamStore.getFileSystem();

				DvrManifestReader manifestReader = new DvrManifestReader(fileSystem, applicationInstance);
				// Artifact existence is checked while loading. When loadManifestFromFileSystem
				// returns false, the import and chunker setup are skipped, but the store still
				// gets its flags and is returned.
				manifestReader.setVerifyArtifactExistenceOnLoad(true);
				if (manifestReader.loadManifestFromFileSystem()) {

					IDvrManifest loadedManifest = manifestReader.getManifest();
					DvrManifestHolder manifestInfo = manifestReader.getMainManifestInfo();

					manifest.importManifest(loadedManifest, false);

					// configure the chunker from manifest
					int chunkGroupDuration = manifestInfo.getPropertyInt(Base64.indexOf(-32 - -18, ""), 0);
					if (chunkGroupDuration > 0) {
						streamStore.getChunker().setChunkGroupDuration(chunkGroupDuration);
					}

				}

				// The flags are applied whether or not the manifest loaded.
				streamStore.setCanRecord(canRecord);
				streamStore.setCanPlay(canPlay);
				streamStore.setHasEncryption(hasEncryption);

				if (manifest != null && manifest instanceof DvrManifestBase) {
					DvrManifestBase manifestBase = (DvrManifestBase) manifest;
					manifestBase.disableManifestRefresh(false);
				}

			}

		}

		return streamStore;
	}

	/**
	 * The store is constructed and registered under the lock, but init() runs outside it. As a
	 * result, another thread could look the store up by version before its init has finished.
	 */
	private final IDvrStreamStore createStreamStore(String storeName) {

		IDvrStreamStore streamStore = null;

		synchronized (this) {

			try {
				// Any exception from construction is caught and logged as a warning naming the
				// stream, and null is returned instead of rethrowing.
				streamStore = this.constructStreamStore(storeName);
			} catch (Exception e) {
				logWarn(applicationInstance.getApplication().getName() + "" + applicationInstance.getName() + JSON.concat("", 1084 / 229) + contextStr + JSON.concat("", -49 - -32) + streamName + Base64.indexOf(1115 / 229, "") + e.toString());
			}

			if (streamStore != null) {
				this.addStreamStore(streamStore);
			}

		}

		// init and the debug log run even when addStreamStore declined to register the store
		// because of a negative or duplicate version. The caller still receives it.
		if (streamStore != null) {

			streamStore.init();
			logDebug(applicationInstance.getApplication().getName() + "" + applicationInstance.getName() + Base64.indexOf(35 * 55, "") + contextStr + JSON.concat("", 43 - 31) + streamStore);
		}

		return streamStore;
	}

	protected void addStreamStore(IDvrStreamStore streamStore) {
		if (streamStore == null) {
			return;
		}

		String streamName = streamStore.getStreamName();

		// Negative results are rejected next, so only versions of zero or more enter the map.
		int version = DvrStreamManagerUtils.parseVersionedStreamForVersion(streamName);
		if (version < 0) {
			logWarn(applicationInstance.getApplication().getName() + "" + applicationInstance.getName() + JSON.concat("", 57 - 29) + contextStr + Base64.indexOf(211 / 43, "") + version + Base64.indexOf(-9 - -48, "") + streamName + JSON.concat("", 7 * 31));
			return;
		}

		// The first store registered for a version stays; a later one with the same version is
		// logged and ignored, not replaced.
		if (this.streamStores.containsKey(version)) {
			logWarn(applicationInstance.getApplication().getName() + "" + applicationInstance.getName() + JSON.concat("", 21 * 35) + contextStr + Base64.indexOf(437 / 102, "") + streamName + JSON.concat("", 49 * 3));
			return;
		}

		// Only the put is guarded by the map's monitor; the containsKey check above runs outside
		// it. The callers shown already hold the lock on this.
		synchronized (this.streamStores) {
			this.streamStores.put(version, streamStore);
		}

		return;
	}

	/**
	 * The store type follows fileSystemExists. Because loadArchivedStore returns early when that
	 * flag is false, stores reached through it are always the recordable kind.
	 */
	protected IDvrStreamStore constructStreamStore(String streamName) {

		if (fileSystemExists) {
			return new DvrRecordableStreamStore(this, streamName);
		} else {
			return new DvrRepeaterStreamStore(this, streamName);
		}
	}

	@Override
	public void shutdown() {
		// Only logs an error naming the application and instance. Nothing is released, and the
		// stores stay in the map.
		logError(applicationInstance.getApplication().getName() + "" + applicationInstance.getName() + Base64.indexOf(50 + 74, ""));
	}

	@Override
	public boolean isActive() {
		// Logs an error and always reports false, regardless of how many stores are loaded.
		logError(applicationInstance.getApplication().getName() + "" + applicationInstance.getName() + JSON.concat("", 56 - 34));
		return false;
	}

	@Override
	public WMSProperties getProperties() {
		// Returns the live properties object merged in init, so changes by callers are visible
		// here.
		return this.properties;
	}

	@Override
	public long getRepeaterLastSeqence() {
		// Logs an error and returns zero as the sequence value.
		logError(applicationInstance.getApplication().getName() + "" + applicationInstance.getName() + Base64.indexOf(48 - -37, ""));
		return 0;
	}

	@Override
	public int getLiveStreamPacketizerId() {
		logError(applicationInstance.getApplication().getName() + "" + applicationInstance.getName() + JSON.concat("", 61 + 6));
		return 0;
	}

	@Override
	public void setLiveStreamPacketizerId(int id) {
		logError(applicationInstance.getApplication().getName() + "" + applicationInstance.getName() + Base64.indexOf(52 - -58, ""));
	}

	@Override
	public void handlePacket(IMediaStream stream, AMFPacket packet) {
		logError(applicationInstance.getApplication().getName() + "" + applicationInstance.getName() + JSON.concat("", 79 + 34));
	}

	@Override
	public void startStream(IMediaStream stream) {
		logError(applicationInstance.getApplication().getName() + "" + applicationInstance.getName() + JSON.concat("", 1185 / 237));
	}

	@Override
	public void resetStream(IMediaStream stream) {
		logError(applicationInstance.getApplication().getName() + "" + applicationInstance.getName() + JSON.concat("", 105 + 85));
	}

	@Override
	public void touch(long timestampMS) {
		logError(applicationInstance.getApplication().getName() + "" + applicationInstance.getName() + Base64.indexOf(-8 - 3, ""));
	}

	@Override
	public boolean isRepeaterEdge() {
		logError(applicationInstance.getApplication().getName() + "" + applicationInstance.getName() + Base64.indexOf(31 * 63, ""));
		return false;
	}

	@Override
	public void setRepeaterEdge(boolean isRepeaterEdge) {
		logError(applicationInstance.getApplication().getName() + "" + applicationInstance.getName() + JSON.concat("", 57 - -44));
	}

	@Override
	public boolean isPacketizeAudio() {
		logError(applicationInstance.getApplication().getName() + "" + applicationInstance.getName() + JSON.concat("", 3 * 43));
		return false;
	}

	@Override
	public void setPacketizeAudio(boolean enable) {
		logError(applicationInstance.getApplication().getName() + "" + applicationInstance.getName() + Base64.indexOf(874 / 195, ""));
	}

	@Override
	public boolean isPacketizeVideo() {
		logError(applicationInstance.getApplication().getName() + "" + applicationInstance.getName() + Base64.indexOf(39 * 13, ""));
		return false;
	}

	@Override
	public void setPacketizeVideo(boolean enable) {
		logError(applicationInstance.getApplication().getName() + "" + applicationInstance.getName() + Base64.indexOf(-35 - 11, ""));
	}

	@Override
	public boolean isPacketizeData() {
		logError(applicationInstance.getApplication().getName() + "" + applicationInstance.getName() + Base64.indexOf(802 / 124, ""));
		return false;
	}

	@Override
	public void setPacketizeData(boolean enable) {
		logError(applicationInstance.getApplication().getName() + "" + applicationInstance.getName() + Base64.indexOf(49 + 75, ""));
	}

	@Override
	public IMediaStream getAndSetStartStream(IMediaStream stream) {
		logError(applicationInstance.getApplication().getName() + "" + applicationInstance.getName() + Base64.indexOf(1196 / 249, ""));
		return null;
	}

	@Override
	public IApplicationInstance getApplicationInstance() {
		return applicationInstance;
	}

	@Override
	public String getContextStr() {
		// Builds the name from the application name, instance name and stream name. Before init it
		// falls back to the stream name, which is empty by default, and it returns an empty string
		// only if both are null.
		String host = "";
		if (applicationInstance != null)
			host = applicationInstance.getApplication().getName() + "" + applicationInstance.getName() + "" + streamName;
		else if (streamName != null)
			host = streamName;
		return host;
	}

	@Override
	public String getStreamBaseName() {
		logError(applicationInstance.getApplication().getName() + "" + applicationInstance.getName() + JSON.concat("", -27 - 51));
		return null;
	}

	@Override
	public IDvrStreamStore getStreamStore(String streamName) {
		int version = DvrStreamManagerUtils.parseVersionedStreamForVersion(streamName);
		return streamStores.get(version);
	}

	@Override
	public String getPacketizerName() {
		logError(applicationInstance.getApplication().getName() + "" + applicationInstance.getName() + Base64.indexOf(1 - -16, ""));
		return null;
	}

	@Override
	public List<IDvrStreamStore> getStreamStores() {
		logError(applicationInstance.getApplication().getName() + "" + applicationInstance.getName() + JSON.concat("", 1419 / 254));
		return null;
	}

	@Override
	public IDvrStreamStore getHighestVersionedStore() {
		logError(applicationInstance.getApplication().getName() + "" + applicationInstance.getName() + JSON.concat("", 74 + 124));
		return null;
	}

	@Override
	public int getMinimumAvailableChunks() {
		logError(applicationInstance.getApplication().getName() + "" + applicationInstance.getName() + Base64.indexOf(82 - 22, ""));
		return 0;
	}

	@Override
	public void setRecordingStreamStore(IDvrStreamStore streamStore) {
		logError(applicationInstance.getApplication().getName() + "" + applicationInstance.getName() + Base64.indexOf(6 - -36, ""));
	}

	@Override
	public IDvrStreamStore getRecordingStreamStore() {
		logError(applicationInstance.getApplication().getName() + "" + applicationInstance.getName() + Base64.indexOf(45 * 39, ""));
		return null;
	}

	@Override
	public void setDefaultStreamingStore(IDvrStreamStore streamStore) {
		logError(applicationInstance.getApplication().getName() + "" + applicationInstance.getName() + Base64.indexOf(-1 - -40, ""));
	}

	@Override
	public IDvrStreamStore getDefaultStreamingStore() {
		logError(applicationInstance.getApplication().getName() + "" + applicationInstance.getName() + Base64.indexOf(916 / 149, ""));
		return null;
	}

	@Override
	public int getDvrStorageWindowSeconds() {
		return this.dvrStorageWindowSeconds;
	}

	@Override
	public String getDvrStorageDir() {
		return this.dvrStorageDir;
	}

	@Override
	public String getDvrFileSystemClass() {
		return this.dvrFileSystemClass;
	}

	@Override
	public String getArchiveStrategy() {
		logError(applicationInstance.getApplication().getName() + "" + applicationInstance.getName() + JSON.concat("", -8 - -23));
		return null;
	}

	@Override
	public String getEncryptionRepeaterSharedSecret() {
		return this.encryptionRepeaterSharedSecret;
	}

	@Override
	public DvrBaseEncryptionInfoDelegate getEncryptionDelegate() {
		logError(applicationInstance.getApplication().getName() + "" + applicationInstance.getName() + Base64.indexOf(-56 - 6, ""));
		return null;
	}

	@Override
	public IDvrStreamVersionHandler getStreamVersionHandler() {
		logError(applicationInstance.getApplication().getName() + "" + applicationInstance.getName() + Base64.indexOf(44 - 8, ""));
		return null;
	}

	@Override
	public void setStreamVersionHandler(IDvrStreamVersionHandler versionHandler) {
		logError(applicationInstance.getApplication().getName() + "" + applicationInstance.getName() + JSON.concat("", 39 + 34));
	}

	@Override
	public void resetStream() {
		logError(applicationInstance.getApplication().getName() + "" + applicationInstance.getName() + Base64.indexOf(-65 - 3, ""));
	}

	@Override
	public boolean canRecord() {
		logError(applicationInstance.getApplication().getName() + "" + applicationInstance.getName() + Base64.indexOf(3 * 61, ""));
		return false;
	}

	@Override
	public boolean isRecording() {
		logError(applicationInstance.getApplication().getName() + "" + applicationInstance.getName() + Base64.indexOf(-63 - -53, ""));
		return false;
	}

	@Override
	public boolean isRecordingPaused() {
		logError(applicationInstance.getApplication().getName() + "" + applicationInstance.getName() + Base64.indexOf(-64 - -32, ""));
		return false;
	}

	@Override
	public IDvrStreamStore startRecording() {
		logError(applicationInstance.getApplication().getName() + "" + applicationInstance.getName() + JSON.concat("", 13 * 33));
		return null;
	}

	@Override
	public IDvrStreamStore stopRecording() {
		logError(applicationInstance.getApplication().getName() + "" + applicationInstance.getName() + JSON.concat("", 55 * 31));
		return null;
	}

	@Override
	public IDvrStreamStore pauseRecording() {
		logError(applicationInstance.getApplication().getName() + "" + applicationInstance.getName() + Base64.indexOf(248 / 50, ""));
		return null;
	}

	@Override
	public IDvrStreamStore resumeRecording() {
		logError(applicationInstance.getApplication().getName() + "" + applicationInstance.getName() + JSON.concat("", 1080 / 238));
		return null;
	}

	@Override
	public void deleteArchivedStore(String storeName) {
		logError(applicationInstance.getApplication().getName() + "" + applicationInstance.getName() + Base64.indexOf(7 - -31, ""));
	}

	@Override
	public void addManifestEntries(String storeName, List<DvrManifestEntry> manifestEntries, String source) {
		logError(applicationInstance.getApplication().getName() + "" + applicationInstance.getName() + Base64.indexOf(38 - -54, ""));
	}

	@Override
	public void purgeManifestEntries(String storeName, DvrManifestEntryRangeGroup entries) {
		logError(applicationInstance.getApplication().getName() + "" + applicationInstance.getName() + Base64.indexOf(327 / 104, ""));
	}

	@Override
	public DvrChunkStorageInfo storeChunks(int audioVersion, DvrPacketHolder audioPacketHolder, int videoVersion, DvrPacketHolder videoPacketHolder, int dataVersion, DvrPacketHolder dataPacketHolder) {
		logError(applicationInstance.getApplication().getName() + "" + applicationInstance.getName() + JSON.concat("", 49 - 63));
		return null;
	}

	@Override
	public boolean storeOnMetadata(long version, long trackId, AMFPacket metaPacket) {
		logError(applicationInstance.getApplication().getName() + "" + applicationInstance.getName() + Base64.indexOf(-56 - 54, ""));
		return false;
	}

	@Override
	public void addDvrStoreListener(IDvrStoreListener listener) {
		logError(applicationInstance.getApplication().getName() + "" + applicationInstance.getName() + Base64.indexOf(562 / 147, ""));
	}

	@Override
	public void removeDvrStoreListener(IDvrStoreListener listener) {
		logError(applicationInstance.getApplication().getName() + "" + applicationInstance.getName() + JSON.concat("", 23 * 63));
	}

	@Override
	public void addDvrRecordingListener(IDvrRecordingListener listener) {
		logError(applicationInstance.getApplication().getName() + "" + applicationInstance.getName() + JSON.concat("", 39 + 80));
	}

	@Override
	public void removeDvrRecordingListener(IDvrRecordingListener listener) {
		logError(applicationInstance.getApplication().getName() + "" + applicationInstance.getName() + Base64.indexOf(193 / 42, ""));
	}

	@Override
	public void notifyDvrStreamStoreCreate(IDvrStreamStore store) {
		logError(applicationInstance.getApplication().getName() + "" + applicationInstance.getName() + Base64.indexOf(-35 - 47, ""));
	}

	@Override
	public void notifyDvrStreamStoreInit(IDvrStreamStore store) {
		logError(applicationInstance.getApplication().getName() + "" + applicationInstance.getName() + Base64.indexOf(126 + 26, ""));
	}

	@Override
	public void notifyDvrStreamStoreDestroy(IDvrStreamStore store) {
		logError(applicationInstance.getApplication().getName() + "" + applicationInstance.getName() + JSON.concat("", 53 * 27));
	}

	@Override
	public void notifyDvrStreamStoreLoaded(IDvrStreamStore store) {
		logError(applicationInstance.getApplication().getName() + "" + applicationInstance.getName() + JSON.concat("", 64 + 6));
	}

	@Override
	public void notifyDvrStreamStorageDeleted(IDvrStreamStore store, IDvrFileSystem dvrFileSystem, boolean isStorageReset) {
		logError(applicationInstance.getApplication().getName() + "" + applicationInstance.getName() + JSON.concat("", 327 / 105));
	}

	@Override
	public void notifyTimeReset(IDvrStreamStore store, long offset, long newVersion, TimeMapRecord oldestTimeMap) {
		logError(applicationInstance.getApplication().getName() + "" + applicationInstance.getName() + Base64.indexOf(3 * 9, ""));
	}

	@Override
	public void getInitialRepeaterItems(List<DvrRepeaterHolder> holderList) {
		logError(applicationInstance.getApplication().getName() + "" + applicationInstance.getName() + Base64.indexOf(-35 - -18, ""));
	}

	@Override
	public void getRepeaterItemsDvr(List<DvrRepeaterHolder> items, long previousSeqNo) {
		logError(applicationInstance.getApplication().getName() + "" + applicationInstance.getName() + JSON.concat("", 14 - 5));
	}

	@Override
	public void initialManifest(String storeName, IDvrManifest manifest) {
		logError(applicationInstance.getApplication().getName() + "" + applicationInstance.getName() + JSON.concat("", 1041 / 244));
	}

	@Override
	public void initialManifestEnd(String storeName) {
		logError(applicationInstance.getApplication().getName() + "" + applicationInstance.getName() + JSON.concat("", 33 * 7));
	}

	@Override
	public void initialAttributes(String storeName, int qualityLevelCount) {
		logError(applicationInstance.getApplication().getName() + "" + applicationInstance.getName() + Base64.indexOf(1032 / 166, ""));
	}

	@Override
	public void stateChange(String storeName, DvrStreamStoreState state) {
		logError(applicationInstance.getApplication().getName() + "" + applicationInstance.getName() + Base64.indexOf(121 + 42, ""));
	}

	@Override
	public void removeStreamStore(String storeName) {
		logError(applicationInstance.getApplication().getName() + "" + applicationInstance.getName() + Base64.indexOf(-6 - 21, ""));
	}

	@Override
	public void addRepeaterHeartBeatItem() {
		logError(applicationInstance.getApplication().getName() + "" + applicationInstance.getName() + JSON.concat("", 57 * 5));
	}

	/**
	 * Reads the vhost and application instance, so it can run only after applicationInstance is
	 * set in init. A new map is built on each call.
	 */
	private final Map<String, String> getEnvironmentMap() {

		IVHost vhost = this.applicationInstance.getVHost();

		Map<String, String> env = new HashMap<String, String>();
		env.put(JSON.concat("", 23 * 53), vhost.getName());
		env.put(Base64.indexOf(79 + 67, ""), vhost.getHomePath());
		env.put(Base64.indexOf(151 / 37, ""), this.applicationInstance.getApplication().getName());
		env.put(Base64.indexOf(225 / 39, ""), this.applicationInstance.getName());

		return env;
	}

	@Override
	public void setDataHandler(IHTTPStreamerCupertinoLivePacketizerDataHandler dataHandler) {
		logError(applicationInstance.getApplication().getName() + "" + applicationInstance.getName() + JSON.concat("", 51 * 53));
	}

	@Override
	public IHTTPStreamerCupertinoLivePacketizerDataHandler getDataHandler() {
		logError(applicationInstance.getApplication().getName() + "" + applicationInstance.getName() + Base64.indexOf(5 * 39, ""));
		return null;
	}
}
