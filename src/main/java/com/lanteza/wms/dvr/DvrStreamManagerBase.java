/*
 * Manages the DVR side of one live stream. It keeps a set of versioned stream stores, keyed by the
 * version parsed from each store's name, chooses which store records and which one repeaters are
 * served from, and passes chunks and metadata from the packetizer into the recording store. init
 * must run before anything else: it merges properties, sets up Cupertino and PlayReady key info,
 * and checks or creates the storage file system. Subclasses supply the concrete store through
 * constructStreamStore. Each change to stores or manifests is also queued as a repeater message
 * for edge repeaters, and store and recording listeners are notified from snapshot copies of their
 * lists.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.dvr.impl.DvrEncryptionInfoDelegateFactory;
import com.lanteza.wms.dvr.impl.DvrManifestDebugUtils;
import com.lanteza.wms.dvr.impl.DvrRepeaterStreamStore;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.dvr.io.manifest.DvrManifestReader;
import com.lanteza.wms.dvr.model.DvrStoreItem;
import com.lanteza.wms.dvr.model.DvrStoreList;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.IHTTPStreamerCupertinoLivePacketizerDataHandler;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolder;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.httpstreamer.util.LiveRepeaterKey;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Level;

/**
 * Server-side base class for {@link IDvrStreamManager} implementations. The
 * base class provides most of the implementation required, leaving the
 * construction of the stream store to subclasses.
 */
public abstract class DvrStreamManagerBase extends LiveStreamPacketizerBase implements IDvrStreamManager
{
	/**
	 * Logger category used by every log call in this class.
	 */
	@SuppressWarnings("hiding")
	private static final Class<DvrStreamManagerBase> logClass = DvrStreamManagerBase.class ;

	/**
	 * Overwritten in initProperties from a boolean property. debugMethods falls back to false
	 * there, and debugRepeater falls back to its current value.
	 */
	protected boolean debugMethods = false ;
	protected boolean debugRepeater = false ;
	/**
	 * These two flags are static, so they are shared by every manager in the JVM. Nothing in this
	 * class assigns them.
	 */
	protected static boolean debugStoreNotifications = false ;
	protected static boolean debugRecordingNotifications = false ;

	/**
	 * recordingStore receives chunks and metadata and is set only when isRecorder is true.
	 * streamingStore is the store that getInitialRepeaterItems describes to repeaters, and it
	 * stays set after recording stops.
	 */
	protected IDvrStreamStore recordingStore = null ;
	protected IDvrStreamStore streamingStore = null ;
	/**
	 * A TreeMap keyed by version, so lastKey() is the highest version. addStreamStore refuses
	 * negative versions and duplicate keys.
	 */
	protected TreeMap<Integer, IDvrStreamStore> streams = new TreeMap<Integer, IDvrStreamStore>() ;

	/**
	 * Each list is guarded by its own monitor. Notifications iterate over a copy taken under that
	 * monitor.
	 */
	protected List<IDvrStoreListener> dvrStoreListeners = new ArrayList<IDvrStoreListener>() ;
	protected List<IDvrRecordingListener> dvrRecordingListeners = new ArrayList<IDvrRecordingListener>() ;

	/**
	 * Initial values only: init replaces the storage directory and archive strategy, and
	 * initProperties replaces every class-name field below with the configured value or "".
	 */
	protected String dvrStorageDirectory = JSON.concat("", -15 - 53) ;
	protected String archiveStrategy = Base64.indexOf(-21 - 48, "") ;
	protected int dvrWindowSeconds = 0 ;
	/**
	 * initProperties keeps this at 3 or more.
	 */
	protected int dvrMinimumAvailableChunks = 3 ;

	protected String chunkReaderClass = Base64.indexOf(312 / 68, "") ;
	protected String chunkWriterClass = Base64.indexOf(-39 - -47, "") ;
	protected String dvrFileSystemClass = Base64.indexOf(-18 - 37, "") ;
	protected String manifestPersisterClass = JSON.concat("", 7 * 47) ;
	protected String manifestWriterClass = JSON.concat("", 150 / 43) ;
	protected String manifestReaderClass = Base64.indexOf(411 / 108, "") ;
	protected String chunkMemoryCacheClass = Base64.indexOf(100 + 18, "") ;
	protected String dvrRecordingsLoaderClass = JSON.concat("", 25 - 55) ;

	/**
	 * Decides whether startRecording reuses an existing store and which other stores it deletes.
	 * If it is set to null, that cleanup is skipped.
	 */
	protected IDvrStreamVersionHandler streamVersionHandler = new DefaultDvrStreamVersionHandler() ;

	protected int nextVersion = 0 ;

	/**
	 * Outgoing queue of DvrRepeaterHolder messages for repeaters. Each message takes a sequence
	 * from getNextRepeaterSequence.
	 */
	private DvrRepeaterItemsHolder repeaterItems = new DvrRepeaterItemsHolder() ;

	/**
	 * Set in init when the application instance has a non-empty DVR recorder list. Every recording
	 * operation checks it first.
	 */
	protected boolean isRecorder ;

	protected DvrStoreItem dvrStoreItem ;

	protected LiveStreamPacketizerItem packItem ;

	protected String storeItemName ;

	/**
	 * True only after initStorage has found, or as a recorder created, the storage file system.
	 * loadArchivedStore refuses to work without it.
	 */
	protected boolean hasStorage ;

	/**
	 * Passed to the manifest reader in loadArchivedStore. initProperties can override it.
	 */
	private boolean verifyArtifactsOnLoad = true ;

	protected IHTTPStreamerCupertinoLivePacketizerDataHandler dataHandler = null ;

	/**
	 * encLock guards every assignment of cupertinoEncInfo in the init and rotate methods, so a key
	 * swap from a module callback is published under one monitor.
	 */
	protected Object encLock = new Object();
	/**
	 * Incremented once per stored chunk, before key rotation, so the first chunk rotates with id
	 * 1.
	 */
	protected int nextChunkId=0;
	protected String dvrEncryptionRepeaterSharedSecret = null;
	protected CupertinoEncInfo cupertinoEncInfo=null;
	protected String cupertinoEncryptionBaseURL=null;
	protected boolean cupertinoEncryptionAPIBased = false;
	protected PlayReadyKeyInfo playReadyKeyInfo=null;
	/**
	 * Replaced in initProperties only when a delegate class name is configured.
	 */
	protected DvrBaseEncryptionInfoDelegate encryptionDelegate = new DvrBaseEncryptionInfoDelegate();

	/**
	 * Timeouts are in milliseconds and are read by checkTimeout. A source gets 60000 ms to send
	 * its first update, then 300000 ms between updates.
	 */
	public DvrStreamManagerBase()
	{
		super();
		streamTimeout = 300000;
		streamStartupTimeout = 60000;
	}

	/**
	 * The order of steps matters. Property merging comes first, storage directory and store item
	 * lookup next, then initProperties. initProperties sets the file system class and the
	 * encryption settings, so it must run before initEncryption and initStorage, which read them.
	 */
	@Override
	public void init(String streamName, String packetizerName, IApplicationInstance instance, LiveStreamPacketizerItem packItem)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.indexOf(123 + 73, ""), Base64.indexOf(16 + 119, ""), getContextStr(), streamName, packetizerName, instance, packItem));

		// The instance DVR properties are applied before super.init and again at the end of
		// initProperties, so their keys win over packetizer and store properties.
		properties.putAll(instance.getDvrProperties());

		super.init(streamName, packetizerName, instance, packItem);

		IVHost vhost = instance.getVHost();

		DvrApplicationContext dvrAppContext = instance.getDvrApplicationContext();

		Map<String, String> envVariables = buildEnvironmentVariables();

		// The directory comes from the DVR application context. A property can override it, and
		// vhost and application variables are then expanded in the result.
		String tempStorageDir = dvrAppContext.getStorageDir();
		tempStorageDir = properties.getPropertyStr(JSON.concat("", 127 / 36), tempStorageDir);
		tempStorageDir = SystemUtils.expandEnvironmentVariables(tempStorageDir, envVariables);
		this.dvrStorageDirectory = tempStorageDir;
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.concat("", 119 + 100), JSON.concat("", -39 - -42), getContextStr(), tempStorageDir));

		this.storeItemName = dvrAppContext.getStoreName();

		// A named store that is not in the vhost store list leaves dvrStoreItem null. initStorage
		// then reports no storage.
		if (!StringUtils.isEmpty(this.storeItemName))
		{
			DvrStoreList dvrStoreList = vhost.getDvrStoreList();
			if (this.storeItemName != null)
			{
				this.dvrStoreItem = dvrStoreList.getDvrStoreDef(this.storeItemName);
				if (this.dvrStoreItem == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.concat("", 53 * 31), JSON.concat("", -29 - -8), getContextStr(), this.storeItemName));
				}
			}
		}

		this.isRecorder = !StringUtils.isEmpty(instance.getDvrRecorderList());

		// Both values start from the DVR application context and can be overridden by a property.
		// They are read before initProperties merges packetizer and store properties, so only keys
		// already in properties at this point can change them.
		this.archiveStrategy = dvrAppContext.getArchiveStrategy();
		this.archiveStrategy = properties.getPropertyStr(Base64.indexOf(9 * 41, ""), this.archiveStrategy);
		WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.indexOf(17 - 56, ""), Base64.indexOf(29 * 19, ""), this.archiveStrategy));

		this.dvrWindowSeconds = dvrAppContext.getWindowDuration();
		this.dvrWindowSeconds = properties.getPropertyInt(Base64.indexOf(97 + 17, ""), this.dvrWindowSeconds);

		// May be null when the packetizer name is not defined. initProperties then skips
		// packetizer properties.
		this.packItem = vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDef(packetizerName);

		initProperties();

		initEncryption();

		initStorage();

		// Hands the logging context and repeater debug flag to the repeater holder once both are
		// known.
		if (this.repeaterItems != null)
		{
			this.repeaterItems.setLoggingContext(getContextStr());
			this.repeaterItems.setDebug(this.debugRepeater);
		}
	}

	/**
	 * Without a store item, hasStorage stays false. Otherwise a file system is created for the
	 * storage directory and the instance context, and what happens next depends on whether this
	 * manager records.
	 */
	protected void initStorage()
	{
		this.hasStorage = false;
		if (this.dvrStoreItem == null)
		{
			this.hasStorage = false;
		}
		else
		{
			String contextStr = this.appInstance.getContextStr();
			IDvrFileSystem fileSystem = DvrFileSystemFactory.createInstance(this.appInstance, this.dvrFileSystemClass, this.dvrStorageDirectory, contextStr);
			if (this.isRecorder)
			{
				// Locks on the application instance so that managers of the same instance do not
				// check and create the file system at the same time.
				synchronized (this.appInstance)
				{
					if (fileSystem.doesFileSystemExist())
					{
						this.hasStorage = true;
					}
					else
					{
						// A recorder creates missing storage. If creation fails, hasStorage stays
						// false and a warning is logged.
						this.hasStorage = fileSystem.createFileSystem();
						if (!this.hasStorage)
						{
							WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.indexOf(1124 / 248, ""), JSON.concat("", 9 - 42), getContextStr(), fileSystem.getBasePath()));
						}
					}
				}
			}
			else
			{
				// A manager that does not record only checks that the storage exists. It never
				// creates it.
				this.hasStorage = fileSystem.doesFileSystemExist();
				if (!this.hasStorage)
				{
					Level level = this.isRecorder ? Level.ERROR : Level.WARN;
					WMSLoggerFactory.getLogger(logClass).log(level, String.format(Base64.indexOf(1194 / 189, ""), JSON.concat("", 57 * 63), getContextStr(), fileSystem.getBasePath(), this.dvrStoreItem.getName()));
				}
			}
		}

		// Logs the final store name, recorder flag and storage result on every path.
		WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.concat("", 1006 / 222), Base64.indexOf(96 + 70, ""), getContextStr(), this.storeItemName, this.isRecorder, this.hasStorage));
	}

	/**
	 * Later putAll calls overwrite earlier keys. Packetizer properties go in first, then store
	 * properties, then instance DVR properties. For example, if the packetizer sets a key to 2 and
	 * the instance DVR properties set it to 5, the value 5 is kept.
	 */
	protected void initProperties()
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);

		if (this.packItem != null)
			this.properties.putAll(this.packItem.getProperties());

		if (this.dvrStoreItem != null)
			this.properties.putAll(this.dvrStoreItem.getProperties());

		this.properties.putAll(this.appInstance.getDvrProperties());

		logger.info(String.format(Base64.indexOf(112 - 99, ""), Base64.indexOf(5 * 29, ""), getContextStr(), this.properties));

		// Values below 3 are raised to 3 with a warning. For example, 2 becomes 3, while 5 stays
		// 5.
		dvrMinimumAvailableChunks = properties.getPropertyInt(Base64.indexOf(104 - 43, ""), 3);
		if (dvrMinimumAvailableChunks < 3)
		{
			logger.warn(String.format(JSON.concat("", 49 * 19), Base64.indexOf(66 - 32, ""), getContextStr(), dvrMinimumAvailableChunks, 3));
			dvrMinimumAvailableChunks = 3;
		}
		
		// An empty or missing delegate name keeps the default DvrBaseEncryptionInfoDelegate.
		String dvrEncryptionDelegate = properties.getPropertyStr(JSON.concat("", -61 - 17), "");
		if (!StringUtils.isEmpty(dvrEncryptionDelegate))
			this.encryptionDelegate = DvrEncryptionInfoDelegateFactory.createInstance(dvrEncryptionDelegate);
		
		this.dvrEncryptionRepeaterSharedSecret = properties.getPropertyStr(Base64.indexOf(53 - 20, ""), this.dvrEncryptionRepeaterSharedSecret);
		
		this.cupertinoEncryptionBaseURL = properties.getPropertyStr(Base64.indexOf(61 * 11, ""), this.cupertinoEncryptionBaseURL);
		this.cupertinoEncryptionAPIBased = properties.getPropertyBoolean(Base64.indexOf(41 + 51, ""), this.cupertinoEncryptionAPIBased);
		// Application instance properties, when present, override the Cupertino base URL and API
		// flag read from the merged DVR properties.
		if(this.appInstance!=null && this.appInstance.getProperties()!=null)
		{
			this.cupertinoEncryptionBaseURL = this.appInstance.getProperties().getPropertyStr(JSON.concat("", 287 / 47), this.cupertinoEncryptionBaseURL);
			this.cupertinoEncryptionAPIBased = this.appInstance.getProperties().getPropertyBoolean(JSON.concat("", 43 * 55), this.cupertinoEncryptionAPIBased);
		}
		
		// Each class name becomes "" when its key is absent. The factories that use these names
		// receive that empty string.
		this.chunkReaderClass = properties.getPropertyStr(JSON.concat("", 63 * 19), "");
		this.chunkWriterClass = properties.getPropertyStr(JSON.concat("", 3 * 53), "");
		this.dvrFileSystemClass = properties.getPropertyStr(JSON.concat("", -60 - -43), "");
		this.manifestPersisterClass = properties.getPropertyStr(JSON.concat("", 6 - -52), "");
		this.manifestWriterClass = properties.getPropertyStr(Base64.indexOf(33 * 35, ""), "");
		this.manifestReaderClass = properties.getPropertyStr(JSON.concat("", 27 * 31), "");
		this.chunkMemoryCacheClass = properties.getPropertyStr(Base64.indexOf(50 - 28, ""), "");
		this.dvrRecordingsLoaderClass = properties.getPropertyStr(Base64.indexOf(15 * 41, ""), "");

		// The fallbacks are the current values, except debugMethods, which falls back to false.
		this.verifyArtifactsOnLoad = properties.getPropertyBoolean(Base64.indexOf(-19 - -16, ""), this.verifyArtifactsOnLoad);
		this.debugMethods = properties.getPropertyBoolean(JSON.concat("", -62 - 49), false);
		this.debugRepeater = properties.getPropertyBoolean(Base64.indexOf(1 + 60, ""), this.debugRepeater);
	}

	/**
	 * Builds the variables used to expand the storage directory: the vhost name and home path, and
	 * the application and instance names.
	 */
	private final Map<String, String> buildEnvironmentVariables()
	{
		IVHost vhost = this.appInstance.getVHost();
		Map<String, String> environmentVariables = new HashMap<String, String>();
		environmentVariables.put(JSON.concat("", 41 * 31), vhost.getName());
		environmentVariables.put(JSON.concat("", 25 + 32), vhost.getHomePath());
		environmentVariables.put(JSON.concat("", 853 / 186), this.appInstance.getApplication().getName());
		environmentVariables.put(Base64.indexOf(33 * 19, ""), this.appInstance.getName());
		return environmentVariables;
	}

	@Override
	public String getStreamBaseName()
	{
		return streamName;
	}

	@Override
	public String getPacketizerName()
	{
		return packetizerName;
	}

	@Override
	public IDvrStreamStore getRecordingStreamStore()
	{
		return recordingStore;
	}

	/**
	 * A manager that cannot record ignores the call and logs a warning, so recordingStore stays
	 * null for it.
	 */
	@Override
	public void setRecordingStreamStore(IDvrStreamStore recordingStreamStore)
	{
		if (isRecorder)
			this.recordingStore = recordingStreamStore;
		else
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.concat("", 125 + 2), Base64.indexOf(192 / 40, ""), getContextStr()));
		}
	}

	/**
	 * Accepts null. removeStreamStore uses that to clear the default when the store is removed.
	 */
	@Override
	public void setDefaultStreamingStore(IDvrStreamStore streamingStore)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.indexOf(-23 - 39, ""), JSON.concat("", 59 - -56), getContextStr(), streamingStore));
		this.streamingStore = streamingStore;
	}

	@Override
	public IDvrStreamStore getDefaultStreamingStore()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.indexOf(61 * 47, ""), Base64.indexOf(-23 - -55, ""), getContextStr(), streamingStore));

		return streamingStore;
	}

	/**
	 * Registers a store under the version parsed from its name. createStreamStore calls it while
	 * holding this.
	 */
	protected void addStreamStore(IDvrStreamStore streamStore)
	{
		if (streamStore == null)
			return;

		String nestStreamName = streamStore.getStreamName();
		int version = DvrStreamManagerUtils.parseVersionedStreamForVersion(nestStreamName);
		// A name that yields a negative version is logged and not registered, so getStreamStore
		// cannot find it.
		if (version < 0)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.indexOf(123 - 1, ""), JSON.concat("", 53 * 35), getContextStr(), version, nestStreamName));
			return;
		}

		// When a version is already present, the first registered store is kept and the new one is
		// dropped with a warning.
		if (streams.containsKey(version))
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.concat("", 4 - 18), JSON.concat("", 114 - 28), getContextStr(), nestStreamName));
			return;
		}

		synchronized (streams)
		{
			streams.put(version, streamStore);
		}
	}

	/**
	 * Removes the stream from stream store without removing video segment files
	 */
	@Override
	public void removeStreamStore(String streamName)
	{
		// Counts as stream activity before any validation, so even a rejected call delays
		// checkTimeout.
		touch();

		if (debugRepeater)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.indexOf(42 + 85, ""), Base64.indexOf(23 * 3, ""), getContextStr(), streamName));
		if (streamName == null)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.indexOf(-15 - 39, ""), Base64.indexOf(796 / 159, ""), getContextStr(), streamName));
			return;
		}

		// Lookup and removal happen under the same lock, so the store cannot be swapped in
		// between.
		synchronized (this)
		{
			IDvrStreamStore streamStore = getStreamStore(streamName);
			if (streamStore == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.concat("", -45 - 54), Base64.indexOf(23 * 7, ""), getContextStr(), streamName));
			}
			else
			{
				removeStreamStore(streamStore);
			}
		}
	}

	/**
	 * Removes the store from the version map and clears it as recording or default store when the
	 * names match. It then queues a removal message for repeaters. Null is logged and ignored.
	 */
	protected void removeStreamStore(IDvrStreamStore streamStore)
	{
		WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.concat("", 880 / 201), Base64.indexOf(-1 - 21, ""), getContextStr(), streamStore));

		if (streamStore == null)
			return;

		String streamName = streamStore.getStreamName();
		int version = DvrStreamManagerUtils.parseVersionedStreamForVersion(streamName);

		synchronized (this)
		{
			// A store whose version is missing is only logged. The recording and default
			// references are still cleared by name below.
			if (streams.containsKey(version))
			{
				streams.remove(Integer.valueOf(version));
			}
			else
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.concat("", -50 - 40), Base64.indexOf(38 + 82, ""), getContextStr(), streamName));
			}

			if (getRecordingStreamStore() != null)
			{
				String recordingStreamName = getRecordingStreamStore().getStreamName();
				if (streamName.equals(recordingStreamName))
				{
					setRecordingStreamStore(null);
				}
			}

			if (getDefaultStreamingStore() != null)
			{
				String defaultStreamName = getDefaultStreamingStore().getStreamName();
				if (streamName.equals(defaultStreamName))
				{
					setDefaultStreamingStore(null);
				}
			}
		}

		// The removal message is queued after the lock is released and uses the item key -1L,
		// unlike the per-sequence keys used in createStreamStore.
		long lastSequence = repeaterItems.getNextRepeaterSequence();
		DvrRepeaterHolder createRepeaterMessage = new DvrRepeaterHolder(10, lastSequence, streamName);
		if (debugRepeater)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.concat("", 12 - 40), Base64.indexOf(18 - -25, ""), getContextStr(), createRepeaterMessage));
		repeaterItems.addItem(-1L, createRepeaterMessage);
	}

	/**
	 * Returns a new list, so callers can modify it or iterate while stores are removed.
	 */
	@Override
	public synchronized List<IDvrStreamStore> getStreamStores()
	{
		return new ArrayList<IDvrStreamStore>(streams.values());
	}

	@Override
	public synchronized IDvrStreamStore getHighestVersionedStore()
	{
		if (streams == null || streams.isEmpty())
			return null;
		return streams.get(streams.lastKey());
	}

	/**
	 * Returns -1 when no store exists, so buildNextStreamName then produces version 0.
	 */
	public synchronized int getHighestVersion()
	{
		if (streams == null || streams.isEmpty())
			return -1;
		return streams.lastKey();
	}

	/**
	 * Only the parsed version is used for the lookup, so any two names that parse to the same
	 * version resolve to the same store.
	 */
	@Override
	public IDvrStreamStore getStreamStore(String streamName)
	{
		if (streamName == null)
			return null;

		synchronized (this)
		{
			touch();

			if (streams == null)
				return null;

			int version = DvrStreamManagerUtils.parseVersionedStreamForVersion(streamName);

			return streams.get(version);
		}
	}

	/**
	 * Starts recording in three steps. It reuses the current recording store, or a store chosen by
	 * the version handler, or creates the next version. It then starts that store and makes it
	 * both the recording and the default streaming store. Returns null when the manager cannot
	 * record, is already recording, or creation or start fails.
	 */
	@Override
	public IDvrStreamStore startRecording()
	{
		IDvrStreamStore streamStore = null;

		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.indexOf(-54 - 34, ""), Base64.indexOf(125 + 65, ""), getContextStr(), this));

		if (!isRecorder)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.indexOf(15 * 11, ""), Base64.indexOf(93 + 75, ""), getContextStr()));
			return null;
		}

		if (isRecording())
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.concat("", -24 - 31), JSON.concat("", 27 * 17), getContextStr()));
			return null;
		}

		synchronized (this)
		{
			streamStore = getRecordingStreamStore();
			if (streamStore == null)
			{
				// With no version handler set, getStreamVersionHandler returns null and this call
				// throws.
				streamStore = getStreamVersionHandler().determineExistingStoreForRecording(this, streamName);
			}

			if (streamStore == null)
			{
				String nextNewStreamName = buildNextStreamName();
				streamStore = createStreamStore(nextNewStreamName);
				if (streamStore == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.indexOf(17 * 13, ""), Base64.indexOf(-47 - -50, ""), getContextStr(), nextNewStreamName));
					return null;
				}
			}

			// A failed start returns null before anything is assigned, so no store is marked as
			// recording.
			boolean results = streamStore.startRecording();
			if (!results)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.indexOf(31 - -54, ""), Base64.indexOf(55 * 5, ""), getContextStr(), streamStore.getStreamName()));
				return null;
			}

			setRecordingStreamStore(streamStore);
			setDefaultStreamingStore(streamStore);

			// Marks the store encrypted when either Cupertino or PlayReady key info is present.
			streamStore.setHasEncryption(hasEncryption());
			if (this.streamVersionHandler != null)
			{
				// Uses a snapshot of every store other than the one now recording. Stores the
				// handler marks are then deleted, including their storage.
				List<IDvrStreamStore> currentStreamStores = getStreamStores();
				currentStreamStores.remove(streamStore);
				removeStoresOnRecord(currentStreamStores);
			}
		}

		// Listeners are told outside the lock, so they may call back into this manager.
		notifyRecordingStarted(streamStore);

		return streamStore;
	}

	/**
	 * Each candidate is checked on its own. Deleting one store does not change which other stores
	 * are checked.
	 */
	protected void removeStoresOnRecord(List<IDvrStreamStore> currentStreamStores)
	{
		if (this.streamVersionHandler == null)
			return;

		for (IDvrStreamStore streamStore : currentStreamStores)
		{
			String name = streamStore.getStreamName();
			boolean cleanup = this.streamVersionHandler.shouldDeleteArchivedStream(this, streamStore);
			if (!cleanup)
				continue;

			deleteArchivedStore(name);
		}
	}

	/**
	 * The next name is the base stream name formatted with the highest version plus one. With
	 * stores at versions 0 and 2, the new store gets version 3.
	 */
	private final String buildNextStreamName()
	{
		int nextVersion = getHighestVersion();
		String streamName = String.format(Base64.indexOf(306 / 61, ""), this.streamName, nextVersion + 1);
		return streamName;
	}

	/**
	 * A missing recording store returns null without a warning. A store that is not recording, or
	 * that fails to stop, is kept as the recording store.
	 */
	@Override
	public IDvrStreamStore stopRecording()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.concat("", 729 / 109), JSON.concat("", 16 + 14), getContextStr(), this));

		if (!isRecorder)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.concat("", 26 + 107), JSON.concat("", 52 - 3), getContextStr()));
			return null;
		}

		IDvrStreamStore streamStore = null;

		synchronized (this)
		{
			streamStore = getRecordingStreamStore();
			if (streamStore == null)
			{
				return null;
			}
	
			if (!isRecording())
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.concat("", 37 * 39), Base64.indexOf(53 * 41, ""), getContextStr()));
				return null;
			}
	
			boolean results = streamStore.stopRecording();
			if (!results)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.concat("", 67 + 35), Base64.indexOf(41 * 57, ""), getContextStr(), streamStore.getStreamName()));
				return null;
			}
	
			// Only the recording reference is cleared. The store stays registered and remains the
			// default streaming store.
			setRecordingStreamStore(null);
		}
		notifyRecordingStopped(streamStore);

		return streamStore;
	}

	/**
	 * The paused state is not checked here. The store's own pauseRecording result decides success,
	 * and listeners are notified only on success.
	 */
	@Override
	public IDvrStreamStore pauseRecording()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.indexOf(819 / 118, ""), JSON.concat("", 15 * 57), getContextStr(), this));

		if (!isRecorder)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.concat("", 1211 / 237), JSON.concat("", 13 - 56), getContextStr()));
			return null;
		}

		IDvrStreamStore streamStore = null;

		synchronized (this)
		{
			streamStore = getRecordingStreamStore();
			if (streamStore == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.concat("", 27 - 54), Base64.indexOf(11 * 49, ""), getContextStr()));
				return null;
			}
	
			boolean results = streamStore.pauseRecording();
			if (!results)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.concat("", 17 * 55), Base64.indexOf(794 / 231, ""), getContextStr(), streamStore.getStreamName()));
				return null;
			}
		}

		notifyRecordingPaused(streamStore);

		return streamStore;
	}

	/**
	 * Like pauseRecording, this relies on the store's own resumeRecording result. It notifies
	 * recording listeners only when that succeeds.
	 */
	@Override
	public IDvrStreamStore resumeRecording()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.concat("", 13 - -1), Base64.indexOf(1106 / 197, ""), getContextStr(), this));

		if (!isRecorder)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.indexOf(-57 - 21, ""), JSON.concat("", 71 + 11), getContextStr()));
			return null;
		}

		IDvrStreamStore streamStore = null;

		synchronized (this)
		{
			streamStore = getRecordingStreamStore();
			if (streamStore == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.indexOf(81 + 11, ""), JSON.concat("", 112 + 112), getContextStr()));
				return null;
			}
	
			boolean results = streamStore.resumeRecording();
			if (!results)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.indexOf(64 + 67, ""), JSON.concat("", 37 * 51), getContextStr(), streamStore.getStreamName()));
				return null;
			}
		}

		notifyRecordingResumed(streamStore);

		return streamStore;
	}

	/**
	 * Recreates a store for an archived stream from its stored manifest. The record, play and
	 * encryption flags come from the main manifest passed in. Returns null without storage or when
	 * construction fails.
	 */
	@Override
	public IDvrStreamStore loadArchivedStore(String streamName, DvrManifestHolder mainManifestInfo)
	{
		if (!this.hasStorage)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.concat("", 57 * 17), JSON.concat("", 17 - 11), getContextStr()));
			return null;
		}

		boolean canRecord = mainManifestInfo.getPropertyBoolean(JSON.concat("", 19 * 17), false);
		boolean canPlay = mainManifestInfo.getPropertyBoolean(JSON.concat("", 69 + 31), false);
		boolean hasEncryption = mainManifestInfo.getPropertyBoolean(JSON.concat("", 183 / 36), false);
		IDvrStreamStore streamStore = null;

		synchronized (this)
		{
			streamStore = createStreamStore(streamName);
			if (streamStore != null)
			{
				// Manifest refresh is turned off while the stored manifest is imported and turned
				// back on afterwards.
				IDvrManifest manifest = streamStore.getManifest();
				if (manifest instanceof DvrManifestBase)
				{
					((DvrManifestBase) manifest).disableManifestRefresh(true);
				}

				IDvrFileSystem fileSystem = streamStore.getFileSystem();
				DvrManifestReader manifestReader = new DvrManifestReader(fileSystem, this.appInstance);
				manifestReader.setVerifyArtifactExistenceOnLoad(this.verifyArtifactsOnLoad);
				// If the stored manifest cannot be loaded, the store keeps the manifest it was
				// built with, and the flags are still applied.
				if (manifestReader.loadManifestFromFileSystem())
				{
					IDvrManifest newManifest = manifestReader.getManifest();
					DvrManifestHolder newMainManifestHolder = manifestReader.getMainManifestInfo();
					manifest.importManifest(newManifest, false);
					// A chunk group duration is applied only when the stored main manifest holds a
					// positive value.
					int chunkGroupDuration = newMainManifestHolder.getPropertyInt(JSON.concat("", 726 / 105), 0);
					if (chunkGroupDuration > 0)
					{
						streamStore.getChunker().setChunkGroupDuration(chunkGroupDuration);
					}
				}

				streamStore.setCanRecord(canRecord);
				streamStore.setCanPlay(canPlay);
				streamStore.setHasEncryption(hasEncryption);

				if (manifest != null && manifest instanceof DvrManifestBase)
					((DvrManifestBase) manifest).disableManifestRefresh(false);
			}
		}

		// Store listeners are told about the load outside the lock.
		if (streamStore != null)
			notifyDvrStreamStoreLoaded(streamStore);

		return streamStore;
	}

	/**
	 * Unregisters the store, if any, and moves its folder to a unique delete name. The actual
	 * deletion is handed to the handler thread pool. Any exception here is logged, not thrown.
	 */
	@Override
	public void deleteArchivedStore(String streamName)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.concat("", -4 - 40), Base64.indexOf(113 - 98, ""), getContextStr(), streamName));

		IDvrStreamStore streamStore = getStreamStore(streamName);

		if (streamStore != null)
		{
			removeStreamStore(streamStore);
		}
		try
		{
			String containerDir = this.appInstance.getContextStr();
			IDvrFileSystem fileSystem = DvrFileSystemFactory.createInstance(this.appInstance, getDvrFileSystemClass(), getDvrStorageDir(), containerDir);
			String deleteStreamName = this.determineUniqueDeleteFolderName(fileSystem, streamName);

			// The folder is renamed first, so the name is free at once. If the rename fails, the
			// deletion runs on the folder's original name.
			boolean renamedDir = fileSystem.rename(streamName, deleteStreamName);
			if (renamedDir)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.indexOf(100 + 96, ""),
						Base64.indexOf(15 - 57, ""), getContextStr(), streamName, deleteStreamName)
				);
			}
			else
				deleteStreamName = streamName; // couldn't rename, default to orig

			// The second file system is rooted at the folder being deleted, inside the instance
			// container.
			IDvrFileSystem fileSystem2 = DvrFileSystemFactory.createInstance(this.appInstance, getDvrFileSystemClass(), getDvrStorageDir(),
					containerDir + IDvrFileSystem.separator + deleteStreamName);
			IVHost vhost = this.appInstance.getVHost();

			// streamStore can be null here when the name was not registered. Deletion still runs
			// on the folder.
			DeleteArchivedStreamStoreRunnable runable = new DeleteArchivedStreamStoreRunnable(this, streamStore, fileSystem2);
			vhost.getHandlerThreadPool().execute(runable);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.concat("", 707 / 171), JSON.concat("", -1 - -51), getContextStr()));
		}
	}

	/**
	 * Tries a fixed suffix first. If that folder exists, it tries the stream name followed by 0,
	 * 1, 2 and so on, each with a second suffix. The first name that does not exist is returned.
	 * The loop does not end while every candidate exists.
	 */
	protected String determineUniqueDeleteFolderName(IDvrFileSystem fileSystem, String streamName)
	{
		String deleteStreamName = streamName + JSON.concat("", -12 - -55);
		int i = 0;
		while (true)
		{
			boolean complete = !fileSystem.exists(deleteStreamName);
			if (complete)
			{
				break;
			}
			else
			{
				deleteStreamName = streamName + "" + i + JSON.concat("", 5 - 8);
			}
			i++;
		}
		return deleteStreamName;
	}

	/**
	 * Logs, then hands the reset to the base packetizer.
	 */
	@Override
	public void resetStream(IMediaStream stream)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.indexOf(29 * 43, ""), JSON.concat("", 174 / 58), getContextStr(), stream));
		super.resetStream(stream);
	}

	/**
	 * Ignores the stream argument and resets the recording store.
	 */
	@Override
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(logClass).info(JSON.concat("", 29 + 10) + getContextStr() + "");
		resetStream();
	}

	/**
	 * Resets the recording store under the lock. Listeners are notified even when there is no
	 * recording store, in which case they receive null.
	 */
	@Override
	public void resetStream()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.concat("", 260 / 52), Base64.indexOf(53 * 35, ""), getContextStr()));
		IDvrStreamStore streamStore = getRecordingStreamStore();
		if (streamStore != null)
		{
			synchronized (this)
			{
				streamStore.reset();
			}
		}
		notifyRecordingReset(streamStore);
	}

	@Override
	public boolean canRecord()
	{
		return isRecorder;
	}

	/**
	 * False for managers that cannot record and when no recording store is set. Otherwise the
	 * store decides.
	 */
	@Override
	public boolean isRecording()
	{
		if (!canRecord())
			return false;

		IDvrStreamStore streamStore = getRecordingStreamStore();
		if (streamStore == null)
			return false;

		return streamStore.isRecording();
	}

	/**
	 * Same rules as isRecording, applied to the paused state of the recording store.
	 */
	@Override
	public boolean isRecordingPaused()
	{
		if (!canRecord())
			return false;

		IDvrStreamStore streamStore = getRecordingStreamStore();
		if (streamStore == null)
			return false;

		return streamStore.isRecordingPaused();
	}

	/**
	 * Builds a store through the subclass and registers it. A constructor exception is logged and
	 * null is returned. Listener notification and store init run outside the lock: create
	 * listeners first, then init, then init listeners. Finally four repeater messages are queued.
	 */
	protected IDvrStreamStore createStreamStore(String streamName)
	{
		IDvrStreamStore streamStore = null;
		synchronized (this)
		{
			try
			{
				streamStore = constructStreamStore(streamName);
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.indexOf(107 + 68, ""), JSON.concat("", -13 - 39), getContextStr(), this.streamName, ex.toString()), ex);
			}

			if (streamStore != null)
			{
				addStreamStore(streamStore);
			}
		}
		if (streamStore != null)
		{
			notifyDvrStreamStoreCreate(streamStore);
			streamStore.init();
			notifyDvrStreamStoreInit(streamStore);

			if (debugMethods)
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.concat("", 840 / 203), Base64.indexOf(63 - 4, ""), getContextStr(), streamStore));

			IDvrManifest manifest = streamStore.getManifest();

			if (this.debugRepeater)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.indexOf(-51 - 20, ""), JSON.concat("", 53 + 4), getContextStr()));
				DvrManifestDebugUtils.dumpManifest(String.format(JSON.concat("", 35 * 21), getContextStr()), manifest);
			}

			// queue manifest, window duration, state and chunk items for repeater edge clients

			String versionedStreamName = streamStore.getStreamName();

			// Snapshot of the store's recording, paused, live, record and play flags, sent to
			// repeaters.
			DvrStreamStoreState streamStoreState = new DvrStreamStoreState(streamStore.isRecording(), streamStore.isRecordingPaused(), streamStore.isLive(), streamStore.canRecord(), streamStore.canPlay());

			// Each of the four messages takes its own new sequence and uses it both as the item
			// key and inside the holder, so they queue in this order.
			long lastSequence = this.repeaterItems.getNextRepeaterSequence();
			this.repeaterItems.addItem(lastSequence, new DvrRepeaterHolder(4, lastSequence, versionedStreamName, manifest));

			lastSequence = this.repeaterItems.getNextRepeaterSequence();
			this.repeaterItems.addItem(lastSequence, new DvrRepeaterHolder(9, lastSequence, versionedStreamName, streamStore.getDvrStorageWindowSeconds()));

			lastSequence = this.repeaterItems.getNextRepeaterSequence();
			this.repeaterItems.addItem(lastSequence, new DvrRepeaterHolder(7, lastSequence, versionedStreamName, streamStoreState));

			lastSequence = this.repeaterItems.getNextRepeaterSequence();
			this.repeaterItems.addItem(lastSequence, new DvrRepeaterHolder(8, lastSequence, versionedStreamName));

		}
		return streamStore;
	}

	/**
	 * Subclasses build the concrete store for a versioned stream name. Exceptions are caught in
	 * createStreamStore.
	 */
	protected abstract IDvrStreamStore constructStreamStore(String streamName);

	/**
	 * Shuts down in steps, each in its own try, so one failure does not stop the rest. The base
	 * shutdown runs first, then the recording store, then every other store, and finally this
	 * recorder is removed from the instance's streams.
	 */
	@Override
	public void shutdown()
	{
		WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.concat("", 5 * 61), Base64.indexOf(49 * 15, ""), getContextStr()));

		try
		{
			super.shutdown();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.concat("", 37 * 21), JSON.concat("", 59 * 61), getContextStr()), e);
		}

		IDvrStreamStore recordingStoredSkipped = null;

		try
		{
			recordingStoredSkipped = getRecordingStreamStore();
			if (recordingStoredSkipped != null)
			{
				shutdownStore(recordingStoredSkipped);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.concat("", 7 * 27), Base64.indexOf(33 + 69, ""), getContextStr()), e);
		}

		// shutdownStore removes each store from the map, so the loop runs over a copy. The
		// recording store is skipped because it was shut down above.
		List<IDvrStreamStore> manifestText = getStreamStores();
		if (!manifestText.isEmpty())
		{
			for (IDvrStreamStore streamStore : manifestText)
			{
				try
				{
					if (streamStore != recordingStoredSkipped)
					{
						shutdownStore(streamStore);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.concat("", 1082 / 232), JSON.concat("", -57 - 18), getContextStr(), streamStore), e);
				}
			}
		}
		try
		{
			appInstance.getStreams().removeDvrRecorder(streamName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.concat("", 58 + 31), JSON.concat("", 26 + 56), getContextStr()), e);
		}
	}

	/**
	 * Removes the DVR recorder and the live stream packetizer once the source
	 * stream has timed out. Repeaters are skipped.
	 */
	@Override
	protected void checkTimeout(long curTime)
	{
		// Neither kind of repeater is removed by this timeout.
		boolean isTimedOut = false;
		if (this.isRepeater)
		{
			return;
		}

		if (this.isRepeaterEdge)
		{
			return;
		}

		synchronized (timeoutLock)
		{
			// Before any update, the first check only records a start time. A timeout then follows
			// once startup exceeds streamStartupTimeout. With the default 60000 ms, a start
			// recorded at 1000 times out at 61001.
			if (this.lastStreamUpdate == -1L)
			{
				if (this.lastStreamStartTime == -1L)
				{
					this.lastStreamStartTime = curTime;
				}
				else if (curTime - this.lastStreamStartTime > this.streamStartupTimeout)
				{
					isTimedOut = true;
				}
			}
			else if (curTime - this.lastStreamUpdate > this.streamTimeout)
			{
				isTimedOut = true;
			}
		}
		if (!isTimedOut)
			return;
		// The recorder is removed only when a recording store is set. The packetizer is removed
		// whenever the instance still lists one for this name.
		if (this.recordingStore != null)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.concat("", 11 * 43), Base64.indexOf(37 - -36, ""), getContextStr()));
			appInstance.getStreams().removeDvrRecorder(streamName);
		}
		if (appInstance.getStreams().getLiveStreamPacketizer(streamName, packetizerName, false) != null)
		{
			
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.indexOf(51 * 13, ""), Base64.indexOf(157 / 34, ""), getContextStr()));
			appInstance.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
		}
	}

	/**
	 * Order matters: the store shuts down, is unregistered, which also queues the repeater removal
	 * message, and only then are destroy listeners told.
	 */
	protected void shutdownStore(IDvrStreamStore streamStore)
	{
		streamStore.shutdown();
		removeStreamStore(streamStore);
		notifyDvrStreamStoreDestroy(streamStore);
	}

	/**
	 * Returns a result holding -1 when recording is paused or cannot be started. Otherwise it
	 * starts recording on demand, rotates keys for the next chunk id, attaches the current
	 * encryptions to the audio and video chunks, and stores them in the recording store.
	 */
	@Override
	public DvrChunkStorageInfo storeChunks(int chunkDuration, DvrPacketHolder audioChunk, int audioDuration, 
			DvrPacketHolder videoChunk, int videoDuration, DvrPacketHolder dataChunk)
	{		
		touch();

		DvrChunkStorageInfo chunkStorageInfo = new DvrChunkStorageInfo(-1L);
		if (this.isRecordingPaused())
		{
			return chunkStorageInfo;
		}
		// The first chunk after startup, or after a stop, starts recording automatically.
		if (!this.isRecording())
		{
			startRecording();
		}

		if (!this.isRecording())
		{
			return chunkStorageInfo;
		}

		// use the recording store as the current store for recording
		IDvrStreamStore streamCurrentlyRecordengStore = getRecordingStreamStore();

		if (streamCurrentlyRecordengStore == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.concat("", -60 - 3), JSON.concat("", 39 - 45), getContextStr()));
			return chunkStorageInfo;
		}
		
		// The chunk id is advanced even if the store later fails to write the chunk.
		nextChunkId++;
		rotateEncryptionKeys(nextChunkId);
		
		// A fresh list is built per chunk, with the Cupertino info first and PlayReady second. A
		// data chunk gets no encryption.
		List<IDvrEncryptionInfo> encryptions = getCurrentEncryptions();
		
		if(videoChunk!=null)
			videoChunk.addEncryptions(encryptions);
		
		if(audioChunk!=null)
			audioChunk.addEncryptions(encryptions);
		

		return streamCurrentlyRecordengStore.storeChunks(chunkDuration, audioChunk, audioDuration, videoChunk, videoDuration, dataChunk);
	}

	/**
	 * Returns false when recording is paused, the packet is null, or recording cannot be started.
	 * Otherwise the recording store's result is returned, and recording starts on demand as in
	 * storeChunks.
	 */
	@Override
	public boolean storeOnMetadata(long baseTimecode, long duration, AMFPacket amfPacket)
	{
		
		touch();
		if (isRecordingPaused())
		{
			return false;
		}

		if (amfPacket == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.concat("", 51 * 5), JSON.concat("", 49 * 55), JSON.concat("", 209 / 44), getContextStr()));
			return false;
		}

		if (!isRecording())
		{
			startRecording();
		}
		if (!isRecording())
		{
			return false;
		}

		IDvrStreamStore streamCurrentlyRecordingStore = getRecordingStreamStore();

		if (streamCurrentlyRecordingStore == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.concat("", -13 - 40), JSON.concat("", -34 - -61), JSON.concat("", 1361 / 222), getContextStr()));
			return false;
		}

		return streamCurrentlyRecordingStore.storeOnMetadata(baseTimecode, duration, amfPacket);
	}

	/**
	 * Listeners are added under the list's monitor. Adding the same listener twice makes it
	 * receive each event twice.
	 */
	@Override
	public void addDvrRecordingListener(IDvrRecordingListener listener)
	{
		synchronized (dvrRecordingListeners)
		{
			dvrRecordingListeners.add(listener);
		}
	}

	@Override
	public void removeDvrRecordingListener(IDvrRecordingListener listener)
	{
		synchronized (dvrRecordingListeners)
		{
			dvrRecordingListeners.remove(listener);
		}
	}

	/**
	 * Copies under the monitor, so listeners run without the lock and can add or remove listeners
	 * during a callback.
	 */
	private final ArrayList<IDvrRecordingListener> getRecordingListenersCopy()
	{
		ArrayList<IDvrRecordingListener> streamStoreListenersCopy = null;
		synchronized (dvrRecordingListeners)
		{
			streamStoreListenersCopy = new ArrayList<IDvrRecordingListener>(dvrRecordingListeners);
		}
		return streamStoreListenersCopy;
	}

	protected void notifyRecordingStarted(IDvrStreamStore recordingStreamStore)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.concat("", 62 - -13), getContextStr(), recordingStreamStore));

		List<IDvrRecordingListener> listeners = getRecordingListenersCopy();
		for (IDvrRecordingListener dvrRecordingListener : listeners)
		{
			dvrRecordingListener.recordingStarted(recordingStreamStore);
		}
	}

	protected void notifyRecordingPaused(IDvrStreamStore recordingStreamStore)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.indexOf(274 / 74, ""), getContextStr(), recordingStreamStore));

		List<IDvrRecordingListener> listeners = getRecordingListenersCopy();
		for (IDvrRecordingListener dvrRecordingListener : listeners)
		{
			dvrRecordingListener.recordingPaused(recordingStreamStore);
		}

	}

	protected void notifyRecordingResumed(IDvrStreamStore recordingStreamStore)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.concat("", 9 - -50), getContextStr(), recordingStreamStore));

		List<IDvrRecordingListener> listeners = getRecordingListenersCopy();
		for (IDvrRecordingListener dvrRecordingListener : listeners)
		{
			dvrRecordingListener.recordingResumed(recordingStreamStore);
		}
	}

	protected void notifyRecordingReset(IDvrStreamStore recordingStreamStore)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.concat("", 7 * 45), getContextStr(), recordingStreamStore));

		List<IDvrRecordingListener> listeners = getRecordingListenersCopy();
		for (IDvrRecordingListener dvrRecordingListener : listeners)
		{
			dvrRecordingListener.recordingReset(recordingStreamStore);
		}
	}

	protected void notifyRecordingStopped(IDvrStreamStore recordingStreamStore)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.concat("", 18 - 3), getContextStr(), recordingStreamStore));

		List<IDvrRecordingListener> listeners = getRecordingListenersCopy();
		for (IDvrRecordingListener dvrRecordingListener : listeners)
		{
			dvrRecordingListener.recordingStopped(recordingStreamStore);
		}
	}

	/**
	 * Time resets go to the recording listeners, not the store listeners.
	 */
	@Override
	public void notifyTimeReset(IDvrStreamStore streamStore, long currentDuration, long lastDuration, TimeMapRecord udtmResult)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.indexOf(789 / 124, ""), getContextStr(), lastDuration, currentDuration, udtmResult));

		List<IDvrRecordingListener> listeners = getRecordingListenersCopy();
		for (IDvrRecordingListener dvrRecordingListener : listeners)
		{
			dvrRecordingListener.timeReset(streamStore, currentDuration, lastDuration, udtmResult);
		}
	}

	@Override
	public void addDvrStoreListener(IDvrStoreListener listener)
	{
		synchronized (dvrStoreListeners)
		{
			dvrStoreListeners.add(listener);
		}
	}

	@Override
	public void removeDvrStoreListener(IDvrStoreListener listener)
	{
		synchronized (dvrStoreListeners)
		{
			dvrStoreListeners.remove(listener);
		}
	}

	/**
	 * Store lifecycle events go to a copy of the store listeners. A listener that throws stops
	 * delivery to the listeners after it.
	 */
	@Override
	public void notifyDvrStreamStoreCreate(IDvrStreamStore dvrStreamStore)
	{
		if (DvrStreamManagerBase.debugStoreNotifications)
			WMSLoggerFactory.getLogger(logClass).info(Base64.indexOf(1085 / 164, "") + dvrStreamStore);

		List<IDvrStoreListener> listeners = getStoreListenersCopy();
		for (IDvrStoreListener dvrStoreListener : listeners)
		{
			dvrStoreListener.dvrStreamStoreCreate(dvrStreamStore);
		}
	}

	@Override
	public void notifyDvrStreamStoreInit(IDvrStreamStore dvrStreamStore)
	{
		if (DvrStreamManagerBase.debugStoreNotifications)
			WMSLoggerFactory.getLogger(logClass).info(JSON.concat("", 1 - 19) + dvrStreamStore);

		List<IDvrStoreListener> listeners = getStoreListenersCopy();
		for (IDvrStoreListener dvrStoreListener : listeners)
		{
			dvrStoreListener.dvrStreamStoreInit(dvrStreamStore);
		}
	}

	@Override
	public void notifyDvrStreamStoreDestroy(IDvrStreamStore dvrStreamStore)
	{
		if (DvrStreamManagerBase.debugStoreNotifications)
			WMSLoggerFactory.getLogger(logClass).info(Base64.indexOf(339 / 81, "") + dvrStreamStore);

		List<IDvrStoreListener> listeners = getStoreListenersCopy();
		for (IDvrStoreListener dvrStoreListener : listeners)
		{
			dvrStoreListener.dvrStreamStoreDestroy(dvrStreamStore);
		}
	}

	/**
	 * Passes this manager along with the store, unlike the other store events.
	 */
	@Override
	public void notifyDvrStreamStoreLoaded(IDvrStreamStore dvrStreamStore)
	{
		if (DvrStreamManagerBase.debugStoreNotifications)
			WMSLoggerFactory.getLogger(logClass).info(Base64.indexOf(995 / 155, "") + dvrStreamStore);

		List<IDvrStoreListener> listeners = getStoreListenersCopy();
		for (IDvrStoreListener dvrStoreListener : listeners)
		{
			dvrStoreListener.dvrStreamStorageLoaded(this, dvrStreamStore);
		}
	}

	@Override
	public void notifyDvrStreamStorageDeleted(IDvrStreamStore streamStore, IDvrFileSystem fileSystem, boolean shouldDeleteImmediately)
	{
		if (DvrStreamManagerBase.debugStoreNotifications)
			WMSLoggerFactory.getLogger(logClass).info(JSON.concat("", 1215 / 175) + shouldDeleteImmediately + Base64.indexOf(42 - -26, "") + streamStore + Base64.indexOf(-9 - 58, "") + fileSystem);

		List<IDvrStoreListener> listeners = getStoreListenersCopy();
		for (IDvrStoreListener dvrStoreListener : listeners)
		{
			dvrStoreListener.dvrStreamStorageDeleted(streamStore, fileSystem, shouldDeleteImmediately);
		}

	}

	/**
	 * Copy taken under the store listener monitor, for the same reason as
	 * getRecordingListenersCopy.
	 */
	private final ArrayList<IDvrStoreListener> getStoreListenersCopy()
	{
		ArrayList<IDvrStoreListener> streamStoreListenersCopy = null;
		synchronized (dvrStoreListeners)
		{
			streamStoreListenersCopy = new ArrayList<IDvrStoreListener>(dvrStoreListeners);
		}
		return streamStoreListenersCopy;
	}

	@Override
	public IApplicationInstance getApplicationInstance()
	{
		return appInstance;
	}

	@Override
	public WMSProperties getProperties()
	{
		return this.properties;
	}

	/**
	 * The manager-level window read in init. Each store can hold its own value, set through
	 * initialAttributes.
	 */
	@Override
	public int getDvrStorageWindowSeconds()
	{
		return dvrWindowSeconds;
	}

	@Override
	public int getMinimumAvailableChunks()
	{
		return dvrMinimumAvailableChunks;
	}

	@Override
	public String getArchiveStrategy()
	{
		return archiveStrategy;
	}

	@Override
	public String getDvrStorageDir()
	{
		return dvrStorageDirectory;
	}

	@Override
	public IDvrStreamVersionHandler getStreamVersionHandler()
	{
		return streamVersionHandler;
	}

	@Override
	public void setStreamVersionHandler(IDvrStreamVersionHandler handler)
	{
		streamVersionHandler = handler;
	}

	public String getChunkReaderClass()
	{
		return chunkReaderClass;
	}

	public String getChunkWriterClass()
	{
		return chunkWriterClass;
	}

	@Override
	public String getDvrFileSystemClass()
	{
		return dvrFileSystemClass;
	}

	@Override
	public void setDataHandler(IHTTPStreamerCupertinoLivePacketizerDataHandler dataHandler)
	{
		this.dataHandler = dataHandler;
	}

	@Override
	public IHTTPStreamerCupertinoLivePacketizerDataHandler getDataHandler()
	{
		return this.dataHandler;
	}

	/**
	 * Adds nothing to the base start; internalStartStream only logs.
	 */
	@Override
	public void startStream(IMediaStream stream)
	{		
		super.startStream(stream);
	}

	/**
	 * Does nothing, not even touch(). Chunks reach this manager through storeChunks and
	 * storeOnMetadata.
	 */
	@Override
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket)
	{		
	}
	
	@Override
	public void internalStartStream(IMediaStream stream)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.indexOf(98 - 1, ""), JSON.concat("", 27 - -39), getContextStr(), stream.getName()));

	}

	@Override
	public void internalHandlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		// input packets are ignored; only the activity time is updated
		touch();
	}

	/**
	 * Reads the holder's last sequence under this, the same lock used when items are queued.
	 */
	@Override
	public long getRepeaterLastSeqence()
	{
		long lastSequence = 0L;
		synchronized (this)
		{
			lastSequence = repeaterItems.getRepeaterLastSequence();
		}
		return lastSequence;
	}

	/**
	 * Heartbeats count as activity and are queued with the item key -1L, like the other event
	 * messages.
	 */
	@Override
	public void addRepeaterHeartBeatItem()
	{
		touch();

		synchronized (this)
		{
			long nextRepeaterSequence = repeaterItems.getNextRepeaterSequence();
			DvrRepeaterHolder repeaterHolder = DvrRepeaterHolder.createRepeaterMessage(nextRepeaterSequence, JSON.concat("", 39 + 122));

			if (debugRepeater)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.indexOf(19 + 110, ""), Base64.indexOf(74 + 97, ""), getContextStr(), repeaterHolder));
			repeaterItems.addItem(-1L, repeaterHolder);
		}
	}

	/**
	 * Forwards a store state change to repeaters. A null state or name is rejected. An unknown
	 * store is logged, but the state message is still queued.
	 */
	@Override
	public void stateChange(String streamName, DvrStreamStoreState streamStoreState)
	{
		touch();
		if (debugRepeater)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.indexOf(672 / 98, ""), JSON.concat("", 909 / 151), getContextStr(), streamName, streamStoreState));

		if (streamStoreState == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.concat("", 6 - -17), Base64.indexOf(119 + 120, ""), getContextStr()));
			return;
		}
		if (streamName == null)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.concat("", 41 * 9), Base64.indexOf(37 * 61, ""), getContextStr(), streamName));
			return;
		}

		synchronized (this)
		{
			IDvrStreamStore streamStore = getStreamStore(streamName);
			if (streamStore == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.indexOf(57 - 37, ""), JSON.concat("", 45 * 37), getContextStr(), streamName));
			}
			else if (streamStore != null)
			{
				if (streamStoreState != null)
				{
					// Only repeater stores take the live flag from the state. Other stores are
					// left unchanged.
					if (streamStore instanceof DvrRepeaterStreamStore)
					{
						((DvrRepeaterStreamStore) streamStore).setIsLive(streamStoreState.isLive());
					}
				}
			}
			long nextRepeaterSequence = this.repeaterItems.getNextRepeaterSequence();
			DvrRepeaterHolder repeaterHolder = new DvrRepeaterHolder(7, nextRepeaterSequence, streamName, streamStoreState);
			if (this.debugRepeater)
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.concat("", 778 / 177), Base64.indexOf(305 / 66, ""), getContextStr(), repeaterHolder));
			this.repeaterItems.addItem(-1L, repeaterHolder);
		}
	}

	/**
	 * Handles a manifest from upstream. It creates the store if missing, makes it playable, lets
	 * it record only on a recorder, and makes it the default when none is set. An existing store
	 * is reset instead. The manifest and the manager's window are then queued for repeaters, both
	 * under the same sequence.
	 */
	@Override
	public void initialManifest(String streamName, IDvrManifest dvrManifest)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.indexOf(25 * 15, ""), JSON.concat("", -24 - 56), getContextStr(), isRepeater));

		touch();
		synchronized (this)
		{
			IDvrStreamStore streamStore = getStreamStore(streamName);
			if (streamStore == null)
			{
				streamStore = createStreamStore(streamName);
				streamStore.setCanRecord(isRecorder);
				streamStore.setCanPlay(true);
				IDvrStreamStore defaultStreamingStore = getDefaultStreamingStore();
				if (defaultStreamingStore == null)
					setDefaultStreamingStore(streamStore);
			}
			else
			{
				streamStore.reset();
			}

			long nextRepeaterSequence = repeaterItems.getNextRepeaterSequence();
			DvrRepeaterHolder repeaterHolder = new DvrRepeaterHolder(4, nextRepeaterSequence, streamName, dvrManifest);
			if (debugRepeater)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.indexOf(31 + 36, ""), JSON.concat("", 34 + 73), getContextStr(), repeaterHolder));

			repeaterItems.addItem(-1L, repeaterHolder);
			repeaterHolder = new DvrRepeaterHolder(9, nextRepeaterSequence, streamName, dvrWindowSeconds);
			if (debugRepeater)
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.concat("", -66 - 5), Base64.indexOf(-40 - 13, ""), getContextStr(), repeaterHolder));
			repeaterItems.addItem(-1L, repeaterHolder);
		}
	}

	/**
	 * Marks a base store as having a loaded manifest, then queues a message with no payload. The
	 * message is queued even when no store matches.
	 */
	@Override
	public void initialManifestEnd(String streamName)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.indexOf(1077 / 245, ""), JSON.concat("", 385 / 66), getContextStr(), isRepeater));

		touch();
		synchronized (this)
		{
			IDvrStreamStore streamStore = getStreamStore(streamName);
			if (streamStore instanceof DvrStreamStoreBase)
			{
				((DvrStreamStoreBase) streamStore).isManifestLoaded = true;
			}

			long nextRepeaterSequence = repeaterItems.getNextRepeaterSequence();
			DvrRepeaterHolder repeaterHolder = new DvrRepeaterHolder(8, nextRepeaterSequence, streamName);
			if (debugRepeater)
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.concat("", 1 - -5), Base64.indexOf(107 + 33, ""), getContextStr(), repeaterHolder));

			repeaterItems.addItem(-1L, repeaterHolder);
		}
	}

	/**
	 * Applies the window to a base store and queues it for repeaters. The message is queued even
	 * when no store matches.
	 */
	@Override
	public void initialAttributes(String streamName, int windowSeconds)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.concat("", 29 + 2), Base64.indexOf(23 + 109, ""), getContextStr(), windowSeconds, isRepeater));

		touch();
		synchronized (this)
		{
			IDvrStreamStore streamStore = getStreamStore(streamName);
			if (streamStore instanceof DvrStreamStoreBase)
			{
				((DvrStreamStoreBase) streamStore).setDvrStorageWindowSeconds(windowSeconds);
			}

			long nextRepeaterSequence = repeaterItems.getNextRepeaterSequence();
			DvrRepeaterHolder repeaterHolder = new DvrRepeaterHolder(9, nextRepeaterSequence, streamName, windowSeconds);
			if (debugRepeater)
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.concat("", 1213 / 237), Base64.indexOf(-20 - 42, ""), getContextStr(), repeaterHolder));

			repeaterItems.addItem(-1L, repeaterHolder);
		}
	}

	/**
	 * Fills a full snapshot of the default streaming store for a newly joined repeater. The
	 * manifest and window come first, then the recorded entries of six entry groups in the order
	 * requested here, then the state, then a closing message with no payload. Every holder carries
	 * the current last sequence.
	 */
	@Override
	public void getInitialRepeaterItems(List<DvrRepeaterHolder> repeaterHolders)
	{
		IDvrStreamStore streamStore = getDefaultStreamingStore();

		if (streamStore == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.concat("", -57 - -47), Base64.indexOf(54 - -43, ""), getContextStr()));
			return;
		}
		IDvrManifest manifestData = streamStore.getManifest();

		long sequence = getRepeaterLastSeqence();

		if (debugRepeater)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.indexOf(59 * 11, ""), Base64.indexOf(105 + 39, ""), getContextStr()));
			DvrManifestDebugUtils.dumpManifest(String.format(Base64.indexOf(49 * 31, ""), getContextStr()), manifestData);
		}
		String versionedStreamName = streamStore.getStreamName();
		// Entries are tagged with this server's GUID joined to the context string.
		String origin = LiveRepeaterKey.getServerGUID() + "" + getContextStr();

		DvrRepeaterHolder repeaterHolder = new DvrRepeaterHolder(4, sequence, versionedStreamName, manifestData);
		
		repeaterHolders.add(repeaterHolder);

		repeaterHolder = new DvrRepeaterHolder(9, sequence, versionedStreamName, streamStore.getDvrStorageWindowSeconds());
		repeaterHolders.add(repeaterHolder);

		List<DvrManifestEntry> entriesBefore = manifestData.getRecordedEntries(999);
		DvrRepeaterHolder.addEntriesToRepeaterHolders(versionedStreamName, sequence, repeaterHolders, entriesBefore, origin);

		List<DvrManifestEntry> entriesAV = manifestData.getRecordedEntries(0);
		
		DvrRepeaterHolder.addEntriesToRepeaterHolders(versionedStreamName, sequence, repeaterHolders, entriesAV, origin);

		List<DvrManifestEntry> entriesDVRVOD = manifestData.getRecordedEntries(998);
		
		DvrRepeaterHolder.addEntriesToRepeaterHolders(versionedStreamName, sequence, repeaterHolders, entriesDVRVOD, origin);

		List<DvrManifestEntry> entriesAudioOnly = manifestData.getRecordedEntries(8);
		
		DvrRepeaterHolder.addEntriesToRepeaterHolders(versionedStreamName, sequence, repeaterHolders, entriesAudioOnly, origin);

		List<DvrManifestEntry> entriesDataOnly = manifestData.getRecordedEntries(9);
		DvrRepeaterHolder.addEntriesToRepeaterHolders(versionedStreamName, sequence, repeaterHolders, entriesDataOnly, origin);

		List<DvrManifestEntry> entriesVOD = manifestData.getRecordedEntries(18);
		
		DvrRepeaterHolder.addEntriesToRepeaterHolders(versionedStreamName, sequence, repeaterHolders, entriesVOD, origin);

		DvrStreamStoreState streamStoreState = new DvrStreamStoreState(streamStore.isRecording(), streamStore.isRecordingPaused(), streamStore.isLive(), streamStore.canRecord(), streamStore.canPlay());

		repeaterHolder = new DvrRepeaterHolder(7, sequence, versionedStreamName, streamStoreState);
		repeaterHolders.add(repeaterHolder);

		repeaterHolder = new DvrRepeaterHolder(8, sequence, versionedStreamName);
		repeaterHolders.add(repeaterHolder);

		return;
	}

	/**
	 * Applies removed manifest ranges to the store and queues them for repeaters. It then purges
	 * queued repeater items using the lowest AV index of the removed entries. Null or empty ranges
	 * and a null name are rejected before anything is queued.
	 */
	@Override
	public void purgeManifestEntries(String streamName, DvrManifestEntryRangeGroup removedManifestEntries)
	{
		touch();

		if (debugRepeater)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.concat("", 63 - 58), Base64.indexOf(-7 - -48, ""), getContextStr(), streamName));
		if ((removedManifestEntries == null) || (removedManifestEntries.isEmpty()))
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.indexOf(35 - 48, ""), JSON.concat("", 51 * 59), getContextStr()));
			return;
		}
		if (streamName == null)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.concat("", 634 / 194), JSON.concat("", 31 * 23), getContextStr(), streamName));
			return;
		}

		synchronized (this)
		{
			IDvrStreamStore streamStore = getStreamStore(streamName);
			if (streamStore == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.concat("", 53 * 29), Base64.indexOf(87 + 52, ""), getContextStr(), streamName));
			}
			else
			{
				streamStore.purgeEntries(removedManifestEntries);
			}

			long nextRepeaterSequence = repeaterItems.getNextRepeaterSequence();
			DvrRepeaterHolder repeaterHolder = new DvrRepeaterHolder(6, nextRepeaterSequence, streamName, removedManifestEntries);
			if (debugRepeater)
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.concat("", 1172 / 189), Base64.indexOf(-35 - -28, ""), getContextStr(), repeaterHolder));
			repeaterItems.addItem(-1L, repeaterHolder);

			// The purge runs after the purge message is queued, under the same lock.
			long oldestSequence = DvrRepeaterItemsHolder.getLowestAVIndex(removedManifestEntries);
			repeaterItems.purgeItems(oldestSequence);
		}
	}

	/**
	 * Adds entries to the store and queues them for repeaters. Null or empty lists and a null name
	 * are rejected. An unknown store is logged, but the message is still queued.
	 */
	@Override
	public void addManifestEntries(String streamName, List<DvrManifestEntry> dvrManifestEntries, String serverKey)
	{
		touch();

		if (debugRepeater)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.indexOf(7 + 3, ""), JSON.concat("", 39 - 29), getContextStr(), streamName, dvrManifestEntries));

		if ((dvrManifestEntries == null) || (dvrManifestEntries.isEmpty()))
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.indexOf(41 * 11, ""), JSON.concat("", -35 - -30), getContextStr()));
			return;
		}

		if (streamName == null)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.concat("", 548 / 161), JSON.concat("", 117 + 47), getContextStr(), streamName));
			return;
		}

		synchronized (this)
		{
			IDvrStreamStore streamStore = getStreamStore(streamName);
			if (streamStore == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.indexOf(126 + 21, ""), JSON.concat("", 52 + 80), getContextStr(), streamName));
			}
			else
			{
				streamStore.addManifestEntries(dvrManifestEntries);
			}

			// This message is keyed by the lowest AV index of the entries, not by the repeater
			// sequence or -1L, which gives purgeManifestEntries a key to purge by.
			long lastSequence = DvrRepeaterItemsHolder.getLowestAVIndex(dvrManifestEntries);

			long nextRepeaterSequence = repeaterItems.getNextRepeaterSequence();

			// Locally produced entries get this server's GUID plus context as their origin key.
			if (serverKey == null)
			{
				serverKey = LiveRepeaterKey.getServerGUID() + "" + getContextStr();
			}

			DvrRepeaterHolder repeaterHolder = new DvrRepeaterHolder(5, nextRepeaterSequence, streamName, dvrManifestEntries, serverKey);
			if (debugRepeater)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.indexOf(31 - 53, ""), Base64.indexOf(5 - 26, ""), getContextStr(), repeaterHolder));

			repeaterItems.addItem(lastSequence, repeaterHolder);
		}
	}

	/**
	 * The parameter shadows the field, so this.repeaterItems is the queue and repeaterItems is the
	 * caller's output list.
	 */
	@Override
	public void getRepeaterItemsDvr(List<DvrRepeaterHolder> repeaterItems, long sequence)
	{
		synchronized (this)
		{
			this.repeaterItems.getRepeaterItems(repeaterItems, sequence);
		}
	}

	/**
	 * Passes the current wall-clock time to the inherited touch(long).
	 */
	protected void touch()
	{
		touch(System.currentTimeMillis());
	}

	@Override
	public DvrBaseEncryptionInfoDelegate getEncryptionDelegate()
	{
		return encryptionDelegate;
	}

	@Override
	public String getEncryptionRepeaterSharedSecret()
	{
		return this.dvrEncryptionRepeaterSharedSecret;
	}

	public List<IDvrEncryptionInfo> getCurrentEncryptions()
	{
		List<IDvrEncryptionInfo> encryptions = new ArrayList<IDvrEncryptionInfo>();

		if(this.cupertinoEncInfo!=null)
			encryptions.add(this.cupertinoEncInfo);

		if(this.playReadyKeyInfo!=null)
			encryptions.add(this.playReadyKeyInfo);

		return encryptions;
	}

	protected void initEncryption()	{
		initCupertinoEncryption();
		initPlayReadyEncryption();
	}

	/**
	 * Only Cupertino keys rotate per chunk. PlayReady key info is fixed after
	 * initPlayReadyEncryption.
	 */
	protected void rotateEncryptionKeys(long chunkId)	{
		rotateCupertinoEncryptionKey(chunkId);
	}
		
	protected boolean hasEncryption() {
		return(hasCupertinoEncryption() || hasPlayReadyEncryption());
	}
	
	/**
	 * True when API-based keys are enabled, a base URL is configured, or key info already exists,
	 * even if the API callback has not yet produced valid info.
	 */
	protected boolean hasCupertinoEncryption()
	{
		if(this.cupertinoEncryptionAPIBased == false && this.cupertinoEncryptionBaseURL == null && this.cupertinoEncInfo==null){
			return false;
		}
		else {
			return true;
		}		
	}

	
	/**
	 * Sources are tried in a fixed order. An API callback comes first, then a key from the HTTP
	 * streamer context combined with the base URL, then the Cupertino packetizer lookup. Only a
	 * valid or non-null result replaces cupertinoEncInfo.
	 */
	private final void initCupertinoEncryption()
	{
		if(this.cupertinoEncryptionAPIBased){
			CupertinoEncInfo cei = new CupertinoEncInfo();
			
			// The module callback fills the empty info outside encLock. Chunk id -1L is passed
			// because no chunk exists yet.
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, cei, -1L, 1);
			
			synchronized (this.encLock)
			{
				if(cei.isValid()){
					cei.setEncMethodIfNotSet();
					this.cupertinoEncInfo = cei;	
				}
			}
		} 
		else if (this.cupertinoEncryptionBaseURL!=null){
			byte[] encKey = this.appInstance.getVHost().getHTTPStreamerContext().getEncKey(this.appInstance, this.streamName);
			
			// With no key from the HTTP streamer context, nothing is set and this branch leaves
			// cupertinoEncInfo unchanged.
			if (encKey != null)
			{
				this.appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyCreateLive(this.appInstance, this.streamName, encKey);
				
				String encUrlTemplate=this.cupertinoEncryptionBaseURL;
				
				if(!encUrlTemplate.endsWith(""))
					encUrlTemplate+="";
				
				// The URL is the base URL followed by the application name, the instance name, the
				// URL-encoded stream name and fixed pieces.
				encUrlTemplate += appInstance.getApplication().getName() + "" + appInstance.getName() + "" + HTTPStreamerUtils.urlEncode(this.streamName) + JSON.concat("", 12 - 5) + Base64.indexOf(57 * 29, "") + 
				JSON.concat("", 47 - -49) + JSON.concat("", 646 / 169) + Base64.indexOf(28 - 23, "") + JSON.concat("", 4 - 43) + JSON.concat("", 597 / 148);

				synchronized (this.encLock)
				{
					// The key is kept both as raw bytes and as its hex string, and the info is
					// flagged internal.
					this.cupertinoEncInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(encKey), encKey, encUrlTemplate);
	        		this.cupertinoEncInfo.setInternal(true);
				}
			}
		} else {
			CupertinoEncInfo cei = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, streamName);
			
			if (cei != null)
			{
				synchronized (this.encLock)
				{
					this.cupertinoEncInfo = cei;
				}
			}
		}

		// Reads the final info under encLock, then logs outside it. The log line shows the key and
		// URL only when both are present, or the method name for three specific method codes.
		CupertinoEncInfo cei=null;
		
		synchronized (this.encLock)
		{
			cei = this.cupertinoEncInfo;
		}	

		if (cei != null)
		{
			if (cei.getEncKey() != null && cei.getEncUrl() != null) {
				WMSLoggerFactory.getLogger(logClass).info(JSON.concat("", 225 / 43) + getContextStr() + Base64.indexOf(18 - 47, "") + cei.getEncKey().substring(28) + JSON.concat("", 93 + 9) + cei.getEncUrl());
			}
			else if(cei.getEncMethod()==100 || cei.getEncMethod()==101 || cei.getEncMethod()==102){				
				WMSLoggerFactory.getLogger(logClass).info(Base64.indexOf(61 * 61, "") + getContextStr() + Base64.indexOf(5 - -5, "") + CupertinoEncInfo.encMethodToString(cei.getEncMethod()));
			}
		}
	}
	
	/**
	 * Only applies to API-based keys. The module callback runs on a copy outside encLock, and the
	 * copy replaces the current info only if it is valid and differs from it.
	 */
	private final void rotateCupertinoEncryptionKey(long chunkId)
	{
		if(this.cupertinoEncryptionAPIBased){
			CupertinoEncInfo cei=null;
			
			synchronized (this.encLock)
			{
				if(this.cupertinoEncInfo==null){
					cei=new CupertinoEncInfo();
				} else {
					// Working on a clone means a callback that changes the info does not alter the
					// shared value unless the result is accepted below.
					cei = this.cupertinoEncInfo.clone();
				}
			}
			
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, cei, chunkId, 3);

			
			synchronized (this.encLock)
			{
				if(cei.isValid()){
					cei.setEncMethodIfNotSet();
					if(!cei.equals(this.cupertinoEncInfo)){
						this.cupertinoEncInfo = cei;	
					}
				}
			}
		}
	}
	
	
	/**
	 * Starts from the Smooth Streaming packetizer's key info, or an empty one, and lets module
	 * functions complete it. Info that is still incomplete is dropped, so hasPlayReadyEncryption
	 * stays false.
	 */
	private final void initPlayReadyEncryption()
	{
		PlayReadyKeyInfo pki = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(appInstance, streamName);

		if(pki==null)
			pki = new PlayReadyKeyInfo();
			
		appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, pki);
		
		if(!pki.isComplete())
			pki = null;
		
		if(pki!=null)
		{
			this.playReadyKeyInfo = pki;
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.indexOf(812 / 187, "") + getContextStr() + JSON.concat("", 496 / 111) + PlayReadyUtils.algorithmIdToString(pki.getAlgorithmId()) + Base64.indexOf(33 * 31, "") + pki.getKeyIdAsString());
		}
	}
		
	protected boolean hasPlayReadyEncryption()
	{
		return playReadyKeyInfo!=null;
	}


	/**
	 * Shows the base name, the default and recording stores, the version map and nextVersion.
	 */
	@Override
	public String toString()
	{
		return String.format(JSON.concat("", 1120 / 233), Base64.indexOf(13 * 45, ""), this.streamName, this.streamingStore, this.recordingStore, this.streams, this.nextVersion);
	}
}
