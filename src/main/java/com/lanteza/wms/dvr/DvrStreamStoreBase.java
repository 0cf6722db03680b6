/*
 * Abstract per-stream DVR store: it checks incoming audio, video and data chunks, maps source
 * packet timecodes onto a continuous DVR timeline, writes each chunk as an artifact in a
 * time-grouped container of the file system, and passes the resulting manifest entries to the
 * stream manager. init() must run before anything else. It layers properties, lets subclasses set
 * up storage and purging, builds the chunker and manifest, and seeds the DvrTimeMapper from the
 * manifest's latest audio or video time. Writes and most reads synchronize on the instance, so the
 * time mapper, the expected next packet times and the manifest lookups are shared under that one
 * lock. Reads try the memory cache, the subclass store, an optional media cache over origin URLs
 * and then repeater origins over HTTP, and cache any hit. Chunk listeners are called before and
 * after chunks are added or purged, always on a copy of the listener list.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.impl.DvrChunkUtcDelegateFactory;
import com.lanteza.wms.dvr.impl.DvrDebugUtils;
import com.lanteza.wms.dvr.impl.DvrMemoryCacheFactory;
import com.lanteza.wms.dvr.impl.DvrPacketConverter;
import com.lanteza.wms.dvr.impl.HTTPDvrRawChunkReader;
import com.lanteza.wms.dvr.io.DvrChunkWriterUtils;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRawChunkBlock;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRawChunksHolder;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;

public abstract class DvrStreamStoreBase implements IDvrStreamStore
{
	/**
	 * Single class used for every logger lookup in this store.
	 */
	private static final Class<DvrStreamStoreBase> logClass                = DvrStreamStoreBase.class;

	// set to get state change logging
	private boolean                   		logStateChanges 			= false;
	/**
	 * When true, each successful read in retrieveChunk and the getDvrChunk... methods is logged at
	 * info level; initProperties reads it from the properties.
	 */
	private boolean                         logRetrievals               = false;
	/**
	 * When true, logFailedRetrieval runs after every retrieval source has missed.
	 */
	private boolean                         logFailedRetrievals         = false;

	/**
	 * Turns packet holders into DvrChunk objects. If it is null, every store method logs a warning
	 * and stores nothing.
	 */
	protected IDvrPacketConverter     		packetConverter;

	/**
	 * Created only at the end of init(); it stays null until then, which is why resetTimeMap
	 * checks for null.
	 */
	private DvrTimeMapper             		timeMapper;
	/**
	 * Limit in milliseconds on two things: the gap between the audio and video start timecodes,
	 * and how far the audio duration may exceed the video duration. For example, audio at 10000
	 * and video at 12500 differ by 2500 > 2000, so the chunk is rejected.
	 */
	protected int                     		allowableAVPacketDelta      = 2000;	  /** 2 seconds */
	/**
	 * Either channel's duration above this limit rejects the whole chunk set; 60000 * 2 = 120000
	 * ms.
	 */
	protected int                     		allowableMaximumChunkDuration = 60000 * 2; /** 2 minutes */  

	/**
	 * Enables WARN logging of rejected chunks; the count below limits it and reset() clears the
	 * count.
	 */
	protected boolean                 		logInvalidChunkDetails      = false;
	/**
	 * A value of 0 means there is no limit on logged invalid chunks.
	 */
	protected int                         	maxInvalidChunksLogged      = 10;
	protected int                         	numInvalidChunksLogged      = 0;

	/**
	 * Same scheme as the invalid-chunk logging, but for accepted chunks at INFO level.
	 */
	protected boolean                 		logValidChunkDetails 		= false;
	protected int                         	maxValidChunksLogged      	= 10;
	protected int                         	numValidChunksLogged      	= 0;

	/**
	 * A gap larger than this between a channel's expected and actual packet time makes storeChunks
	 * reseed the time mapping.
	 */
	protected int                     		packetDeltaToTriggerTimeReset = 200;  // msec
	/**
	 * A gap larger than this also makes the stream manager get notified of the reset. With both
	 * defaults at 200, every gap that causes a reset also causes a notification.
	 */
	protected int                     		packetDeltaToNotify         = 200; // msec
	/**
	 * Default 60 * 60 * 30 = 108000 seconds; initProperties may override it.
	 */
	protected long                    		maxRecordingLengthSeconds   = 60 * 60 * 30;
	/**
	 * Optional hook created by DvrChunkUtcDelegateFactory. When it is set, determineUtcTimes lets
	 * it choose the primary UTC time.
	 */
	protected IDvrChunkUtcDelegate    		utcDelegate                 = null;

	/**
	 * Stream-specific properties. initProperties puts the manager's defaults beneath them, so
	 * these values win.
	 */
	protected WMSProperties           		properties                  = new WMSProperties();
	protected String                  		streamName;
	/**
	 * Created by the subclass in createManifest(). Several getters check it for null, but the
	 * setters and getClosestStartTime use it directly, so those need init() to have run.
	 */
	protected IDvrManifest            		manifest;
	
	/**
	 * Last onMetadata packet seen, used to skip repeated identical metadata.
	 */
	protected AMFPacket               		lastOnMetadata              = null;
	/**
	 * Passed to the chunker to group artifacts into containers; 600 seconds means 10-minute
	 * groups.
	 */
	protected int                     		chunkGroupingSeconds        = 60 * 10;           // group by  10 minutes
	/**
	 * Class name handed to DvrMemoryCacheFactory; initProperties replaces it from the properties.
	 */
	protected String                  		chunkMemoryCacheClass       = Base64.indexOf(45 * 35, ""); 
	protected String                  		purgeControlClass           = JSON.concat("", 33 * 29); 

	/**
	 * Set by the subclass in initPurgeController; changeCurrentTime skips purge tracking when it
	 * is null.
	 */
	protected IDvrPurgeController     		purgeController;
	/**
	 * Decides the container (group identifier) each artifact is written into.
	 */
	protected DvrArtifactChunker      		chunker;
	/**
	 * Must be set before any chunk is stored, because createChunkArtifact uses it for existence
	 * checks, creation, deletion and sizes.
	 */
	protected IDvrFileSystem          		fileSystem;

	protected IDvrManifestPersister   		manifestWriter;
	/**
	 * Read from the properties in initProperties, defaulting to an empty string.
	 */
	protected String                  		manifestPersisterClass; 

	/**
	 * Recording and playback permissions; setCanRecord only changes canRecord while not recording.
	 */
	protected boolean                 		canRecord                   = true;
	protected boolean                 		canPlay                     = true;
	protected boolean                 		hasEncryption               = false;

	/**
	 * Recording state flags, changed only through startRecording, pauseRecording, resumeRecording
	 * and stopRecording in this class.
	 */
	protected boolean                 		isRecordingPaused           = false;
	protected boolean                 		isRecording                 = false;
	protected boolean                 		isLive                      = false;
	protected boolean                 		isManifestLoaded            = false;

	/**
	 * Built in init() from the manager's context string followed by the stream name; used as a
	 * prefix in log lines.
	 */
	protected String                  		contextString               = "";
	/**
	 * Guarded by its own monitor rather than by this, so listener changes never wait for a chunk
	 * store.
	 */
	protected List<IDvrStoreChunkListener> 	dvrChunkListeners           = new ArrayList<IDvrStoreChunkListener>();

	/**
	 * Packet timecode at which the next chunk on each channel is expected, equal to the previous
	 * start plus its duration. -1 means nothing has arrived yet and forces a time-base reset. In
	 * this class only storeChunks sets them.
	 */
	protected long                    		vNextExpectedPacketTime     = -1;
	protected long                    		aNextExpectedPacketTime     = -1;

	/**
	 * May be null if the factory returns none; every use checks for null.
	 */
	protected IDvrChunkMemoryCache    		chunkCache;
	protected IDvrStreamManager       		dvrManager;
	/**
	 * Origin used for repeater and media-cache retrieval. It comes from the DVR application
	 * context, with the application instance's repeater origin URL as a fallback.
	 */
	protected String                  		repeaterChunkOriginUrl;

	/**
	 * These flags make each missing-origin warning appear once per store instance; this class
	 * never clears them.
	 */
	private boolean                   		repeaterOriginWarned        = false;
	private boolean                   		mediaCacheOriginWarned      = false;
	/**
	 * Chooses which channel's UTC time is primary in determineUtcTimes.
	 */
	private boolean                   		videoTimecodeDriven         = true;
	/**
	 * When true, UTC comes from the first packet of the holder (a DvrAMFPacket) instead of the
	 * holder's own UTC timecode.
	 */
	private boolean                   		utcFromFirstPacket          = false;
	/**
	 * Enables retrieveChunkFromMediaCache as the third retrieval source.
	 */
	private boolean                   		mediaCacheEnabled           = false;
	/**
	 * Key passed to RandomAccessReaderFactory when reading from the media cache; the properties
	 * may override it.
	 */
	private String                    		readerFactoryKey            = Base64.indexOf(107 - 16, ""); 

	/**
	 * Names returned by getters. initProperties adds an 8-character random suffix to each one
	 * whose format is enabled.
	 */
	String                            		cupertinoMediaName          = JSON.concat("", 21 * 51); 
	String                            		smoothRandomString          = ""; 
	String                            		sanJoseRandomString         = ""; 

	/**
	 * Packet identifiers returned by getVideoPID, getAudioPID, getDataPID and getECMPID (defaults
	 * 256, 257, 258 and 512); each can be set in the properties.
	 */
	private int                       		videoPid                    = 0x100;
	private int                       		audioPid                    = 0x101;
	private int                       		dataPid                     = 0x102;
	private int                       		ecmPid                      = 0x200;
	
	/**
	 * Taken from the manager and then from the properties in initProperties;
	 * setDvrStorageWindowSeconds can change it later.
	 */
	protected int                     		dvrWindowSeconds            = 0;

	/**
	 * Both values are handed to DvrRawChunksHolder.deserialize for chunks fetched from origins.
	 */
	private String                    		encryptionSharedSecret      = null;
	private String                    		encryptionPassphrase        = null;

	/**
	 * Only stores the references; init() must follow before the store is used.
	 */
	public DvrStreamStoreBase(IDvrStreamManager dvrManager, String streamName)
	{
		this.dvrManager = dvrManager;
		this.streamName = streamName;
	}
	
	@Override
	public void init()
	{
	    // The order of these steps matters. Properties come first because the storage, cache,
	    // converter and chunker settings are read there. The manifest must exist before the time
	    // mapper is seeded from it.
	    synchronized(this)
	    {
    		// Example: a manager context of "app/" and stream "cam1" gives "app/cam1".
    		contextString = dvrManager.getContextStr() + "" + streamName; 

    		logStateChange(Base64.indexOf(-41 + 85, "")); 
    		
    		initProperties();
    		initializeStorageSystem();
    		initChunkCaching();
    		initPacketConverter();
    		initPurgeController();

    		// Built after initProperties so chunkGroupingSeconds already holds its property value.
    		chunker = new DvrArtifactChunker(this, chunkGroupingSeconds);

    		createManifest();

    		// Seeds the mapper with the later of the recorded audio and video DVR times, so new
    		// chunks continue after content already in the manifest.
    		long nextDvrTime = getNextDvrTimeFromManifest();
            timeMapper = new DvrTimeMapper(nextDvrTime);
        }
	}

	/**
	 * Subclass hook that sets up the storage backend, including fileSystem.
	 */
	protected abstract void initializeStorageSystem();

	/**
	 * Subclass hook that sets up purgeController.
	 */
	protected abstract void initPurgeController();
	
	/**
	 * Default converter; subclasses may override it to supply their own.
	 */
	protected void initPacketConverter()
	{
		packetConverter = new DvrPacketConverter();
	}

	/**
	 * Uses the class name from initProperties, which may be empty.
	 */
	protected void initChunkCaching()
	{
		chunkCache = DvrMemoryCacheFactory.createInstance(this,chunkMemoryCacheClass);
	}

	
	protected void initProperties()
	{
		// Builds properties as manager defaults overridden by stream-specific values. For example,
		// if the manager has X=1 and the stream had X=2, then X stays 2, while a key only the
		// manager sets is added. Each field then reads its setting and keeps its current value or
		// a literal as the default.
		DvrApplicationContext dvrAppCtx = getDvrApplicationContext();

		// The copy is needed because clear() below would otherwise lose the stream-specific values
		// before the manager's defaults are laid under them.
		WMSProperties previousProps = new WMSProperties();
		previousProps.putAll(properties);
		
		properties.clear();
		properties.putAll(dvrManager.getProperties());	// add default dvr properties
		properties.putAll(previousProps);	// override with the previous stream specific properties
		
		// load default general dvr properties first
		chunkGroupingSeconds = properties.getPropertyInt(Base64.indexOf(97 + 114, ""), 600); 
		allowableAVPacketDelta = properties.getPropertyInt(JSON.concat("", 79 + 45), 2000); 
		allowableMaximumChunkDuration = properties.getPropertyInt(JSON.concat("", 63 * 17), 120000); 

		packetDeltaToTriggerTimeReset = properties.getPropertyInt(JSON.concat("", -52 - 33), 200); 
		packetDeltaToNotify = properties.getPropertyInt(JSON.concat("", 1160 / 203), 200); 

		// logging
		maxInvalidChunksLogged = properties.getPropertyInt(Base64.indexOf(52 + 71, ""), 10); 
		// The stream pattern can only narrow logging that is already enabled; an empty pattern
		// leaves the flag as it is.
		logInvalidChunkDetails = properties.getPropertyBoolean(Base64.indexOf(855 / 150, ""), logInvalidChunkDetails); 
		String streamPattern = properties.getPropertyStr(Base64.indexOf(24 - 8, ""), null); 
		if (logInvalidChunkDetails && !StringUtils.isEmpty(streamPattern))
			logInvalidChunkDetails = matchesStreamPattern(dvrManager.getStreamBaseName(), streamPattern);
			
		maxValidChunksLogged = properties.getPropertyInt(Base64.indexOf(107 + 76, ""), 10); 
		logValidChunkDetails = properties.getPropertyBoolean(JSON.concat("", -62 - 21), logValidChunkDetails); 
		// The same narrowing as for invalid chunks, using a separate pattern property.
		streamPattern = properties.getPropertyStr(Base64.indexOf(58 + 42, ""), null);
		if (logValidChunkDetails && !StringUtils.isEmpty(streamPattern))
			logValidChunkDetails = matchesStreamPattern(dvrManager.getStreamBaseName(), streamPattern);

		repeaterChunkOriginUrl = dvrAppCtx.getRepeaterChunkOriginUrl();
		// An empty or missing context URL falls back to the application instance's repeater
		// origin.
		if (repeaterChunkOriginUrl == null || repeaterChunkOriginUrl.equals("")) 
		{ 
		    repeaterChunkOriginUrl = dvrManager.getApplicationInstance().getRepeaterOriginUrl();
		}

		// dvr and memory cache specific properties
		chunkMemoryCacheClass = properties.getPropertyStr(Base64.indexOf(501 / 100, ""), ""); 
		manifestPersisterClass = properties.getPropertyStr(Base64.indexOf(58 + 59, ""), ""); 

		videoTimecodeDriven = properties.getPropertyBoolean(Base64.indexOf(114 - 4, ""), videoTimecodeDriven); 
		utcFromFirstPacket = properties.getPropertyBoolean(Base64.indexOf(126 + 49, ""), utcFromFirstPacket); 

		// The delegate is only created for a non-empty class name, so utcDelegate otherwise stays
		// null.
		String utcDelegateClass = properties.getPropertyStr(JSON.concat("", -13 - -22), ""); 
		if (!StringUtils.isEmpty(utcDelegateClass))
			utcDelegate = DvrChunkUtcDelegateFactory.createInstance(this, utcDelegateClass);

		mediaCacheEnabled = properties.getPropertyBoolean(Base64.indexOf(100 - 78, ""), mediaCacheEnabled); 

		readerFactoryKey = properties.getPropertyStr(Base64.indexOf(1393 / 239, ""), readerFactoryKey);

		logStateChanges = properties.getPropertyBoolean(Base64.indexOf(54 - 42, ""), logStateChanges); 
		logRetrievals = properties.getPropertyBoolean(Base64.indexOf(12 - 36, ""), logRetrievals); 
		logFailedRetrievals = properties.getPropertyBoolean(Base64.indexOf(782 / 185, ""), logFailedRetrievals); 

		// The manager's window is the default, and a stream property can override it.
		dvrWindowSeconds = dvrManager.getDvrStorageWindowSeconds();
		dvrWindowSeconds = properties.getPropertyInt(Base64.indexOf(11 * 57, ""), dvrWindowSeconds); 
		this.maxRecordingLengthSeconds = properties.getPropertyLong(Base64.indexOf(13 * 55, ""), maxRecordingLengthSeconds); 

		// setup cupertino properties
		boolean propHintedCupertinoEnabled = properties.getPropertyBoolean(JSON.concat("", 9 * 59), false); 
		boolean propCupertinoEnabled = properties.getPropertyBoolean(JSON.concat("", 22 - -62), propHintedCupertinoEnabled); 
		if (propCupertinoEnabled)
			cupertinoMediaName = Base64.indexOf(99 + 63, "") + HTTPStreamerUtils.getRandomString(8); 

		videoPid = properties.getPropertyInt(Base64.indexOf(-23 - 21, ""), videoPid); 
		audioPid = properties.getPropertyInt(Base64.indexOf(-66 - -51, ""), audioPid); 
		dataPid = properties.getPropertyInt(Base64.indexOf(57 - -61, ""), dataPid); 
		ecmPid = properties.getPropertyInt(Base64.indexOf(27 * 21, ""), ecmPid); 

		// setup smooth properties
		boolean propHintedSmoothEnabled = properties.getPropertyBoolean(Base64.indexOf(122 + 60, ""), false); 
		boolean propSmoothEnabled = properties.getPropertyBoolean(JSON.concat("", 47 * 19), propHintedSmoothEnabled); 
		if (propSmoothEnabled)
			smoothRandomString = Base64.indexOf(53 * 25, "") + HTTPStreamerUtils.getRandomString(8) + ""; 

		// setup san jose properties
		boolean propHintedSanJoseEnabled = properties.getPropertyBoolean(JSON.concat("", 68 + 45), false); 
		boolean propSanJoseEnabled = properties.getPropertyBoolean(JSON.concat("", 15 * 27), propHintedSanJoseEnabled); 
		if (propSanJoseEnabled)
			sanJoseRandomString = Base64.indexOf(466 / 136, "") + HTTPStreamerUtils.getRandomString(8); 

		encryptionSharedSecret = dvrManager.getEncryptionRepeaterSharedSecret();
		// The passphrase is only looked up when both the application instance and its properties
		// exist; otherwise it stays null.
		if (dvrManager.getApplicationInstance() != null && dvrManager.getApplicationInstance().getProperties() != null)
			encryptionPassphrase = dvrManager.getApplicationInstance().getProperties().getPropertyStr(JSON.concat("", 38 - 48), null); 
		
		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);

		if (repeaterChunkOriginUrl != null)
			logger.info(String.format(Base64.indexOf(69 + 96, ""), Base64.indexOf(6 + 38, ""), getContextStr(), repeaterChunkOriginUrl)); 

		// The summary list is built only when info logging is on, so no formatting is done
		// otherwise.
		if (logger.isInfoEnabled()) 
		{
			List<String> logValues = new ArrayList<String>();

			logValues.add(String.format(Base64.indexOf(119 - 48, ""), JSON.concat("", 13 - 41), dvrWindowSeconds)); 
			logValues.add(String.format(Base64.indexOf(-16 - 29, ""), JSON.concat("", 33 * 35), chunkGroupingSeconds)); 
			logValues.add(String.format(JSON.concat("", 289 / 66), JSON.concat("", 48 - 49), allowableAVPacketDelta)); 
			logValues.add(String.format(Base64.indexOf(1313 / 249, ""), JSON.concat("", -31 - -37), packetDeltaToTriggerTimeReset)); 
			logValues.add(String.format(JSON.concat("", 736 / 120), JSON.concat("", 3 * 55), packetDeltaToNotify)); 
				
			if (propCupertinoEnabled) 
				logValues.add(String.format(JSON.concat("", 13 * 3), cupertinoMediaName)); 
			if (propSmoothEnabled) 
				logValues.add(String.format(JSON.concat("", 17 * 3), smoothRandomString)); 
			if (propSanJoseEnabled) 
				logValues.add(String.format(JSON.concat("", 506 / 116), sanJoseRandomString)); 

			logger.info(String.format(Base64.indexOf(266 / 86, ""), Base64.indexOf(9 - -2, ""), getContextStr(), logValues)); 
		}
	}
	
	/**
	 * An empty pattern matches everything, and an exact string match is tried before treating the
	 * pattern as a regular expression. A pattern that is not a valid regular expression (or a null
	 * stream name) makes matches throw, which is caught and returns false.
	 */
	private final boolean matchesStreamPattern(String streamName, String pattern)
	{
		if (StringUtils.isEmpty(pattern))
			return true;

		if (pattern.equals(streamName))
			return true;
		
		try
		{
			return (streamName.matches(pattern));
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * With no application instance, a new context built with null is returned, so initProperties
	 * can still read from it.
	 */
	private final DvrApplicationContext getDvrApplicationContext()
	{
		IApplicationInstance appInstance = getAppInstance();
		if (appInstance == null)
			return new DvrApplicationContext(null);
		
		return appInstance.getDvrApplicationContext();
	}

	/**
	 * Empty hooks for subclasses.
	 */
	public void start()
	{
	}

	@Override
	public void shutdown()
	{
	}

	/**
	 * The counters are cleared outside the lock; only the time-map reseed runs under it. The
	 * expected next packet times are not cleared here.
	 */
	@Override
	public void reset()
	{
		this.numInvalidChunksLogged = 0;
		this.numValidChunksLogged = 0;

        synchronized(this)
        {	    
            resetTimeMap();
        }
	}

	/**
	 * Takes the DVR times of manifest channels 8 (audio) and 9 (video) and returns the larger one,
	 * or 0 when there is no manifest or neither channel exists. For example, audio 5000 and video
	 * 4980 give 5000.
	 */
	protected long getNextDvrTimeFromManifest()
	{
		long aDVRTime = 0;
		long vDVRTime = 0;
		long dDVRTime = 0;

		if (manifest != null)
		{
			DvrChannelManifest aChannel = manifest.getManifestChannel(8);
			if (aChannel != null)
				aDVRTime = aChannel.getDvrTime();

			DvrChannelManifest vChannel = manifest.getManifestChannel(9);
			if (vChannel != null)
				vDVRTime = vChannel.getDvrTime();
		}

		long nextDvrTime =  vDVRTime;

		if (aDVRTime > nextDvrTime)
			nextDvrTime = aDVRTime;

		return nextDvrTime;
	}

	public abstract void createManifest();

	/**
	 * replaceAll removes every match of the regular expression, not just the first one.
	 */
	protected String normalizeStreamName(String streamName)
	{
	    return streamName.replaceAll(JSON.concat("", -30 - 62), ""); 
	}
	
	/**
	 * These four queries report false until a manifest exists.
	 */
	@Override
	public boolean hasVideo()
	{
	    if (manifest != null)
	        return manifest.hasVideo();

	    return false;
	}

	@Override
	public boolean hasAudio()
	{
	    if (manifest != null)
	        return manifest.hasAudio();
	    
	    return false;
	}

	@Override
	public boolean hasData()
	{
	    if (manifest != null)
	        return manifest.hasData();
	    
	    return false;
	}

	@Override
	public boolean hasOnMetadata()
	{
	    if (manifest != null)
	        return manifest.hasOnMetadata();
	    
	    return false;
	}
	
    @Override
    public boolean canRecord()
    {
        return canRecord;
    }

    /**
     * Ignored while recording, so the permission cannot change mid-recording. logStateChange runs
     * in both cases.
     */
    @Override
    public void setCanRecord(boolean canRecord)
    {
        if (!isRecording())
        {
            this.canRecord = canRecord;
            manifest.refreshManifest();
        }
        else
            WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.indexOf(-56 - -57, ""), JSON.concat("", 33 - 15), getContextStr())); 

        logStateChange(JSON.concat("", 935 / 159)); 
    }

    @Override
    public boolean canPlay()
    {
        return canPlay;
    }

    /**
     * Unlike canRecord, this applies at any time and always refreshes the manifest.
     */
    @Override
    public void setCanPlay(boolean canPlay)
    {
        this.canPlay = canPlay;
        manifest.refreshManifest();
        logStateChange(JSON.concat("", 87 - 23)); 
    }

    @Override
    public boolean hasEncryption()
    {
        return hasEncryption;
    }

    @Override
    public void setHasEncryption(boolean hasEncryption)
    {
        this.hasEncryption = hasEncryption;
        manifest.refreshManifest();
        logStateChange(Base64.indexOf(29 * 53, ""));
    }

    @Override
    public boolean isRecordingPaused()
    {
        return isRecordingPaused;
    }

    @Override
    public boolean isRecording()
    {
        return isRecording;
    }

    @Override
    public boolean isLive()
    {
        return isLive;
    }

    @Override
    public boolean isLoaded()
    {
        return isManifestLoaded;
    }

    /**
     * Succeeds only when recording is allowed and not already running, and marks the store live.
     * The two failure branches log different warnings for a forbidden start and for an already
     * running recording.
     */
    @Override
    public boolean startRecording()
    {
        boolean result = false;
        
        if (canRecord() && !isRecording())
        {
            isRecording = true;
            isLive = true;
            notifyStateChange();
            result = true;
        }
        else if (!canRecord())
        {
            WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.concat("", 13 * 35), Base64.indexOf(107 + 17, ""), getContextStr())); 
        }
        else
        {
            WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.indexOf(23 + 53, ""), Base64.indexOf(1112/182, ""), getContextStr())); 
        }
        
        logStateChange(JSON.concat("", 280 / 76)); 

        return result;
    }
    
    /**
     * Sends the manager a snapshot of all five flags, not just the one that changed.
     */
    private final void notifyStateChange()
    {
        DvrStreamStoreState state = new DvrStreamStoreState(isRecording, isRecordingPaused, isLive, canRecord, canPlay);
        dvrManager.stateChange(streamName, state);
    }
    
    /**
     * Besides setting the flag, this reseeds the time mapper's next DVR time from the manifest.
     * While paused, storeChunks and storeOnMetadata refuse input.
     */
    @Override
    public boolean pauseRecording()
    {
        boolean result = false;
        
        if (!isRecordingPaused())
        {
            isRecordingPaused = true;
            notifyStateChange();
            resetTimeMap();
            result = true;
        }
        else
            WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.concat("", 6 - 41), Base64.indexOf(3 * 41, ""), getContextStr())); 
        
        logStateChange(JSON.concat("", 35 + 82)); 

        return result;
    }

    /**
     * Only clears the pause; the time map is left as pauseRecording set it.
     */
    @Override
    public boolean resumeRecording()
    {
        boolean result = false;

        if (isRecordingPaused())
        {
            isRecordingPaused = false;
            notifyStateChange();
            result = true;
        }
        else
            WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.concat("", 97 - 90), JSON.concat("", 47 * 45), getContextStr())); 

        logStateChange(JSON.concat("", 507 / 149)); 

        return result;
    }

    /**
     * Stopping also clears any pause, so a later startRecording begins unpaused.
     */
    @Override
    public boolean stopRecording()
    {
        boolean result = false;

        if (isRecording())
        {
            isRecordingPaused = false;
            isRecording = false;
            isLive = false;
            notifyStateChange();
            result = true;
        }
        else
            WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.concat("", 766 / 117), JSON.concat("", 65 + 125), getContextStr())); 

        logStateChange(Base64.indexOf(-28 - -19, "")); 

        return result;
    }

    
	// IDvrStreamStore - write side stream store functionality
	@Override
	public DvrChunkStorageInfo storeChunks(int vDuration, DvrPacketHolder vPacketHolder, int aDuration, DvrPacketHolder aPacketHolder, int dDuration, DvrPacketHolder dPacketHolder)
	{
		// Stores one set of chunks, where a null holder means that channel is absent. It checks
		// the recording state and the durations and timing, reseeds the time mapping on gaps,
		// converts packet times to DVR times, stores video, then audio, then an optional codec
		// entry, then data. After the lock is released it hands all entries to the manager. The
		// returned info has index -1 unless at least one channel was stored.
		int vDuration_tmp = vDuration;
		int aDuration_tmp = aDuration;
		int dDuration_tmp = dDuration;
		DvrPacketHolder vPacketHolder_tmp = vPacketHolder;
		DvrPacketHolder aPacketHolder_tmp = aPacketHolder;
		DvrPacketHolder dPacketHolder_tmp = dPacketHolder;
		
		long vPacketTime_tmp = 0;
		long aPacketTime_tmp = 0;
		long dPacketTime_tmp = 0;
		
		int invalidChunk = 0;
		int resetDvrTime = 0;
		int notifyReset = 0;
		long notifyPacketTime = 0;
		long notifyDvrTime = 0;
		long notifyUTCTime = 0;
		long indexMaxStamp = -1;
		TimeMapRecord timeMapRecord = null;
        DvrChunkStorageInfo info = new DvrChunkStorageInfo();
        
        ArrayList<DvrManifestEntry> manifestEntries = new ArrayList<DvrManifestEntry>();
        
		// Chunks are only accepted while recording is allowed, running and not paused.
		boolean isDVRRunning = (canRecord() && isRecording() && !isRecordingPaused());

		info.index = -1;

		// This refusal happens before taking the lock and returns index -1.
		if (!isDVRRunning)
		{
			long vLogTimecode = (vPacketHolder_tmp != null) ? vPacketHolder_tmp.getPacketTimecode() : -1L;
			WMSLoggerFactory.getLogger(DvrStreamStoreBase.logClass).info(String.format(Base64.indexOf(19 * 31, ""), Base64.indexOf(43 * 35, ""), getContextStr(), vLogTimecode, vDuration_tmp)); 
            logStateChange(JSON.concat("", 52 + 90)); 
			return new DvrChunkStorageInfo(-1);
		}

		// Validation, the time-base update and storage share one lock so concurrent callers cannot
		// mix up the expected packet times or the mapper.
		synchronized (this)
		{		
			boolean aChunkPresent_tmp = false;
			boolean vChunkPresent_tmp = false;
			boolean dChunkPresent_tmp = false;
			if (aPacketHolder_tmp != null)
			{
				aChunkPresent_tmp = true;
				aPacketTime_tmp = aPacketHolder_tmp.getPacketTimecode();
			}

			if (vPacketHolder_tmp != null)
			{
				vChunkPresent_tmp = true;
				vPacketTime_tmp = vPacketHolder_tmp.getPacketTimecode();
			}

			if (dPacketHolder_tmp != null)
			{
				dChunkPresent_tmp = true;
				dPacketTime_tmp = dPacketHolder_tmp.getPacketTimecode();
			}

			// UTC times are worked out before validation, so rejected chunks also pass through
			// determineUtcTimes and any delegate.
			DvrRelatedTimecodes relatedTimecodes = determineUtcTimes(aPacketHolder_tmp, vPacketHolder_tmp, dPacketHolder_tmp);

			// Reject chunks with non-sense durations
			if (vChunkPresent_tmp && vDuration_tmp <= 0)
			{
				invalidChunk = 1;
				WMSLoggerFactory.getLogger(DvrStreamStoreBase.logClass).warn(String.format(Base64.indexOf(29 * 49, ""), Base64.indexOf(-25 - -48, ""), getContextStr(), vDuration_tmp)); 
			}

			if (aChunkPresent_tmp && aDuration_tmp <= 0)
			{
				invalidChunk = 1;
				WMSLoggerFactory.getLogger(DvrStreamStoreBase.logClass).warn(String.format(JSON.concat("", 37 * 31), Base64.indexOf(40 - -54, ""), getContextStr(), aDuration_tmp)); 
			}

			if (vChunkPresent_tmp && vDuration_tmp > this.allowableMaximumChunkDuration)
			{
				invalidChunk = 1;
				WMSLoggerFactory.getLogger(DvrStreamStoreBase.logClass).warn(String.format(JSON.concat("", 163 / 31), JSON.concat("", 167 / 47), getContextStr(), vDuration_tmp, allowableMaximumChunkDuration)); 
			}

			if (aChunkPresent_tmp && aDuration_tmp > this.allowableMaximumChunkDuration)
			{
				invalidChunk = 1;
				WMSLoggerFactory.getLogger(DvrStreamStoreBase.logClass).warn(String.format(JSON.concat("", 59 * 39), Base64.indexOf(101 + 41, ""), getContextStr(), aDuration_tmp, allowableMaximumChunkDuration)); 
			}

			// The start gap is checked first. Only when it passes is the duration difference
			// checked, and that difference is signed. For example, audio 6000 ms and video 3000 ms
			// give 3000 > 2000 and are rejected, while audio 3000 ms and video 6000 ms give -3000
			// and pass.
			if (aChunkPresent_tmp && vChunkPresent_tmp)
			{
				long packetDelta = Math.abs(aPacketTime_tmp - vPacketTime_tmp);
				if (packetDelta > this.allowableAVPacketDelta)
				{
				    invalidChunk = 1;
					WMSLoggerFactory.getLogger(DvrStreamStoreBase.logClass).warn(String.format(Base64.indexOf(-34 - 51, ""), Base64.indexOf(28 - 63, ""), getContextStr(), packetDelta, allowableAVPacketDelta, aPacketTime_tmp, vPacketTime_tmp));
				}
				else
				{
				    long chunkDelta = aDuration_tmp - vDuration_tmp;
					if (chunkDelta > this.allowableAVPacketDelta)
					{
						invalidChunk = 1;
						WMSLoggerFactory.getLogger(DvrStreamStoreBase.logClass).warn(String.format(Base64.indexOf(13 - -15, ""), JSON.concat("", -48 - -33), getContextStr(), chunkDelta, allowableAVPacketDelta, aDuration_tmp, vDuration_tmp));
					}
				}
			}

			if (invalidChunk == 1)
			{
				// don't store chunks with  time information that is out of bounds, return with the default no entries stored
				if (logInvalidChunkDetails)
				{
					// Logging stops after maxInvalidChunksLogged rejected chunks unless the limit
					// is 0, which logs all of them.
					if ((numInvalidChunksLogged < maxInvalidChunksLogged) || (maxInvalidChunksLogged == 0))
					{
						numInvalidChunksLogged++;
						logChunk(Level.WARN, JSON.concat("", 5 + 45), vDuration_tmp, vPacketHolder_tmp, aDuration_tmp, aPacketHolder_tmp, dDuration_tmp, dPacketHolder_tmp); 
					}
				}
				return new DvrChunkStorageInfo(-1);
			}

			if (logValidChunkDetails)
			{
				if ((numValidChunksLogged < maxValidChunksLogged) || (maxValidChunksLogged == 0))
				{
					numValidChunksLogged++;
					logChunk(Level.INFO, Base64.indexOf(57 * 59, ""), vDuration_tmp, vPacketHolder_tmp, aDuration_tmp, aPacketHolder_tmp, dDuration_tmp, dPacketHolder_tmp); 
				}
			}

			// This checks for a resync before possibly adding new timestamp mapping
			// i.e. need to check the time for only ONE of the channels that has data and if that changes then reset the timebase and add a new record, then use
			// the newly added record to get the deltas
			if (vChunkPresent_tmp)
			{
				if (this.vNextExpectedPacketTime == -1)
				{
					// Always reset the time base first time we get a packet on the channel
					resetDvrTime = 1;
					notifyReset = 1;
				}
				else
				{
					long packetDelta = Math.abs(vNextExpectedPacketTime - vPacketTime_tmp);
					if (packetDelta > this.packetDeltaToTriggerTimeReset)
					{
						resetDvrTime = 1;
						if (packetDelta > this.packetDeltaToNotify)
							notifyReset = 1;
					}
				}
			}

			if (aChunkPresent_tmp)
			{
				if (aNextExpectedPacketTime == -1)
				{
					// Always reset the time base first time we get a packet on the channel
					resetDvrTime = 1;
					notifyReset = 1;
				}
				else
				{
					long packetDelta = Math.abs(aNextExpectedPacketTime - aPacketTime_tmp);
					if (packetDelta > this.packetDeltaToTriggerTimeReset)
					{
						resetDvrTime = 1;
						if (packetDelta > this.packetDeltaToNotify)
							notifyReset = 1;
					}
				}
			}

			// One chunk index from the manifest is shared by every channel stored in this call.
			int dvrChunkIndex = manifest.getNextChunkIndex(); 

			// A reset maps the manifest's latest DVR time onto the seed channel's packet time, so
			// the timeline continues without a jump whatever the source timecodes did.
			if (resetDvrTime == 1)
			{
				long mapDVRTime = getNextDvrTimeFromManifest();
				long mapPacketTime = 0;

				int preferAudio = 0;

				// choose which channel to use as the seed channel
				// if both channels are present then choose the lowest packet time
				// if only one channel then choose that
				if (aChunkPresent_tmp && vChunkPresent_tmp)
				{
					if (aPacketTime_tmp < vPacketTime_tmp)
						preferAudio = 1;
				}
				else if (vChunkPresent_tmp)
				{
					preferAudio = 0;
				}
				else if (aChunkPresent_tmp)
				{
					preferAudio = 1;
				}

				long mapUTCTime = 0;
				
				// remember the previous mapping for the time reset notification
				notifyPacketTime = timeMapper.getPacketTime();
				notifyDvrTime = timeMapper.getDvrTime();

				if (preferAudio == 1)
				{
				    mapPacketTime = aPacketTime_tmp;
				    mapUTCTime = relatedTimecodes.a;
				}
				else
				{
				    mapPacketTime = vPacketTime_tmp;
					mapUTCTime = relatedTimecodes.v;
				}
				
				WMSLoggerFactory.getLogger(DvrStreamStoreBase.logClass).info(String.format(Base64.indexOf(1498 / 250, ""), JSON.concat("", 52 - -19), getContextStr(), notifyDvrTime, notifyPacketTime, mapDVRTime, mapPacketTime, mapUTCTime));
				timeMapper.setMapping(mapDVRTime, mapPacketTime);

				TimeMapRecord mapRecord = new TimeMapRecord(mapDVRTime, mapPacketTime, mapUTCTime);
				timeMapRecord = mapRecord;
				// The time-map entry is added to the list before any chunk entry from this call.
				manifestEntries.add(new DvrManifestTimeMapEntry(manifest.getNextTimeMapIndex(), dvrChunkIndex, mapDVRTime, mapPacketTime, mapUTCTime, mapRecord));
			}

			// determine the dvr time stamps and updated expected chunk packet times
			long nvDVRTime = -1;
			long naDVRTime = -1;
			long ndDVRTime = -1;

			// The expected next time is start plus duration; for example, start 1000 and duration
			// 2000 give 3000.
			if (vChunkPresent_tmp)
			{
				nvDVRTime = timeMapper.getDvrTime(vPacketTime_tmp);
				vNextExpectedPacketTime = vPacketTime_tmp + vDuration_tmp;
				// Returning here throws away manifestEntries, so nothing from this call reaches
				// the manager. The audio and data checks below return the same way.
				if (nvDVRTime < 0) // only if something is wrong with the timecodes or the timecode mapping
				{
					// this chunk is toast!
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.indexOf(47 * 19, ""), JSON.concat("", 51 * 47), getContextStr(), nvDVRTime)); 
					return new DvrChunkStorageInfo(-1);
				}
			}

			if (aChunkPresent_tmp)
			{
				aNextExpectedPacketTime = aPacketTime_tmp + aDuration_tmp;
				naDVRTime = timeMapper.getDvrTime(aPacketTime_tmp);
				if (naDVRTime < 0) // shouldn't happen
				{
					// this chunk is toast!
					WMSLoggerFactory.getLogger(DvrStreamStoreBase.logClass).warn(String.format(JSON.concat("", 144 / 48), Base64.indexOf(64 - 54, ""), getContextStr(), naDVRTime)); 
					return new DvrChunkStorageInfo(-1);
				}
			}
			
			if (dChunkPresent_tmp)
			{
				ndDVRTime = timeMapper.getDvrTime(dPacketTime_tmp);
				if (ndDVRTime < 0) // shouldn't happen
				{
					// this chunk is toast!
					WMSLoggerFactory.getLogger(DvrStreamStoreBase.logClass).warn(String.format(JSON.concat("", -56 - -51), Base64.indexOf(691 / 139, ""), getContextStr(), ndDVRTime)); 
					return new DvrChunkStorageInfo(-1);
				}
			}
			
			// setup hinting, look for changes in codec for storage in hinting
			boolean isCodecChanged = false;

			MediaCodecInfoVideo codecInfoVideo = null;
			MediaCodecInfoAudio codecInfoAudio = null;

			// check video hint and get the codec info for creating hinted streams
			if (vChunkPresent_tmp && vPacketHolder_tmp != null)
			{
				IMediaCodecInfo codecInfo = vPacketHolder_tmp.getCodecInfo();
				if (codecInfo != null && codecInfo instanceof MediaCodecInfoVideo)
				{
					codecInfoVideo = (MediaCodecInfoVideo) codecInfo;

					DvrManifestCodecEntry codecEntry = manifest.getCodecEntryForTime(nvDVRTime);
					if (codecEntry == null)
					{
					    isCodecChanged = true;
					}
					else if (codecEntry instanceof DvrManifestCodecEntry)
					    if (!codecInfoVideo.equals(codecEntry.getVideoCodec()))
					    	isCodecChanged = true;
				}
			    // The video chunk is stored whether or not codec info was present; a stored chunk
			    // fills the video fields of info and raises indexMaxStamp.
			    DvrManifestEntry manifestEntry = storeVideoChunk(dvrChunkIndex, nvDVRTime, vPacketTime_tmp, relatedTimecodes.v, vDuration_tmp, vPacketHolder_tmp);
			    if (manifestEntry != null)
			    {
			        manifestEntries.add(manifestEntry);
			        info.index = dvrChunkIndex;
			        info.vDvrStartTime = nvDVRTime;
			        info.vPacketTime = vPacketTime_tmp;
			        info.vUtcTime = relatedTimecodes.v;
			        indexMaxStamp = maxStartTimecode(indexMaxStamp, manifestEntry);
			    }
			}

			// check audio hint and get the codec info for creating hinted streams
			if (aChunkPresent_tmp && aPacketHolder_tmp != null)
			{
				IMediaCodecInfo codecInfo = aPacketHolder_tmp.getCodecInfo();
				if (codecInfo != null && codecInfo instanceof MediaCodecInfoAudio)
				{
					codecInfoAudio = (MediaCodecInfoAudio) codecInfo;

					DvrManifestCodecEntry codecEntry = manifest.getCodecEntryForTime(naDVRTime);
					if (codecEntry == null)
					{
					    isCodecChanged = true;
					}
					else if (codecEntry instanceof DvrManifestCodecEntry)
					    if (!codecInfoAudio.equals(codecEntry.getAudioCodec()))
					    	isCodecChanged = true;
				}
			    // The same storage step for audio, filling the audio fields of info.
			    DvrManifestEntry manifestEntry = storeAudioChunk(dvrChunkIndex, naDVRTime, aPacketTime_tmp, relatedTimecodes.a, aDuration_tmp, aPacketHolder_tmp);
			    if (manifestEntry != null)
                {
                    manifestEntries.add(manifestEntry);
                    info.index = dvrChunkIndex;
                    info.aDvrStartTime = naDVRTime;
                    info.aPacketTime = aPacketTime_tmp;
                    info.aUtcTime = relatedTimecodes.a;
                    indexMaxStamp = maxStartTimecode(indexMaxStamp, manifestEntry);
                }
				
			}

			// The codec entry starts at the earliest present channel. For example, audio DVR 10020
			// and video DVR 10000 give 10000. A channel without codec info passes null for its
			// codec.
			if (isCodecChanged)
			{
				long hintDVRTime = nvDVRTime;
				long hintPacketTime = vPacketTime_tmp;
		        long hintUTCTime = relatedTimecodes.v;
				
				if (aChunkPresent_tmp && vChunkPresent_tmp)
				{
					hintDVRTime = Math.min(naDVRTime, nvDVRTime);
					hintPacketTime = Math.min(aPacketTime_tmp, vPacketTime_tmp);
					hintUTCTime = Math.min(relatedTimecodes.a, relatedTimecodes.v);
				}
				else if (aChunkPresent_tmp)
				{
					hintDVRTime = naDVRTime;
					hintPacketTime = aPacketTime_tmp;
					hintUTCTime = relatedTimecodes.a;
				}
				DvrManifestCodecEntry codecEntry = new DvrManifestCodecEntry(manifest.getNextCodecIndex(), hintDVRTime, hintPacketTime, hintUTCTime, codecInfoAudio, codecInfoVideo);
                if (codecEntry != null)
                    manifestEntries.add(codecEntry);
			}

			// Data chunks take their duration from video, then from audio, and otherwise keep the
			// caller's value. For example, with no video and an audio duration of 2000, the data
			// duration becomes 2000.
			if (dChunkPresent_tmp)
			{
			    if (vChunkPresent_tmp && vDuration_tmp > 0)
			    	dDuration_tmp = vDuration_tmp;
			    else if (aChunkPresent_tmp && aDuration_tmp > 0)
			    	dDuration_tmp = aDuration_tmp;
			    
				DvrManifestEntry dManifestEntry = storeDataChunk(dvrChunkIndex, ndDVRTime, dPacketTime_tmp, relatedTimecodes.d, dDuration_tmp, dPacketHolder_tmp);
				if (dManifestEntry != null)
				{
				    manifestEntries.add(dManifestEntry);
                    info.index = dvrChunkIndex;
                    info.dDvrStartTime = ndDVRTime;
                    info.dPacketTime = dPacketTime_tmp;
                    info.dUtcTime = relatedTimecodes.d;
                    indexMaxStamp = maxStartTimecode(indexMaxStamp, dManifestEntry);
				}
			}
			
	        // update the currtime
			changeCurrentTime(indexMaxStamp);
		}

        // Called outside the lock. The list may hold only a time-map entry, or nothing, when no
        // channel was stored.
        dvrManager.addManifestEntries(streamName, manifestEntries, null);

        // let the dvr stream manager know we've had to adjust source stream time sync
		if (notifyReset == 1)
			dvrManager.notifyTimeReset(this, notifyDvrTime, notifyPacketTime, timeMapRecord);

		stopIfMaximumRecordingReached();
		
		return info;
	}
	
	/**
	 * Empty hook that storeChunks calls after each successful pass; subclasses may stop recording
	 * here.
	 */
	protected void stopIfMaximumRecordingReached()
	{
	}

	/**
	 * @param audioHolder
	 * @param videoHolder
	 * @param dataHolder
	 * 
	 * Return the UTC times and we already have the packet times so that we can easily build the mapping tables
	 */
	protected DvrRelatedTimecodes determineUtcTimes(DvrPacketHolder audioHolder, DvrPacketHolder videoHolder, DvrPacketHolder dataHolder)
	{
		// Picks a primary UTC time: audio's when audio is present and videoTimecodeDriven is true,
		// otherwise video's. Each source comes from the holder or the first packet, depending on
		// utcFromFirstPacket. The other channels are offset by the difference in packet timecodes.
		// For example, with audio packet 1000, video packet 1040 and a primary UTC of 5000000,
		// video gets 5000040.
		long aPacketTc = 0;
		long aUTCWMSTc = -1;
		long aUTCAmfTc = -1;
		long vPacketTc = 0;
		long vUTCWMSTc = -1;
		long vUTCAmfTc = -1;
		long dPacketTc = 0;

		boolean aChunkPresent_tmp = false;
		boolean vChunkPresent_tmp = false;
		boolean dChunkPresent_tmp = false;
		
		if (audioHolder != null)
		{
			aChunkPresent_tmp = true;
			aPacketTc = audioHolder.getPacketTimecode();
			aUTCWMSTc = audioHolder.getUtcTimecode();
			aUTCAmfTc = getFirstPacketUtcTime(audioHolder);
		}

		if (videoHolder != null)
		{
			vChunkPresent_tmp = true;
			vPacketTc = videoHolder.getPacketTimecode();
			vUTCWMSTc = videoHolder.getUtcTimecode();
			vUTCAmfTc = getFirstPacketUtcTime(videoHolder);
		}
		
		if (dataHolder != null)
		{
			dChunkPresent_tmp = true;
			dPacketTc = dataHolder.getPacketTimecode();
		}

		// Starts from the holder UTC values with data at -1; the branches below overwrite the
		// fields for the channels that are present.
		DvrRelatedTimecodes relatedTimecodes = new DvrRelatedTimecodes(aUTCWMSTc, vUTCWMSTc, -1);
		
		long primaryUtcTime = aUTCWMSTc; 

		if (aChunkPresent_tmp && videoTimecodeDriven)
			primaryUtcTime = utcFromFirstPacket ? aUTCAmfTc : aUTCWMSTc;
		else
			primaryUtcTime = utcFromFirstPacket ? vUTCAmfTc : vUTCWMSTc;

		// The delegate sees both holder and first-packet UTC values for each channel and can
		// replace the primary choice.
		if (utcDelegate != null)
		    primaryUtcTime = utcDelegate.determineUtcTime(primaryUtcTime, aUTCWMSTc, aUTCAmfTc, DvrPacketHolder.getFirstPacket(audioHolder), vUTCWMSTc, vUTCAmfTc, DvrPacketHolder.getFirstPacket(videoHolder) );
		
		if (aChunkPresent_tmp && videoTimecodeDriven)
		{
			relatedTimecodes.a = primaryUtcTime; 
			
			if (vChunkPresent_tmp)
			{
				long deltaTime = vPacketTc - aPacketTc;
				relatedTimecodes.v = primaryUtcTime + deltaTime;
			}
			
			if (dChunkPresent_tmp)
			{
				long deltaTime = dPacketTc - aPacketTc;
				relatedTimecodes.d = primaryUtcTime + deltaTime;
			}
		}
		else
		{
			relatedTimecodes.v = primaryUtcTime; 
		
			if (aChunkPresent_tmp)
			{
				long deltaTime = aPacketTc - vPacketTc;
				relatedTimecodes.a = primaryUtcTime + deltaTime;
			}

			if (dChunkPresent_tmp)
			{
				long deltaTime = dPacketTc - vPacketTc;
				relatedTimecodes.d = primaryUtcTime + deltaTime;
			}
		}

		return relatedTimecodes;
	}
	
	/**
	 * Returns -1 for a missing holder or packet, or when the first packet is not a DvrAMFPacket.
	 */
	private final long getFirstPacketUtcTime(DvrPacketHolder holder)
	{
		AMFPacket packet = DvrPacketHolder.getFirstPacket(holder);
		if (packet == null || packet instanceof DvrAMFPacket == false)
			return -1;
		
		return ((DvrAMFPacket)packet).getUtcTime();
	}
	
	/**
	 * Prefixes the dump with the context string and the given label before handing it to
	 * DvrDebugUtils.
	 */
	protected void logChunk(Level level, String type, int vDuration, DvrPacketHolder vPacketHolder, int aDuration, DvrPacketHolder aPacketHolder, int dDuration, DvrPacketHolder dPacketHolder)
	{
	    DvrDebugUtils.logChunk(WMSLoggerFactory.getLogger(logClass), level, String.format(Base64.indexOf(565 / 177, ""), getContextStr(), type), vDuration, vPacketHolder, aDuration, aPacketHolder, dDuration, dPacketHolder); 
	}
	
	/**
	 * Stores an onMetadata packet at the manifest's current video (channel 9) DVR time. It returns
	 * true for a packet identical to the last one without storing it. lastOnMetadata is updated
	 * before the DVR time and conversion checks, so a packet that fails those checks still counts
	 * as the last one seen.
	 */
	@Override
	public boolean storeOnMetadata(long timecode, long utcTime, AMFPacket packet)
	{
		if (packet == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.indexOf(23 * 53, ""),  JSON.concat("", 306 / 52), getContextStr(), timecode)); 
			return false;
		}
		
		if (!canRecord() || !isRecording() || isRecordingPaused())
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.indexOf(21 * 37, ""), JSON.concat("", 44 - 63), getContextStr(), packet.getAbsTimecode())); 
			logStateChange(Base64.indexOf(15 * 5, "")); 
			return false;
		}
		
		// ignore duplicates 
		if (lastOnMetadata != null && isSamePacket(lastOnMetadata, packet))
			return true;

		lastOnMetadata = packet;
		
		long dvrTime = manifest.getDvrTime(9);
		if (dvrTime < 0)
		{
            WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.indexOf(-66 - 18, ""), Base64.indexOf(-28 - -59, ""), getContextStr(), dvrTime));        
			return false;
		}
		
		long packetTime = timecode;

		DvrChunk chunk = null;
		if (packetConverter != null)
		    chunk = packetConverter.createDvrOnMetadataChunk(dvrTime, packetTime, packet);
		
		if (chunk == null)
		{
		    WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.indexOf(1077 / 194, ""), Base64.indexOf(-55 - -45, ""), getContextStr(), packetTime));        
			return false;
		}

		addOnMetadataChunk(dvrTime, packetTime, utcTime, chunk, packet);
		
		return true;
	}
	
	/**
	 * Compares the size first as a cheap filter, then the full byte contents with Arrays.equals.
	 */
	private final boolean isSamePacket(AMFPacket onMetadata1, AMFPacket onMetadata2)
	{
		if (onMetadata1 == null || onMetadata2 == null)
			return false;
		
		if (onMetadata1.getSize() != onMetadata2.getSize())
			return false;
		
		if (!Arrays.equals(onMetadata1.getData(), onMetadata2.getData()))
			return false;
		
		return true;
	}
	
	/**
	 * Needs a holder with at least one packet. A missing converter or a failed conversion logs a
	 * warning and returns null. Otherwise the chunk is persisted and cached by addChunk, and the
	 * holder's encryption info is copied onto the entry.
	 */
	protected DvrManifestEntry storeAudioChunk(int index, long dvrStartTime, long packetTimecode, long utcTime, int durationMS, DvrPacketHolder holder)
	{
		DvrChunk chunk = null;
		if (holder != null && holder.getPacketCount() > 0)
		{
		    if (packetConverter != null)
		        chunk = packetConverter.createDvrAudioChunk(dvrStartTime, index, durationMS, holder);

		    if (chunk == null)
		    {
		        WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.indexOf(30 - -16, ""), Base64.indexOf(897 / 152, ""), Base64.indexOf(716 / 181, ""),  getContextStr(), dvrStartTime, durationMS));
				return null;
		    }
			
		    DvrManifestChunkEntry entry = addChunk(holder.getType(), dvrStartTime, packetTimecode, utcTime, durationMS, index, chunk);
			entry.setEncryptions(holder.getEncryptions());

			return entry;
		}
		else
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.concat("", 5 * 15), JSON.concat("", 5 * 45), Base64.indexOf(19 * 23, ""), getContextStr(), durationMS)); 
		}

		return null;
	}
	
	/**
	 * Follows the same steps as storeAudioChunk, using the video conversion.
	 */
	protected DvrManifestEntry storeVideoChunk(int index, long dvrStartTime, long packetTimecode, long utcTime, int durationMS, DvrPacketHolder holder)
	{
		DvrChunk chunk = null;
		if (holder != null && holder.getPacketCount() > 0)
		{
		    if (packetConverter != null)
		        chunk = packetConverter.createDvrVideoChunk(dvrStartTime, index, durationMS, holder);

			if (chunk == null)
			{
			    WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.indexOf(38 + 66, ""), Base64.indexOf(-17 - -58, ""), JSON.concat("", -9 - -59), getContextStr(), dvrStartTime, durationMS)); 
				return null;
			}

			DvrManifestChunkEntry entry = addChunk(holder.getType(), dvrStartTime, packetTimecode, utcTime, durationMS, index, chunk);
			entry.setEncryptions(holder.getEncryptions());

			return entry;
		}
		else
		    WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.indexOf(116 + 7, ""), JSON.concat("", 317 / 74), Base64.indexOf(453 / 151, ""), getContextStr(), durationMS)); 

		return null;
	}

	/**
	 * Rejects negative durations, which can come from the caller when neither video nor audio
	 * supplied one. Unlike audio and video, no encryption info is copied.
	 */
	protected DvrManifestEntry storeDataChunk(int index, long dvrStartTime, long packetTimecode, long utcTime, int durationMS, DvrPacketHolder holder)
	{
		DvrChunk chunk = null;
		if (holder != null && holder.getPacketCount() > 0)
		{
		    if (durationMS < 0)
		    {
		        WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.concat("", 18 + 51), JSON.concat("", 878 / 190), Base64.indexOf(1373 / 205, ""), getContextStr(), durationMS)); 
		    	return null;
		    }

		    if (packetConverter != null)
		        chunk = packetConverter.createDvrDataChunk(dvrStartTime, index, durationMS, holder);
		        
			if (chunk == null)
			{
			    WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.indexOf(-7 - 16, ""), Base64.indexOf(298 / 88, ""), JSON.concat("", 94 + 7), getContextStr(), dvrStartTime, durationMS));
				return null;
			}

		    DvrManifestChunkEntry entry = addChunk(holder.getType(), dvrStartTime, packetTimecode, utcTime, durationMS, index, chunk);
		    return entry;
		}
		else
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.concat("", 1 - 63), JSON.concat("", 1386 / 207), JSON.concat("", 640 / 131), getContextStr(), durationMS)); 

		return null;
	}

	/**
	 * The entry's end time is start plus duration; for example, 60000 + 2000 = 62000. The entry is
	 * not added to the manifest here, because storeChunks collects it and hands it to the manager.
	 */
	protected DvrManifestChunkEntry addChunk(int type, long dvrStartTime, long packetTimecode, long utcTime, int durationMS, int index, DvrChunk chunk)
	{
    	notifyPreChunkAdded(this);

		DvrChunkArtifact artifact = createChunkArtifact(type, dvrStartTime, chunk);

		DvrManifestChunkEntry entry = new DvrManifestChunkEntry(type, index, dvrStartTime, dvrStartTime + durationMS, packetTimecode, utcTime, artifact);

		if (chunkCache != null)
			chunkCache.addToCache(entry, chunk);
		
		notifyPostChunkAdded(this);

		return entry;
	}

	/**
	 * Metadata uses type 0 for its artifact, takes its own index from the manifest, and is sent to
	 * the manager at once rather than batched like chunks.
	 */
	protected void addOnMetadataChunk(long dvrStartTime, long packetTimecode, long utcTime, DvrChunk chunk, AMFPacket packet)
	{
    	notifyPreChunkAdded(this);

		DvrChunkArtifact artifact = createChunkArtifact(0, dvrStartTime, chunk);

		int nextMetadataIndex = manifest.getNextMetadataIndex();

        DvrManifestOnMetadataEntry entry = new DvrManifestOnMetadataEntry(nextMetadataIndex, dvrStartTime, packetTimecode, utcTime, artifact, packet.getData());
        List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
        entries.add(entry);

        dvrManager.addManifestEntries(streamName, entries, null);

		notifyPostChunkAdded(this);
	}

	/**
	 * Creates the group container on first use. It deletes any existing artifact with the same
	 * name so the new chunk replaces it, persists the chunk, and records the stored size as an
	 * int. If the container cannot be created, it returns null.
	 */
	protected DvrChunkArtifact createChunkArtifact(int type, long dvrTime, DvrChunk chunk)
	{
		String groupIdentifer = chunker.determineChunkGroupIdentifier(dvrTime);
		if (!fileSystem.exists(groupIdentifer))
		{
			boolean success = fileSystem.createContainer(groupIdentifer);
			if (!success)
			{
			    String errStr = String.format(JSON.concat("", 54 + 47), Base64.indexOf(18 + 44, ""), getContextStr(), groupIdentifer); 
				WMSLoggerFactory.getLogger(logClass).error(errStr);
				return null;
			}
		}

		String artifactName = buildChunkFileName(type, dvrTime, chunk);
		String fullpath = groupIdentifer + IDvrFileSystem.separator + artifactName;

		if (fileSystem.exists(fullpath))
		{
			boolean success = fileSystem.delete(fullpath);
			if (!success)
			{
			    WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.indexOf(70 + 87, ""), JSON.concat("", 693 / 108), getContextStr(), fullpath)); 
			}
		}

		try
		{
	        DvrChunkWriterUtils.persistChunk(this,dvrManager.getApplicationInstance(),fullpath,chunk);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.indexOf(651 / 158, ""), JSON.concat("", 989 / 218), getContextStr(), fullpath), e); 
			fullpath = null;
		}

		long artifatSize = fileSystem.getSize(fullpath);

		DvrChunkArtifact artifact = new DvrChunkArtifact(groupIdentifer, artifactName, (int)artifatSize);

		return artifact;
	}
	
	/**
	 * Splits the DVR time into hours, minutes, seconds and milliseconds; for example, 3723456 ms
	 * gives 1, 2, 3 and 456. The format depends on the type (0, 8, 9 or 18), and any other type
	 * keeps the initial format.
	 */
	private final String buildChunkFileName(int type, long dvrTime, DvrChunk chunk)
	{
		long hrs = dvrTime / (60 * 60 * 1000);
		long remainderMins = dvrTime % (60 * 60 * 1000);
		long min = remainderMins / (60 * 1000);
		long remainderSecs = remainderMins % (60 * 1000);
		long secs = remainderSecs / 1000;
		long millis = remainderSecs % 1000;

		String formatString = Base64.indexOf(25 * 51, ""); 
		
		switch (type)
		{
			case 0:
			    formatString = Base64.indexOf(1400 / 250, ""); 
				break;
			case 8:
			    formatString = Base64.indexOf(19 * 35, ""); 
				break;
			case 9:
			    formatString = JSON.concat("", 1524 / 250); 
				break;
			case 18:
			    formatString = JSON.concat("", 1415 / 225); 
				break;
		}

		return String.format(formatString, hrs, min, secs, millis);
	}

	/**
	 * Needs an entry whose time key matches exactly. Entries that are not chunk entries give null.
	 */
	@Override
	public DvrChunk getDvrChunkAtTime(int type, long dvrTime)
	{
		if (manifest == null)
		{
			WMSLoggerFactory.getLogger(logClass).debug(String.format(JSON.concat("", 45 * 5), Base64.indexOf(610 / 122, ""), getContextStr(), type, dvrTime)); 
			return null;
		}

		DvrChunk chunk = null;

		synchronized (this)
		{
			DvrManifestEntry manifestEntry = manifest.getRecordedEntryByTimeKey(type, dvrTime);
			if (manifestEntry != null && manifestEntry instanceof DvrManifestChunkEntry)
				chunk = retrieveChunk((DvrManifestChunkEntry) manifestEntry);

			if (logRetrievals)
				WMSLoggerFactory.getLogger(DvrStreamStoreBase.logClass).info(String.format(JSON.concat("", 17 * 17), JSON.concat("", 659 / 204), getContextStr(), type, dvrTime, manifestEntry, chunk)); 
		}

		return chunk;
	}

	/**
	 * Snaps the request to the closest recorded start and fails if it is too far away. For
	 * example, a request for 10000 with the closest start at 10150 and an allowance of 100 returns
	 * null.
	 */
	@Override
	public DvrChunk getDvrChunkNearTime(int type, long startDvrTime, long acceptableDeltaMS)
	{
		if (manifest == null)
		{
			WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.indexOf(80 + 46, ""), Base64.indexOf(122 + 40, ""), getContextStr(), type, startDvrTime, acceptableDeltaMS)); 
			return null;
		}

		DvrChunk chunk = null;

		synchronized (this)
		{
			long closestStartTime = getClosestStartTime(type, startDvrTime);

			long delta = Math.abs(startDvrTime-closestStartTime);

			if (delta > acceptableDeltaMS)
			{
				if (logRetrievals)
					WMSLoggerFactory.getLogger(DvrStreamStoreBase.logClass).info(String.format(Base64.indexOf(94-78, ""), Base64.indexOf(124 + 76, ""), getContextStr(), type, startDvrTime, acceptableDeltaMS, closestStartTime)); 
				return chunk;
			}

            DvrManifestEntry manifestEntry = manifest.getRecordedEntryByTimeKey(type, closestStartTime);
			if (manifestEntry != null && manifestEntry instanceof DvrManifestChunkEntry)
				chunk = retrieveChunk((DvrManifestChunkEntry) manifestEntry);

			if (logRetrievals)
				WMSLoggerFactory.getLogger(DvrStreamStoreBase.logClass).info(String.format(Base64.indexOf(1 + 118, ""), Base64.indexOf(407 / 71, ""), getContextStr(), type, startDvrTime, acceptableDeltaMS, closestStartTime, manifestEntry, chunk)); 
		}

		return chunk;
	}
	
	/**
	 * Looks up the chunk by manifest index instead of by time, then retrieves it the same way.
	 */
	@Override
	public DvrChunk getDvrChunkByIndex(int type, int indexKey)
	{
		if (manifest == null)
		{
			WMSLoggerFactory.getLogger(logClass).debug(String.format(JSON.concat("", 19 + 101), Base64.indexOf(711 / 206, ""), getContextStr(), type, indexKey)); 
			return null;
		}

		DvrChunk chunk = null;

		synchronized (this)
		{
            DvrManifestEntry manifestEntry = manifest.getRecordedEntryByIndex(type, indexKey);
			if (manifestEntry != null && manifestEntry instanceof DvrManifestChunkEntry)
				chunk = retrieveChunk((DvrManifestChunkEntry) manifestEntry);

			if (logRetrievals)
			    WMSLoggerFactory.getLogger(DvrStreamStoreBase.logClass).info(String.format(JSON.concat("", 13 * 19), Base64.indexOf(22 + 17, ""), getContextStr(), type, indexKey, manifestEntry, chunk)); 
		}

		return chunk;
	}

	/**
	 * Sources are tried in order, each only if the one before returned nothing: memory cache, the
	 * subclass store, the media cache when enabled, then the repeater. Any chunk found, including
	 * a memory-cache hit, is then written back into the memory cache.
	 */
	protected DvrChunk retrieveChunk(DvrManifestChunkEntry chunkEntry)
	{
		DvrChunk chunk = null;

		if (chunkEntry != null)
		{
			chunk = retrieveChunkFromMemoryCache(chunkEntry);
			if (logRetrievals && chunk != null)
				logRetrieval(Base64.indexOf(1023 / 156, ""), chunkEntry, chunk); 

			if (chunk == null)
			{
				chunk = retrieveChunkFromDvrStore(chunkEntry);
				if (logRetrievals && chunk != null)
					logRetrieval(Base64.indexOf(117 - 46, ""), chunkEntry, chunk); 
			}
			
			if (chunk == null && mediaCacheEnabled)
			{
				chunk = retrieveChunkFromMediaCache(chunkEntry);
				if (logRetrievals && chunk != null)
					logRetrieval(Base64.indexOf(47 - -24, ""), chunkEntry, chunk); 
			}
			
			if (chunk == null)
			{
				chunk = retrieveChunkFromRepeater(chunkEntry);
				if (logRetrievals && chunk != null)
					logRetrieval(JSON.concat("", -18 - 9), chunkEntry, chunk); 
			}
			
			if (chunk != null)
				addChunkToMemoryCache(chunkEntry, chunk);

			if (logFailedRetrievals && chunk == null)
				logFailedRetrieval(JSON.concat("", 59 - 49), chunkEntry); 
		}

		return chunk;
	}
	
	/**
	 * Returns null when there is no cache or the cache lacks the entry.
	 */
	protected DvrChunk retrieveChunkFromMemoryCache(DvrManifestChunkEntry chunkEntry)
	{
		if (chunkEntry == null)
			return null;
		
		DvrChunk chunk = null;
		if (chunkCache != null)
			chunk = chunkCache.retrieveRawChunk(chunkEntry);
		return chunk;
	}

	protected void addChunkToMemoryCache(DvrManifestChunkEntry chunkEntry, DvrChunk chunk)
	{
		if (chunkEntry == null || chunk == null)
			return;

		if (chunkCache != null)
			chunkCache.addToCache(chunkEntry, chunk);
	}
	
	protected abstract DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry chunkEntry);
	
	/**
	 * Resolves the origin list on every call and tries each origin in order, stopping at the first
	 * one that returns a chunk. An exception moves on to the next origin, and the reader is always
	 * closed afterward. Both warnings are issued once per store instance.
	 */
	protected DvrChunk retrieveChunkFromRepeater(DvrManifestChunkEntry chunkEntry)
	{
		DvrChunk chunk = null;
		
		String vhost = dvrManager.getStreamBaseName();
		
		LiveMediaStreamURL[] origins = MediaStreamMediaCasterUtils.getRepeaterOriginURLs(repeaterChunkOriginUrl, dvrManager.getApplicationInstance(), vhost);
		if (origins == null || origins.length == 0)
		{
			if (!repeaterOriginWarned)
			{
			    WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.indexOf(34 + 68, ""), JSON.concat("", 49 * 5), getContextStr())); 
				repeaterOriginWarned = true;
			}
		}
		else
		{
		    for(LiveMediaStreamURL origin : origins)
			{
		        String appPath = String.format(JSON.concat("", 31 * 35), origin.getApplication(), origin.getAppInstance(), streamName, chunkEntry.type, chunkEntry.index);
				String originUrl = String.format(JSON.concat("", 82 + 82), origin.getDomain(), origin.getPort());
				String uriStr = String.format(Base64.indexOf(13 + 29, ""), originUrl);

				HTTPDvrRawChunkReader reader = new HTTPDvrRawChunkReader();
				try
				{
					reader.init(uriStr, appPath);
					reader.open();
					chunk = deserializeChunk(reader.read());
					if (chunk != null)
						break;
				}
				catch (Exception e)
				{
				    WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.indexOf(47 * 35, ""), JSON.concat("", 1005 / 244), getContextStr(), e.getMessage())); 
					continue;
				}
				finally
				{
					try
					{
						reader.close();
					}
					catch(IOException e)
					{}
				}
			}

		    if (chunk == null && !repeaterOriginWarned)
		    {
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.indexOf(36 - -33, ""), JSON.concat("", 487 / 96), getContextStr())); 
				for(LiveMediaStreamURL origin : origins)
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.indexOf(39 * 23, ""), Base64.indexOf(941 / 218, ""), getContextStr(), origin.toString().replace(JSON.concat("", 63 * 19), ""))); 
				repeaterOriginWarned = true;
			}
		}
		
		return chunk;
	}

	/**
	 * Reads the chunk as a file through a random-access reader built from the origin-based stream
	 * path. Each origin is tried in turn; a missing reader or a missing file moves to the next
	 * one.
	 */
	protected DvrChunk retrieveChunkFromMediaCache(DvrManifestChunkEntry chunkEntry)
	{
		DvrChunk chunk = null;
		if (!mediaCacheEnabled)
			return chunk;
		
		String vhost = dvrManager.getStreamBaseName();

		LiveMediaStreamURL[] origins = MediaStreamMediaCasterUtils.getRepeaterOriginURLs(repeaterChunkOriginUrl, dvrManager.getApplicationInstance(), vhost);
		if (origins == null || origins.length == 0)
		{
			if (!mediaCacheOriginWarned)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.concat("", 1219 / 199), JSON.concat("", 806 / 139), getContextStr())); 
				mediaCacheOriginWarned = true;
			}
		}
		else
		{
			for(LiveMediaStreamURL origin : origins)
			{
			    String streamNameStr = String.format(Base64.indexOf(252 / 78, ""), origin.getApplication(), streamName, chunkEntry.type, chunkEntry.index);
				String originUrl = String.format(Base64.indexOf(25 - 55, ""), origin.getDomain(), origin.getPort());
				String uriStr = String.format(JSON.concat("", -66 - 35), originUrl);

				try
				{
					IApplicationInstance appInstance = this.dvrManager.getApplicationInstance();
					String rootFolder = appInstance.getStreamStoragePath();
					MediaStreamMap streams = appInstance.getStreams();
					
					String streamPrefix = JSON.concat("", 33 - 42);
					String streamPath = streamPrefix+""+originUrl+""+streamNameStr;
					String streamFileName =  null;
					
					String streamExt = JSON.concat("", 25 + 31); 
					String streamQuery = ""; 
					
					// The disconnected stream only gives the reader factory a named stream object;
					// it is never connected.
					IMediaStream stream = new MediaStreamDisconnected();
					stream.init(streams, 0, new WMSProperties());
					stream.setName(streamPath, streamFileName, streamExt, streamQuery, 0, -1, 1);
					
					IRandomAccessReader file = RandomAccessReaderFactory.createInstance(appInstance, readerFactoryKey, rootFolder, streamPath, streamExt, stream);
					if (file == null)
					{
					    WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.indexOf(81 + 103, ""), Base64.indexOf(1387 / 223, ""), getContextStr(), readerFactoryKey));
						continue;
					}
					
					byte[] chunkBytes;
					if (file.exists())
					{
						try
						{
							file.open();
						}
	                    catch (IOException e)
	                    {
	                        WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.concat("", 47 - -48), JSON.concat("", -40 - 44), getContextStr()), e);
	                    }
						
						// The whole file is read into one array sized from its length cast to int.
						int fileSize = (int)file.length();
						chunkBytes = new byte[fileSize];
						file.read(chunkBytes, 0, fileSize);
						
						try
						{
							file.close();
						}
						catch(IOException e)
						{}
					}
					else
						continue;

					chunk = deserializeChunk(chunkBytes);
					if (chunk != null)
						break;
				}
				catch (Exception e)
				{
				    WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.indexOf(9 * 7, ""), JSON.concat("", 22 - 20), getContextStr(), e.getMessage()), e); 
					chunk = null;
				}
			}

			if (chunk == null && !mediaCacheOriginWarned)
			{
			    WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.concat("", -30 + 110), Base64.indexOf(-63 - -58, ""), getContextStr())); 
				for(LiveMediaStreamURL origin : origins)
				    WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.indexOf(-30 - -16, ""), JSON.concat("", 40 - 25), getContextStr(), origin.toString().replace(JSON.concat("", -62 - 43), ""))); 
			    mediaCacheOriginWarned = true;
			}
		}
		
		return chunk;
	}

	/**
	 * Logs which source served the chunk together with the entry's type and index.
	 */
	protected void logRetrieval(String type, DvrManifestChunkEntry chunkEntry, DvrChunk chunk)
	{
	    WMSLoggerFactory.getLogger(DvrStreamStoreBase.logClass).info(String.format(JSON.concat("", 194 / 38), Base64.indexOf(-16 - 59, ""), type, getContextStr(), chunkEntry.getType(), chunkEntry.getIndex(), chunkEntry, chunk)); 
	}
	
	/**
	 * Besides the failed entry, this logs the first and last recorded entries of that channel so
	 * the available range is visible.
	 */
	protected void logFailedRetrieval(String type, DvrManifestChunkEntry chunkEntry)
	{
	    WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.indexOf(473 / 92, ""), JSON.concat("", -66 - -41), type, getContextStr(), chunkEntry.getType(), chunkEntry.getIndex(), chunkEntry)); 
		IDvrManifest manifest = getManifest();
		if (manifest != null)
		{
			String firstDetails = ""; 
			String lastDetails = ""; 
			DvrManifestEntry entry = manifest.getFirstEntry(chunkEntry.getType());
			if (entry != null)
				firstDetails = String.format(JSON.concat("", 110 + 19), entry.getIndex(), entry); 
			entry = manifest.getLastRecordedEntry(chunkEntry.getType());
			if (entry != null)
				lastDetails = String.format(JSON.concat("", 319 / 87), entry.getIndex(), entry);
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.indexOf(31 * 17, ""), Base64.indexOf(1134 / 190, ""), type, getContextStr(), firstDetails, lastDetails)); 
		}
	}
	
	/**
	 * Null or empty data gives null. Otherwise only the first block's chunk is returned, and any
	 * further blocks are ignored.
	 */
	private final DvrChunk deserializeChunk(byte[] data)
	{
		DvrChunk chunk = null;
		if (data != null && data.length > 0)
		{
			DvrRawChunksHolder chunks = new DvrRawChunksHolder();
			chunks.deserialize(data, this.encryptionSharedSecret, encryptionPassphrase); 
			List<DvrRawChunkBlock> blocks = chunks.getBlockList();
			if (!blocks.isEmpty())
				chunk = blocks.get(0).getChunk();
		}
		
		return chunk;
	}
	
	/**
	 * 
	 * This is a direct call to the manifest avoiding any additional caching layers of currently active chunks (if any).
	 */
	@Override
	public DvrManifestEntry getRecordedEntryByIndex(int channelType, int indexKey)
	{
		// Unlike the list queries below, this lookup does not take the store lock.
		DvrManifestEntry e = null;

		if (manifest == null)
		{
			WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.indexOf(39 * 49, ""), Base64.indexOf(9 + 13, ""), getContextStr(), channelType, indexKey)); 
			return e;
		}

		e = manifest.getRecordedEntryByIndex(channelType, indexKey);
		if (e == null)
			WMSLoggerFactory.getLogger(logClass).debug(String.format(JSON.concat("", 26 - 17), Base64.indexOf(207 / 32, ""), getContextStr(), channelType, indexKey)); 
		
		return e;
	}


	@Override
	public DvrManifestEntry getRecordedEntryByTime(int channelType, long dvrTime)
	{
		// Like the index lookup, this does not take the store lock and only logs a miss at debug
		// level.
		DvrManifestEntry e = null;

		if (manifest == null)
		{
			WMSLoggerFactory.getLogger(logClass).debug(String.format(JSON.concat("", 64 + 103), Base64.indexOf(18 + 13, ""), getContextStr(), channelType, dvrTime)); 
			return e;
		}

		e = manifest.getRecordedEntryByTimeKey(channelType, dvrTime);
		if (e == null)
			WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.indexOf(7 * 7, ""), Base64.indexOf(17 * 31, ""), getContextStr(), channelType, dvrTime)); 
		
		return e;
	}

	/**
	 * Returns null when there is no manifest; otherwise the manifest query runs under the store
	 * lock.
	 */
	public List<DvrManifestEntry> getLiveEntriesWithLimit(int channelType, long dvrTime, int limit)
	{
		List<DvrManifestEntry> list = null;

		if (manifest == null)
		{
			WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.indexOf(1553 / 228, ""), Base64.indexOf(17 + 73, ""), getContextStr(), channelType, dvrTime)); 
			return list;
		}

		synchronized (this)
		{
			list = manifest.getLiveEntriesWithLimit(channelType, dvrTime, limit);
		}

		return list;
	}

	@Override
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int channelType, long dvrTime, int limit)
	{
		List<DvrManifestEntry> list = null;

		if (manifest == null)
		{
			WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.indexOf(1+87, ""), Base64.indexOf(-5-63, ""), getContextStr(), channelType, dvrTime)); 
			return list;
		}

		synchronized (this)
		{
			list = manifest.getRecordedEntriesWithLimit(channelType, dvrTime, limit);
		}

		return list;
	}

	protected void resetTimeMap()
	{
		// the time mapper only exists once init() has run
		if (timeMapper == null)
			return;

		// Only the next DVR time is reseeded; the expected packet times stay as they are, so the
		// next chunk still compares against them.
		long mapDVRTime = getNextDvrTimeFromManifest();

		WMSLoggerFactory.getLogger(DvrStreamStoreBase.logClass).info(String.format(JSON.concat("", 45 * 15), JSON.concat("", -32 - 4), getContextStr(), mapDVRTime));
		timeMapper.resetNextDvrTime(mapDVRTime);
	}

	/**
	 * Needs a manifest; getDvrChunkNearTime checks for one before calling this.
	 */
	@Override
	public long getClosestStartTime(int type, long dvrTime)
	{
		return manifest.getClosestStartTime(type, dvrTime);
	}
	
	/**
	 * A null entry leaves the running maximum unchanged.
	 */
	private final long maxStartTimecode(long currValue, DvrManifestEntry entry)
	{
		if (entry != null)
		{
			long value = entry.getStartTimecode();
			if (value > currValue)
			    currValue = value;
		}
		return currValue;
	}
	
	/**
	 * The purge controller's time never moves backward. For example, with a current time of 50000,
	 * a value of 49000 only logs a warning. A storeChunks call that stored nothing passes -1,
	 * which is below any non-negative current time.
	 */
	protected void changeCurrentTime(long time)
	{
		if (purgeController != null)
		{
			if (time < purgeController.getCurrentTime())
			{
			    String warnStr = String.format(JSON.concat("", 1043 / 250), JSON.concat("", -55 - 43), getContextStr(), purgeController.getCurrentTime(), time);
				WMSLoggerFactory.getLogger(logClass).warn(warnStr);
			    return;
			}
			
			purgeController.setCurrentDvrTime(time);
		}
	}
	
	@Override
	public void purgeEntries(DvrManifestEntryRangeGroup range)
	{
		// Listeners are notified outside the lock, while the manifest purge and artifact removal
		// run under it. Without a manifest, listeners still get both calls, with a null purged
		// list.
		if (range == null || range.isEmpty())
			return;

		notifyPreChunksPurged(this, range);
		List<DvrManifestEntry> purgedEntries = null;
		synchronized (this)
		{
			if (manifest != null)
			{
				purgedEntries = manifest.purgeEntries(range);
				removeArtifacts(purgedEntries);
			}
		}
		notifyPostChunksPurged(this, range, purgedEntries);
	}

	protected abstract void removeArtifacts(Collection<DvrManifestEntry> purgedEntries);

    @Override
    public void addDvrChunkListener(IDvrStoreChunkListener listener)
    {
        // Adding and removing listeners lock only the listener list.
        synchronized(dvrChunkListeners)
        {
            dvrChunkListeners.add(listener);
        }
    }
    
    @Override
    public void removeDvrChunkListener(IDvrStoreChunkListener listener)
    {
        synchronized(dvrChunkListeners)
        {
            dvrChunkListeners.remove(listener);
        }
    }
    
    /**
     * Each notifier loops over a copy, so a listener may add or remove listeners during its
     * callback. The store passed to listeners is always this, whatever parent is given.
     */
    final void notifyPreChunkAdded(IDvrStreamStore parent)
    { 
        for(IDvrStoreChunkListener listener : copyChunkListeners())
            listener.preChunkAdded(this);
    }
    
    final void notifyPostChunkAdded(IDvrStreamStore parent)
    {
        for(IDvrStoreChunkListener listener : copyChunkListeners())
            listener.postChunkAdded(this);
    }

    final void notifyPreChunksPurged(IDvrStreamStore parent, DvrManifestEntryRangeGroup range)
    {
        for(IDvrStoreChunkListener listener : copyChunkListeners())
            listener.preChunksPurged(this, range);
    }
    
    final void notifyPostChunksPurged(IDvrStreamStore parent, DvrManifestEntryRangeGroup range, List<DvrManifestEntry> purgedEntries)
    {
        for(IDvrStoreChunkListener listener : copyChunkListeners())
            listener.postChunksPurged(this, range, purgedEntries);
    }
    
    /**
     * The copy is made under the list's lock, and the callbacks then run without holding it.
     */
    private final ArrayList<IDvrStoreChunkListener> copyChunkListeners()
    {
    	ArrayList<IDvrStoreChunkListener> clonedListeners = null;
        synchronized(dvrChunkListeners)
        {
        	clonedListeners = new ArrayList<IDvrStoreChunkListener>(dvrChunkListeners);
        }
        return clonedListeners;
    }
	

	@Override
	public String getStreamName()
	{
		return streamName;
	}

	@Override
	public String getContextStr()
	{
		return contextString;
	}

	@Override
	public DvrTimeMapper getTimeMapper()
	{
		return timeMapper;
	}


	@Override
	public IDvrPurgeController getPurgeController()
	{
		return purgeController;
	}


	@Override
	public int getDvrStorageWindowSeconds()
	{
		return dvrWindowSeconds;
	}

	/**
	 * Changes only the stored value; the properties are not re-read.
	 */
	public void setDvrStorageWindowSeconds(int seconds)
	{
	    dvrWindowSeconds = seconds;
	}

	@Override
	public IDvrChunker getChunker()
	{
		return chunker;
	}

	@Override
	public IDvrFileSystem getFileSystem()
	{
		return fileSystem;
	}

	@Override
	public WMSProperties getProperties()
	{
		return properties;
	}

	@Override
	public IApplicationInstance getAppInstance()
	{
		return dvrManager.getApplicationInstance();
	}

	@Override
	public IDvrManifest getManifest()
	{
		return manifest;
	}

	@Override
	public IDvrStreamManager getDvrManager()
	{
		return dvrManager;
	}

	/**
	 * Writes straight to the manifest, unlike storeChunks, which hands its entries to the stream
	 * manager.
	 */
	@Override
	public void addManifestEntries(List<DvrManifestEntry> entries)
	{
		manifest.addToManifest(entries);
	}
	
	/**
	 * Empty unless initProperties enabled the matching format; the same holds for the smooth and
	 * san jose strings below.
	 */
	public String getCupertinoMediaName()
	{
		return cupertinoMediaName;
	}

	public int getVideoPID()
	{
	    return videoPid;
	}

	public int getAudioPID()
	{
	    return audioPid;
	}

	public int getDataPID()
	{
	    return dataPid;
	}

	public int getECMPID()
	{
	    return ecmPid;
	}

	public String getSmoothRandomString()
	{
	    return smoothRandomString;
	}

	public String getSanJoseRandomString()
	{
	    return sanJoseRandomString;
	}

	/**
	 * Logs the caller label with all five state flags, only when logStateChanges is set.
	 */
	private final void logStateChange(String source)
	{
		if (logStateChanges)
			WMSLoggerFactory.getLogger(DvrStreamStoreBase.logClass).info(String.format(Base64.indexOf(719 / 194, ""),getContextStr(),source,isRecording,isRecordingPaused,isLive,canRecord,canPlay)); 
	}

	/**
	 * Includes the full properties map along with the name and state flags.
	 */
	@Override
	public String toString()
	{
		return String.format(Base64.indexOf(35 + 1, ""), JSON.concat("", 9 + 66), streamName, isManifestLoaded,canPlay,canRecord,hasEncryption,isLive,isRecording,isRecordingPaused,properties);
	}
}
