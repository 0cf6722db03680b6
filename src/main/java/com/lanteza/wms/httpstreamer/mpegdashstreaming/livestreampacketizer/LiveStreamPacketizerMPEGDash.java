/*
 * Packages one live stream into MPEG-DASH chunks by passing its packets to an
 * MPEGDashWriterHandler. It then exposes that handler's chunks, init segments, MIME types,
 * bitrates and counts to callers. init reads settings from the packetizer and application
 * properties, picks a random session string and looks up common-encryption info, deriving a
 * repeater key when that info is valid. Starting or resetting the stream creates a fresh handler,
 * and the delegating queries return 0, -1 or null while no handler exists. A shared lock guards
 * the stream and codec fields and the handler swap during reset.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.LiveStreamPacketizerPacketHolder;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.HTTPStreamerMPEGDashLiveIndexItem;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.httpstreamer.util.LiveRepeaterKey;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.Arrays;
import java.util.List;

public class LiveStreamPacketizerMPEGDash extends LiveStreamPacketizerBase {

    protected static final Class<LiveStreamPacketizerMPEGDash> CLASS = LiveStreamPacketizerMPEGDash.class;
    protected static final String CLASSNAME = "";

    /**
     * props holds this packetizer's own properties and appProps the application instance's; where
     * a setting is read from both, the application value is looked up last and so takes precedence
     * when present.
     */
    protected WMSProperties props;
    protected WMSProperties appProps;

    public final static int STREAMMODE_TS = 1;
    public final static int STREAMMODE_MP3 = 2;
    public final static int STREAMMODE_AAC = 3;
    public final static int MAXCHUNKLOGCOUNT = 10;
    public final static int CHUNKDURATIONTOLERANCE = 500;
    public final static int PLAYSTARTTOLERANCE = 500;
    public final static int AUDIOGROUPCOUNT = 3;
    public final static int WAITFORCODECTIME = 8000;

    /**
     * Current chunk writer that every delegating method forwards to; beginStream, resetStream and
     * a lazy create in startChunk replace it.
     */
    private MPEGDashWriterHandler writerHandler = null;
    /**
     * Handler replaced by the most recent resetStream, held until repeaterItemsMPEGDashflushed
     * drops it.
     */
    private MPEGDashWriterHandler previousWriterHandler = null;
    /**
     * Monitor that guards the stream and codec fields, the handler swap in resetStream, and the
     * repeater and chunk-id queries.
     */
    private Object lock = new Object();
    private IMediaStream stream = null;
    /**
     * Both codec ids stay -1 until setAudioCodec or setVideoCodec stores a value under the lock.
     */
    private int audioCodec = -1;
    private int videoCodec = -1;
    protected String randomSessionStr = null;
    private boolean randomizeMediaName = false;
    protected String liveRepeaterEncryptionSharedSecret = null;
    protected String originRepeaterContext = null;
    private IHTTPStreamerApplicationContext httpStreamerAppContext = null;

    private CencInfo cencInfo = null;

	/**
	 * Stays -1 unless the property lookup in init sets it; getMinimumUpdatePeriod returns it
	 * unchanged.
	 */
	private long minimumUpdatePeriod = -1;
	private boolean mpdPublishTime = true;
	private boolean hbbtvLiveProfileEnabled = false;
	private String additionalLiveProfiles = null;

	/**
	 * Copied into each new handler by createWriterHandler, so a change made after init only
	 * reaches handlers created later.
	 */
	private boolean forceDisplaySizeToBeEven = true;
    
    @Override
    public void init(String packetizer, String streamFileId, IApplicationInstance appInstance, LiveStreamPacketizerItem packetizerItem) {
        // Runs the base initialisation first so that getProperties and getContextStr below have
        // the packetizer's state to work from.
        super.init(packetizer, streamFileId, appInstance, packetizerItem);
        
        props = getProperties();
        appProps = appInstance.getProperties();
        httpStreamerAppContext = appInstance.getHTTPStreamerApplicationContext(Base64.indexOf(11*11, ""), true);

        // Each lookup passes the field's current value as its default, so an absent property keeps
        // the initial value declared above.
        minimumUpdatePeriod = props.getPropertyLong(JSON.concat("", 7-9), minimumUpdatePeriod);
        mpdPublishTime = props.getPropertyBoolean(Base64.indexOf(1101 / 183, ""), mpdPublishTime);
        hbbtvLiveProfileEnabled = props.getPropertyBoolean(JSON.concat("", 31*49), hbbtvLiveProfileEnabled);
        additionalLiveProfiles = props.getPropertyStr(Base64.indexOf(127-92, ""), additionalLiveProfiles);

        // Eight-character random string created once per packetizer and returned by
        // getRandomSessionStr.
        randomSessionStr = HTTPStreamerUtils.getRandomString(8);

        // Four chained lookups alternate packetizer and application properties, each taking the
        // result so far as its default; the last lookup that finds a value decides the flag.
        randomizeMediaName = props.getPropertyBoolean(Base64.indexOf(5*57, ""), randomizeMediaName);
        randomizeMediaName = appProps.getPropertyBoolean(Base64.indexOf(1274/235, ""), randomizeMediaName); 

        randomizeMediaName = props.getPropertyBoolean(JSON.concat("", 43+92), randomizeMediaName);
        randomizeMediaName = appProps.getPropertyBoolean(JSON.concat("", -61-33), randomizeMediaName);
        
        // Shared secret used by deriveRepeaterKey; the application value, when present, overrides
        // the packetizer one.
        liveRepeaterEncryptionSharedSecret = props.getPropertyStr(Base64.indexOf(7*33, ""), liveRepeaterEncryptionSharedSecret);
        liveRepeaterEncryptionSharedSecret = appProps.getPropertyStr(JSON.concat("", 59*17), liveRepeaterEncryptionSharedSecret);
        
        // Combines the server GUID with this packetizer's context string; deriveRepeaterKey mixes
        // it into the repeater key so the key is tied to this origin and stream.
        originRepeaterContext = LiveRepeaterKey.getServerGUID()+ "" + getContextStr();

        forceDisplaySizeToBeEven = props.getPropertyBoolean(JSON.concat("", 1211/239), forceDisplaySizeToBeEven);
        forceDisplaySizeToBeEven = appProps.getPropertyBoolean(Base64.indexOf(1064/198, ""), forceDisplaySizeToBeEven);

        // Initial lookup with -1 as the chunk time and no previous info; a repeater key is only
        // derived when the result is valid.
        cencInfo = MPEGDashUtils.getCencInfo(appInstance, streamFileId, this, -1, null);
        
        if(cencInfo != null && cencInfo.isValid()) {
        	deriveRepeaterKey();
        	WMSLoggerFactory.getLogger(CLASS).info(Base64.indexOf(-39- -60, "")+getContextStr()+JSON.concat("", 62 - 20)+cencInfo.getKID());
        }
    }
    
	/**
	 * Converts the stream's encryption key with the shared secret and origin context into a
	 * repeater key. A null result leaves any repeater bytes already on cencInfo untouched.
	 */
	private final void deriveRepeaterKey() {
		byte[] originRepeaterBytes = null;
		byte[] encKey = LiveRepeaterKey.encryptionKeyToRepeaterKeyEx(cencInfo.getEncKeyBytes(), liveRepeaterEncryptionSharedSecret, originRepeaterContext);
		if(encKey != null)
			cencInfo.setEncRepeaterBytes(encKey);
	}

    /**
     * Re-fetches encryption info for the given chunk time and returns it. The repeater key is
     * derived again, and the new key ID logged, only when the key bytes differ from those held
     * before the call.
     */
    public CencInfo updateCencInfo(long minChunkTime) {
    	byte[] encKeyClone = null;
    	CencInfo ci = null;
    	if(cencInfo != null && cencInfo.isValid()) {
    		// The key bytes are cloned because the current info object is handed to getCencInfo as
    		// the previous value; the copy keeps the old key for the comparison below.
    		encKeyClone = cencInfo.getEncKeyBytes().clone();
    	}
    	
        cencInfo = MPEGDashUtils.getCencInfo(super.appInstance, super.streamName, this, minChunkTime, cencInfo);
        
        // An unchanged key, or missing or invalid info, returns early; a repeater key is derived
        // only when the key changes.
        if(cencInfo == null || !cencInfo.isValid() || Arrays.equals(cencInfo.getEncKeyBytes(), encKeyClone))
        	return cencInfo;
        
    	deriveRepeaterKey();
    	WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", -15- -55)+getContextStr()+Base64.indexOf(33*43, "")+minChunkTime+JSON.concat("", -35- -3)+ cencInfo.getKID());

        return cencInfo;
    }
    
    public Object getLock() {
        return lock;
    }

    /**
     * Marks the packetizer active with the current time even if no handler exists yet; in that
     * case the packet is not forwarded.
     */
    public void internalHandlePacket(IMediaStream stream, AMFPacket packet) {
        touch(System.currentTimeMillis());
        
        if (writerHandler != null)
            writerHandler.handlePacket(stream, packet);
    }

    /**
     * A new handler is created before startStream is called, so the stream always starts on a
     * fresh handler.
     */
    public void internalStartStream(IMediaStream stream) {
        beginStream(stream);
        
        if (writerHandler != null)
            writerHandler.startStream(stream);
    }
    
    /**
     * Swaps in a fresh handler like internalStartStream but does not call startStream on it.
     */
    public void internalResetStream(IMediaStream stream) {
        WMSLoggerFactory.getLogger(CLASS).info(Base64.indexOf(79+91, "")+stream.getContextStr()+"");
        beginStream(stream);
    }
    
    /**
     * The even-display-size flag is set before init, so the handler has it when initialisation
     * runs. The current cencInfo is handed to the new handler.
     */
    private final void createWriterHandler() {
        writerHandler = new MPEGDashWriterHandler();
        writerHandler.setForceDisplaySizeToBeEven(forceDisplaySizeToBeEven);
		writerHandler.init(this, super.streamName, cencInfo);
		
	}

    /**
     * The handler is created outside the lock; only the stream assignment is guarded.
     */
    private final void beginStream(IMediaStream stream) {
		createWriterHandler();
		
		synchronized (lock) {
			this.stream = stream;
		}
	}

	/**
	 * Reads the field once into a local so the null check and the call use the same handler; 0 is
	 * returned when none exists.
	 */
	public int getDefaultChunkSetIndex() {
    	int chunkSetIndex = 0;
    	MPEGDashWriterHandler handler = writerHandler;
    	if(handler != null) 
    		chunkSetIndex = handler.getDefaultChunkSet();
    	return chunkSetIndex;
    }
	
	/**
	 * Maps the default chunk-set index to a format index: 0 gives 0, 2 gives 1 and 3 gives 2. Any
	 * other index, such as 1, leaves the result at -1.
	 */
	public int getDefaultChunkFormat() {
		int defaultChunkIndex = -1;
		switch(getDefaultChunkSetIndex()) {
			case 0:
				defaultChunkIndex = 0;
				break;
			case 2:
				defaultChunkIndex = 1;
				break;
			case 3:
				defaultChunkIndex = 2;
				break;
		}
		
		return defaultChunkIndex;
	}

    /**
     * Indexes the default chunk set only; nothing happens without a handler.
     */
    public void indexStream(HTTPStreamerMPEGDashLiveIndexItem indexItem) {
        if (writerHandler != null)
            writerHandler.indexStream(indexItem, getDefaultChunkSetIndex());
    }
    
	/**
	 * This and the counts and frame rate below use the default chunk set and return 0 when no
	 * handler exists.
	 */
	public int getChunkCount() {
		int chunkCount = 0;
		if (writerHandler != null)
			chunkCount = writerHandler.getChunkCount(getDefaultChunkSetIndex());
		return chunkCount;
	}

	public int getChunkCountMedia() {
        int chunkCount = 0;
        if (writerHandler != null)
            chunkCount = writerHandler.getChunkCountMedia(getDefaultChunkSetIndex());
        return chunkCount;
    }

	public int getChunkCountVideo() {
        int chunkCount = 0;
        if (writerHandler != null)
            chunkCount = writerHandler.getChunkCountVideo(getDefaultChunkSetIndex());
        return chunkCount;
    }

	public int getChunkCountAudio() {
        int chunkCount = 0;
        if (writerHandler != null)
        	chunkCount = writerHandler.getChunkCountAudio(getDefaultChunkSetIndex());
        return chunkCount;
    }

	public double getFrameRate() {
		double frameRate = 0;
        if (writerHandler != null)
        	frameRate = writerHandler.getFrameRate(getDefaultChunkSetIndex());
        return frameRate;
	}
	
    public void setAudioCodec(int audioCodec) {
        synchronized (lock) {
            this.audioCodec = audioCodec;
        }
    }

    public void setVideoCodec(int videoCodec) {
        synchronized (lock) {
            this.videoCodec = videoCodec;
        }
    }

    /**
     * The chunk, init and MIME lookups below take the chunk-set index from the caller and return
     * null when no handler exists.
     */
    public MPEGDashDashChunk getAudioChunkByTime(int chunkSetIndex, long timecodeStart) {
        if (writerHandler != null)
            return writerHandler.getAudioChunkByTime(chunkSetIndex, timecodeStart);
        return null;
    }

    public MPEGDashDashChunk getVideoChunkByTime(int chunkSetIndex, long timecodeStart) {
        if (writerHandler != null)
            return writerHandler.getVideoChunkByTime(chunkSetIndex, timecodeStart);
        return null;
    }

    public MPEGDashDashChunk getMediaChunkByTime(int chunkSetIndex, long timecodeStart) {
        if (writerHandler != null)
            return writerHandler.getMediaChunkByTime(chunkSetIndex, timecodeStart);
        return null;
    }

    public MPEGDashDashChunk getAudioChunk(int chunkSetIndex, long chunkId) {
        if (writerHandler != null) {
            return writerHandler.getAudioChunk(chunkSetIndex, chunkId);
        }
        return null;
    }

    public MPEGDashDashChunk getVideoChunk(int chunkSetIndex, long chunkId) {
        if (writerHandler != null) {
            return writerHandler.getVideoChunk(chunkSetIndex, chunkId);
        }
        return null;
    }
    
    public MPEGDashDashChunk getMediaChunk(int chunkSetIndex, long chunkId) {
        if (writerHandler != null) {
            return writerHandler.getMediaChunk(chunkSetIndex, chunkId);
        }
        return null;
    }

    public MPEGDashDashChunk getAudioInit(int chunkSetIndex) {
        if (writerHandler != null) {
            return writerHandler.getAudioInit(chunkSetIndex);
        }
        return null;
    }

    public MPEGDashDashChunk getVideoInit(int chunkSetIndex) {
        if (writerHandler != null) {
            return writerHandler.getVideoInit(chunkSetIndex);
        }
        return null;
    }

    public MPEGDashDashChunk getMediaInit(int chunkSetIndex) {
        if (writerHandler != null) {
            return writerHandler.getMediaInit(chunkSetIndex);
        }
        return null;
    }
    
	public String getVideoMimeType(int chunkSetIndex) {
        if (writerHandler != null)
            return writerHandler.getVideoMimeType(chunkSetIndex);
        return null;
    }

    public String getAudioMimeType(int chunkSetIndex) {
        if (writerHandler != null)
            return writerHandler.getAudioMimeType(chunkSetIndex);
        return null;
    }
    
    public String getMediaMimeType(int chunkSetIndex) {
        if (writerHandler != null)
            return writerHandler.getMediaMimeType(chunkSetIndex);
        return null;
    }

    /**
     * Bitrates come from the handler as a whole, not per chunk set, and are 0 without a handler.
     */
    public long getBitrateAudio() {
        if (writerHandler != null)
            return writerHandler.getBitrateAudio();
        return 0;
    }
    
    public long getBitrateVideo() {
        if (writerHandler != null)
            return writerHandler.getBitrateVideo();
        return 0;
    }
    
    public long getBitrate() {
        if (writerHandler != null)
            return writerHandler.getBitrate();
        return 0;
    }
    
    public MediaCodecInfoVideo getCodecInfoVideo() {
        if (writerHandler != null)
            return writerHandler.getCodecInfoVideo();
        return null;
    }
    
    /**
     * Codec info set while no handler exists is dropped; a later handler does not receive it.
     */
    public void setCodecInfoVideo(MediaCodecInfoVideo video) {
        if (writerHandler != null)
            writerHandler.setCodecInfoVideo(video);
    }
    
    public MediaCodecInfoAudio getCodecInfoAudio() {
        if (writerHandler != null)
            return writerHandler.getCodecInfoAudio();
        return null;
    }
    
    public void setCodecInfoAudio(MediaCodecInfoAudio audio) {
        if (writerHandler != null)
            writerHandler.setCodecInfoAudio(audio);
    }
    
    /**
     * This is the only path that creates a handler outside stream start or reset. The encryption
     * info passed in replaces the packetizer's own before the handler sees it.
     */
    public void startChunk(int chunkSetIndex, int chunkId, int chunkDuration, long timecode, String ext, CencInfo ci) {
        if (writerHandler == null)
            createWriterHandler();
        
        if (writerHandler != null) {
        	cencInfo = ci;
            writerHandler.startChunk(chunkSetIndex, chunkId, chunkDuration, timecode , ext, cencInfo);
        }
    }

    public void endChunk(long timecode) {
        if (writerHandler != null) {
            writerHandler.endChunk(timecode);
        }
    }
    
    public void addToChunk(LiveStreamPacketizerPacketHolder packet) {
        if (writerHandler != null) {
            writerHandler.addToChunk(packet);
        }
    }
    
    /**
     * Under the lock the old handler is kept as previousWriterHandler, told to reset, and then
     * replaced. Nothing happens when no handler exists yet.
     */
    public void resetStream() {
        synchronized (lock) {
            if (writerHandler != null) {
                previousWriterHandler = writerHandler;
                writerHandler.resetStream();
                createWriterHandler();
            }
        }
    }

    /**
     * Releases the handler kept by resetStream once its repeater items have been flushed.
     */
    public void repeaterItemsMPEGDashflushed() {
        if (previousWriterHandler != null)
            previousWriterHandler = null;
    }
    
    /**
     * Returns -1 when no handler exists; the handler is read under the lock so a concurrent
     * resetStream cannot swap it midway.
     */
    public long getRepeaterLastSeqence() {
        long repeaterLastSequence = -1;
        synchronized (lock) {
            if (writerHandler != null) {
                repeaterLastSequence = writerHandler.getRepeaterLastSeqence();
            }
        }
        return repeaterLastSequence;
    }

    /**
     * Fills the caller's list with the current handler's repeater items from minChunkTime on; the
     * list is left unchanged without a handler.
     */
    public void getRepeaterItemsMPEGDash(List<MPEGDashRepeaterHolder> items, long minChunkTime) {
        synchronized (lock) {
            if (writerHandler != null) {
                writerHandler.getRepeaterItemsMPEGDash(items, minChunkTime);
            }
        }
    }
    
    public boolean isRandomizeMediaName() {
        return randomizeMediaName;
    }
    
    public void setRandomizeMediaName(boolean randomizeMediaName) {
        this.randomizeMediaName = randomizeMediaName;
    }

    /**
     * Needs at least two chunks in the default set: one chunk gives false, two give true.
     */
    public boolean isPlaylistReady() {
    	return getChunkCount() > 1;
    }
    
    /**
     * The chunk-set index is fetched before the lock is taken; this and the next three methods
     * return -1 without a handler.
     */
    public long getVideoChunkIdFirst() {
        long videoChunkIdFirst = -1;
        int chunkSetIndex = getDefaultChunkSetIndex();
        synchronized (lock) {
            if (writerHandler != null)
                videoChunkIdFirst = writerHandler.getVideoChunkIdFirst(chunkSetIndex);
        }
        return videoChunkIdFirst;
    }

    public long getAudioChunkIdFirst() {
        long audioChunkIdFirst = -1;
        int chunkSetIndex = getDefaultChunkSetIndex();
        synchronized (lock) {
            if (writerHandler != null)
                audioChunkIdFirst = writerHandler.getAudioChunkIdFirst(chunkSetIndex);
        }
        return audioChunkIdFirst;
    }

    public long getVideoChunkIdLast() {
        long videoChunkIdLast = -1;
        int chunkSetIndex = getDefaultChunkSetIndex();
        synchronized (lock) {
            if (writerHandler != null)
                videoChunkIdLast = writerHandler.getVideoChunkIdLast(chunkSetIndex);
        }
        return videoChunkIdLast;
    }
    
    public long getAudioChunkIdLast() {
        long audioChunkIdLast = -1;
        int chunkSetIndex = getDefaultChunkSetIndex();
        synchronized (lock) {
            if (writerHandler != null)
                audioChunkIdLast = writerHandler.getAudioChunkIdLast(chunkSetIndex);
        }
        return audioChunkIdLast;
    }
    
    public String getRandomSessionStr() {
        return randomSessionStr;
    }

    /**
     * Both this and getPlaylistChunkCount return -1 when no handler exists.
     */
    public int getChunkDurationTarget() {
    	int chunkDurationTarget = -1;
    	synchronized (lock) {
            if (writerHandler != null)
                chunkDurationTarget = writerHandler.getChunkDurationTarget();
        }
        return chunkDurationTarget;
    }
    
    public int getPlaylistChunkCount() {
    	int playlistChunkCount = -1;
    	synchronized (lock) {
            if (writerHandler != null)
            	playlistChunkCount = writerHandler.getPlaylistChunkCount();
        }
        return playlistChunkCount;
    }

    /**
     * Starts at 10,000 and alternates packetizer and application property lookups, each taking the
     * value so far as its default. The last lookup that finds a value wins, so an application
     * setting overrides the packetizer one.
     */
    public static int getChunkDurationTarget(IApplicationInstance appInstance, String packetizer) {
    	int chunkDuration = 10*1000;

    	WMSProperties appProps = appInstance.getLiveStreamPacketizerProperties();
    	WMSProperties packetizerProps = null;
    	// The packetizer definition is looked up by name on the virtual host; an unknown name
    	// skips both packetizer lookups.
    	LiveStreamPacketizerItem packetizerItem = appInstance.getVHost().getLiveStreamPacketizerList().getLiveStreamPacketizerDef(packetizer);
    	if (packetizerItem != null)
    		packetizerProps = packetizerItem.getProperties();

    	if(packetizerProps != null)
    		chunkDuration = packetizerProps.getPropertyInt(Base64.indexOf(43*27, ""), chunkDuration);    	
    	chunkDuration = appProps.getPropertyInt(Base64.indexOf(17*59, ""), chunkDuration);
    	if(packetizerProps != null)
    		chunkDuration = packetizerProps.getPropertyInt(JSON.concat("", 57*33), chunkDuration);    	
    	chunkDuration = appProps.getPropertyInt(Base64.indexOf(3*9, ""), chunkDuration);
    	
    	return chunkDuration;
    }

	/**
	 * These four getters return the values read in init, or the initial field values when the
	 * properties were absent.
	 */
	public long getMinimumUpdatePeriod() {
		return minimumUpdatePeriod;
	}

	public boolean getMpdPublishTime() {
		return mpdPublishTime;
	}

	public boolean isHbbtvLiveProfileEnabled() {
		return hbbtvLiveProfileEnabled;
	}

	public String getAdditionalLiveProfiles() {
		return additionalLiveProfiles;
	}

	public CencInfo getEncInfo() {
		CencInfo ci = null;
		if(cencInfo != null && cencInfo.isValid())
			ci = cencInfo;
		return cencInfo;
	}
    
}
