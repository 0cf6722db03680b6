/*
 * Builds live stream chunks and the bootstrap and playlist data that describe them, from packets
 * that a SanJosePacketHandler cuts into chunks and hands back through the ISanJoseChunkWriter
 * callbacks startChunk, addToChunk, setMetaData, setCodecInfoAudio/Video and endChunk. Within a
 * chunk, audio and video blocks are held in per-type queues and released in timecode order. Each
 * block passes through a one-slot pending holder before it is appended to the open chunk. Every
 * chunk boundary, block and codec change is also logged as a numbered repeater holder, so other
 * readers can fetch the run of items since a given sequence. Finished chunks go into a sorted map
 * guarded by lock. Old chunks and repeater items are purged each time a chunk closes, and the ABST
 * bootstrap bytes and playlist strings are then rebuilt for readers that take the same lock.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.LiveStreamPacketizerSanJoseUtils;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseEncInfo;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.httpstreamer.util.LiveRepeaterKey;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Chunk state is written by the packet-handling thread through the chunk writer callbacks. Readers
 * of finished chunks, playlists, bootstrap bytes and repeater items go through methods that
 * synchronize on lock.
 */
public class LiveStreamPacketizerSanJose extends LiveStreamPacketizerBase implements ISanJoseChunkWriter
{
	private static final Class<LiveStreamPacketizerSanJose> logClass = LiveStreamPacketizerSanJose.class;
	
	/**
	 * Default number of chunks, counted back from the newest, whose repeater items are kept when
	 * old chunks are purged.
	 */
	public static final int DEFAULT_REPEATERCHUNKCOUNT = 4;
	/**
	 * Default number of newest chunks listed in the start bootstrap; the full bootstrap lists one
	 * more.
	 */
	public static final int DEFAULT_PLAYLISTCHUNKCOUNT = 4;
	/**
	 * Default upper bound on finished chunks kept in chunkMap; the oldest are dropped past it.
	 */
	public static final int DEFAULT_MAXCHUNKCOUNT = 10;

	public static final int STREAMMODE_TS = 1;
	public static final int STREAMMODE_MP3 = 2;
	public static final int STREAMMODE_AAC = 3;
	
	/**
	 * One built bootstrap: its bytes plus the first and last fragment ids written into its
	 * fragment run table, or -1 when none were written.
	 */
	class ABSTData
	{
		byte[] bytes = null;
		long firstChunkIndex = -1;
		long lastChunkIndex = -1;
	}

	class FlushResults
	{
	}

	/**
	 * maxChunkCount caps chunkMap; playlistMinChunks is the chunk count isPlaylistReady waits for;
	 * logChunkLimit selects which chunks are logged on close (negative for none, 0 for all).
	 */
	private int maxChunkCount = DEFAULT_MAXCHUNKCOUNT;
	private int playlistMinChunks = 1;
	private int logChunkLimit = 10;

	private int playlistChunkCount = DEFAULT_PLAYLISTCHUNKCOUNT;
	private int repeaterChunkCount = DEFAULT_REPEATERCHUNKCOUNT;
	
	/**
	 * chunkSkipStep and chunkSkipLimit move the bootstrap's current time and playlist metadata
	 * back from the newest chunk. They take effect only when the step is above 1 and the limit
	 * above 0, so the defaults leave the newest chunk in use.
	 */
	private int chunkSkipStep = 1;
	private int chunkSkipLimit = 2;
	
	/**
	 * Target and tolerance for chunk length, in the same units as packet timecodes, passed on to
	 * the packet handler; the target also divides timecodes when chunk ids are taken from time.
	 */
	private int chunkDurationTarget = 10000;
	private int chunkDurationTolerance = 500;
	private int waitForCodecTime = 8000;
	private boolean debugLogging = false;
	private boolean debugAACTimecodes = false;
	private int maxSaveHolderSize = 500;
	private int maxChunkKeyCount = 50;
	
	private boolean chunkBreakOnPts = true;
	private int packetSortTime = 0;
	private String encryptionKeyString = null;
	private String repeaterKey = null;
	private String repeaterKeyExtra = null;
	private boolean useSharedRepeater = true;
	private boolean debugChunkStats = false;
	private String titleStr = null;
	private boolean cacheable = false;
	private boolean useTimecodeChunkId = false;
	private IHTTPStreamerSanJoseLiveStreamPacketizerChunkIdHandler chunkIdHandler = null;
	/**
	 * Maps a custom, time-based chunk id to the internal chunk index. It is rebuilt from chunkMap
	 * on every purge, so it holds only ids of chunks still kept.
	 */
	private Map<Long, Integer> chunkIndexByTimeMap = new HashMap<Long, Integer>();

	/**
	 * Guards chunkMap, repeaterHolders, chunkIndexByTimeMap, the playlist strings and the
	 * bootstrap data; it is exposed through getLock and also taken by getMultibitratePlaylistF4M
	 * on other instances.
	 */
	private Object lock = new Object();
	/**
	 * Finished chunks keyed by internal chunk index; being sorted, firstKey is the oldest chunk
	 * kept and lastKey the newest.
	 */
	private SortedMap<Integer,LiveStreamPacketizerSanJoseChunk> chunkMap = new TreeMap<Integer,LiveStreamPacketizerSanJoseChunk>();
	/**
	 * Incremented by each startChunk and used as the new chunk's internal index, so indexes grow
	 * by one per chunk.
	 */
	private int chunkCounter = 0;
	private String playlistStr = "";
	private String playlistFragmentStr = "";
	
	/**
	 * Current full and start bootstraps, replaced together by updateAbstData; abstBootstrapVersion
	 * is the counter value used when they were built.
	 */
	private ABSTData fullAbst = new ABSTData();
	private ABSTData startAbst = new ABSTData();
	private boolean useFullAbstForStart = true;
	private int abstBootstrapVersion = -1;
	
	private SanJoseEncInfo encInfo = null;
	private boolean repeaterKeyResolved = false;

	/**
	 * Replaced with a fresh handler on internalResetStream, after which applyPacketHandlerSettings
	 * must run again.
	 */
	private SanJosePacketHandler packetHandler = new SanJosePacketHandler();
	private IHTTPStreamerApplicationContext appContext = null;
	/**
	 * Next sequence number for a repeater holder. It is advanced exactly when a holder is
	 * appended, so the sequences in repeaterHolders run without gaps and getRepeaterItemsSanJose
	 * can index by subtraction.
	 */
	private long repeaterSequence = 0;
	private List<SanJoseRepeaterHolder> repeaterHolders = new ArrayList<SanJoseRepeaterHolder>();

	private int streamMode = -1;
	private int chunkWidth = -1;
	private int chunkHeight = -1;

	/**
	 * Chunk currently being filled, or null between endChunkTS and the next startChunkTS; metadata
	 * and codec updates arriving while it is null are dropped.
	 */
	private LiveStreamPacketizerSanJoseChunk currentChunk = null;
	/**
	 * One-slot delay in front of the open chunk: a holder is written only when the next arrives,
	 * so the encryptor can be told which block is last.
	 */
	private SanJoseTSHolder pendingTS = null;
	private SanJoseEncryptor encryptor = null;
	
	/**
	 * Per-type holding queues used by sortTS to merge audio and video by timecode.
	 */
	private List<SanJoseTSHolder> audioTSQueue = new ArrayList<SanJoseTSHolder>();
	private List<SanJoseTSHolder> videoTSQueue = new ArrayList<SanJoseTSHolder>();
	private String streamName = null;
	private int abstCounter = 0;
	/**
	 * Highest repeater list length seen after a purge, reported by getDebugRepeaterItemsSize.
	 */
	private int maxRepeaterItems = 0;
	private int calculatedBitrate = 0;
	
	/**
	 * Random 8-character string made at init; sessionParam carries it into the playlists only when
	 * session strings are enabled.
	 */
	private String randomSessionStr = "";
	private String sessionParam = "";
	
	protected String originRepeaterContext = null;

    @Override
    public void init(String streamName, String streamExt, IApplicationInstance appInstance, LiveStreamPacketizerItem itemAnn)
    {
    	super.init(streamName, streamExt, appInstance, itemAnn);
    	WMSProperties props = getProperties();
    	WMSProperties appInstanceProps = appInstance.getProperties();
    	WMSProperties timedTextProps = appInstance.getTimedTextProperties();
    	
    	this.streamName = streamName;
    	// Gets the HTTP streamer context from the application instance; the second argument is
    	// passed as true.
    	appContext = appInstance.getHTTPStreamerApplicationContext(JSON.concat("", 23 * 23), true);
    	titleStr = props.getPropertyStr(Base64.indexOf(23 - -59, ""), titleStr);
    	// Falls back to the stream name as the title used for the bootstrap movie identifier.
    	if (titleStr == null)
    		titleStr = streamName;

		// Combines the server GUID and this packetizer's context string; the result is passed on
		// with each chunk and used to derive the repeater key when no explicit repeaterKey is
		// configured.
		originRepeaterContext = LiveRepeaterKey.getServerGUID() + "" + getContextStr();
    	useSharedRepeater = props.getPropertyBoolean(JSON.concat("", 53 * 3), useSharedRepeater);
    	useSharedRepeater = props.getPropertyBoolean(Base64.indexOf(351 / 76, ""), useSharedRepeater);
    	useSharedRepeater = appInstanceProps.getPropertyBoolean(Base64.indexOf(11 + 122, ""), useSharedRepeater);
    	useSharedRepeater = appInstanceProps.getPropertyBoolean(JSON.concat("", 1177 / 198), useSharedRepeater);
    	useFullAbstForStart = appInstanceProps.getPropertyBoolean(JSON.concat("", 511 / 143), useFullAbstForStart);

    	maxChunkCount = props.getPropertyInt(Base64.indexOf(21 * 25, ""), maxChunkCount);
    	maxChunkCount = props.getPropertyInt(JSON.concat("", 9 * 7), maxChunkCount);
		playlistMinChunks = props.getPropertyInt(Base64.indexOf(-44 - 15, ""), playlistMinChunks);
		playlistMinChunks = props.getPropertyInt(Base64.indexOf(53 * 21, ""), playlistMinChunks);
    	logChunkLimit = props.getPropertyInt(Base64.indexOf(-36 - 12, ""), logChunkLimit);
    	logChunkLimit = props.getPropertyInt(JSON.concat("", 12 - 7), logChunkLimit);

    	playlistChunkCount = props.getPropertyInt(JSON.concat("", 37 - 3), playlistChunkCount);
    	playlistChunkCount = props.getPropertyInt(JSON.concat("", 33 - 14), playlistChunkCount);
    	repeaterChunkCount = props.getPropertyInt(JSON.concat("", 43 - -5), repeaterChunkCount);
    	repeaterChunkCount = props.getPropertyInt(Base64.indexOf(48 - 6, ""), repeaterChunkCount);
    	
    	chunkSkipStep = props.getPropertyInt(JSON.concat("", 66 - 27), chunkSkipStep);
    	chunkSkipLimit = props.getPropertyInt(JSON.concat("", 351 / 90), chunkSkipLimit);
    	
    	chunkDurationTarget = props.getPropertyInt(JSON.concat("", 28 - 15), chunkDurationTarget);
    	chunkDurationTarget = props.getPropertyInt(JSON.concat("", 13 * 37), chunkDurationTarget);
    	chunkDurationTolerance = props.getPropertyInt(Base64.indexOf(57 * 27, ""), chunkDurationTolerance);
    	chunkDurationTolerance = props.getPropertyInt(JSON.concat("", 49 * 33), chunkDurationTolerance);
    	waitForCodecTime = props.getPropertyInt(Base64.indexOf(59 * 25, ""), waitForCodecTime);
    	waitForCodecTime = props.getPropertyInt(JSON.concat("", 29 * 3), waitForCodecTime);
    	maxSaveHolderSize = props.getPropertyInt(JSON.concat("", 46 - -36), maxSaveHolderSize);
    	maxSaveHolderSize = props.getPropertyInt(Base64.indexOf(93 + 20, ""), maxSaveHolderSize);
    	maxChunkKeyCount = props.getPropertyInt(JSON.concat("", 239 / 58), maxChunkKeyCount);
    	maxChunkKeyCount = props.getPropertyInt(JSON.concat("", 100 - 25), maxChunkKeyCount);
    	chunkBreakOnPts = props.getPropertyBoolean(JSON.concat("", 15 + 81), chunkBreakOnPts);
    	chunkBreakOnPts = props.getPropertyBoolean(JSON.concat("", -25 - -63), chunkBreakOnPts);
    	packetSortTime = props.getPropertyInt(JSON.concat("", 20 - -58), packetSortTime);
    	packetSortTime = props.getPropertyInt(JSON.concat("", 59 * 19), packetSortTime);
    	
        debugLogging = props.getPropertyBoolean(JSON.concat("", 61 - 49), debugLogging);
        debugLogging = props.getPropertyBoolean(JSON.concat("", 61 + 62), debugLogging);
        debugAACTimecodes = props.getPropertyBoolean(Base64.indexOf(49 * 11, ""), debugAACTimecodes);
        debugAACTimecodes = props.getPropertyBoolean(JSON.concat("", 25 - -20), debugAACTimecodes);
        debugChunkStats = props.getPropertyBoolean(Base64.indexOf(239 / 51, ""), debugChunkStats);
        cacheable = props.getPropertyBoolean(Base64.indexOf(991 / 238, ""), cacheable);
        cacheable = props.getPropertyBoolean(Base64.indexOf(5 * 57, ""), cacheable);

    	encryptionKeyString = props.getPropertyStr(JSON.concat("", 1551 / 241), encryptionKeyString);
    	encryptionKeyString = appInstanceProps.getPropertyStr(Base64.indexOf(572 / 170, ""), encryptionKeyString);
        repeaterKey = props.getPropertyStr(JSON.concat("", 63 * 63), repeaterKey);
    	repeaterKey = appInstanceProps.getPropertyStr(JSON.concat("", 2 + 56), repeaterKey);
        repeaterKeyExtra = props.getPropertyStr(Base64.indexOf(-12 - -26, ""), repeaterKeyExtra);
        repeaterKeyExtra = appInstanceProps.getPropertyStr(Base64.indexOf(313 / 45, ""), repeaterKeyExtra);
        
        useTimecodeChunkId = props.getPropertyBoolean(Base64.indexOf(54 + 68, ""), useTimecodeChunkId);
        // An optional class name for a custom chunk id handler, loaded by reflection. newInstance
        // needs an accessible no-argument constructor. Any failure is logged and the stream
        // carries on.
        String chunkIdHandlerClassName = props.getPropertyStr(JSON.concat("", -60 - 62), null);
        if (chunkIdHandlerClassName != null)
        {
        	try
        	{
				Class<?> handlerClass = Class.forName(chunkIdHandlerClassName);
				if (handlerClass != null)
				{
					// Cast fails with ClassCastException, logged by the catch below, if the class
					// does not implement the handler interface.
					chunkIdHandler = (IHTTPStreamerSanJoseLiveStreamPacketizerChunkIdHandler)handlerClass.newInstance();
					if (chunkIdHandler != null)
						chunkIdHandler.init(this);
				}
				else 
					WMSLoggerFactory.getLogger(logClass).warn(JSON.concat("", 17 * 19)+getContextStr()+Base64.indexOf(1575 / 252, "")+chunkIdHandlerClassName);
			} 
        	catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).warn(JSON.concat("", 59 - 6)+getContextStr()+Base64.indexOf(-66 - 28, "")+chunkIdHandlerClassName, e);
			}
        }
        
        // The session flag is read from four places in turn, stream then instance then stream then
        // instance, each overriding the last when present.
        boolean appendSessionStr = props.getPropertyBoolean(JSON.concat("", 85 + 50), false);
        appendSessionStr = appInstanceProps.getPropertyBoolean(Base64.indexOf(37 * 37, ""), appendSessionStr);
        appendSessionStr = props.getPropertyBoolean(JSON.concat("", -50 + 67), appendSessionStr);
        appendSessionStr = appInstanceProps.getPropertyBoolean(Base64.indexOf(-25 - -17, ""), appendSessionStr);
        
        randomSessionStr = HTTPStreamerUtils.getRandomString(8);
         
        if (appendSessionStr)
        	sessionParam = JSON.concat("", 47 * 53)+randomSessionStr;
        
        // Must come after the chunk id handler is loaded, because the packet handler is told
        // whether custom chunk ids are in use.
        applyPacketHandlerSettings();
        
        String contextStr = getContextStr();
        
        WMSLoggerFactory.getLogger(logClass).info(Base64.indexOf(-47 - 3, "")+contextStr+JSON.concat("", 63 * 23)+chunkDurationTarget);
        WMSLoggerFactory.getLogger(logClass).info(JSON.concat("", 37 * 49)+contextStr+Base64.indexOf(727 / 164, "")+chunkDurationTolerance);
        WMSLoggerFactory.getLogger(logClass).info(Base64.indexOf(-18 - -36, "")+contextStr+Base64.indexOf(41 * 31, "")+playlistChunkCount);

        if (debugLogging)
            WMSLoggerFactory.getLogger(logClass).info(JSON.concat("", 51 * 21)+contextStr+JSON.concat("", 404 / 110));
        
        // With a configured key string, the key bytes come from the vhost HTTP streamer context
        // and module functions are notified. The SanJoseEncInfo is built from the hex form, the
        // raw bytes and a name made from the key string, application, instance and URL-encoded
        // stream name, and marked internal. Otherwise the lookup is left to
        // LiveStreamPacketizerSanJoseUtils.
        if (encryptionKeyString != null)
        {
        	byte[] encKeyBytes = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
    		if (encKeyBytes != null)
    		{
	        	appInstance.getModFunctions().onHTTPSanJoseEncryptionKeyCreateLive(appInstance, streamName, encKeyBytes);
	        	
	        	String tmpEncKeyString = encryptionKeyString;
	        	if (!tmpEncKeyString.endsWith(""))
	        		tmpEncKeyString += "";
	        	
				String encInfoName = tmpEncKeyString+appInstance.getApplication().getName()+""+appInstance.getName()+""+HTTPStreamerUtils.urlEncode(streamName)+JSON.concat("", 41 * 43);
				encInfo = new SanJoseEncInfo(BufferUtils.encodeHexString(encKeyBytes), encKeyBytes, encInfoName);
				encInfo.setInternal(true);
			}
        }
        else
        {
	        encInfo = LiveStreamPacketizerSanJoseUtils.getEncInfo(appInstance, streamName);
        }
        
        // Derives the repeater form of the encryption key, which travels with each chunk start. It
        // uses the explicit repeaterKey when set, otherwise the extra key together with
        // originRepeaterContext.
        if (encInfo != null)
        {
        	byte[] encKeyRepeaterBytes = null;
        	if (repeaterKey != null)
        		encKeyRepeaterBytes = LiveRepeaterKey.encryptionKeyToRepeaterKey(encInfo.getEncKeyBytes(), repeaterKey);
        	else
        		encKeyRepeaterBytes = LiveRepeaterKey.encryptionKeyToRepeaterKeyEx(encInfo.getEncKeyBytes(), repeaterKeyExtra, originRepeaterContext);
        	
        	if (encKeyRepeaterBytes != null)
        		encInfo.setEncRepeaterBytes(encKeyRepeaterBytes);
        }
        
		// Caption settings come from stream properties first and are then overridden by timed text
		// properties. An empty ingest type defaults to a fixed value when the CEA-608 ingest
		// module is installed, and any non-empty type turns captions on.
		captionUseStreamNameGroups = props.getPropertyBoolean(JSON.concat("", 567 / 133), captionUseStreamNameGroups);
		captionUseStreamNameGroups = timedTextProps.getPropertyBoolean(Base64.indexOf(55 * 55, ""), captionUseStreamNameGroups);
		captionDefaultLanguages = props.getPropertyStr(Base64.indexOf(217 / 51, ""), captionDefaultLanguages);
		captionDefaultLanguages = timedTextProps.getPropertyStr(Base64.indexOf(6 - 19, ""), captionDefaultLanguages);
		captionIngestType = props.getPropertyStr(JSON.concat("", 601 / 170), captionIngestType);
		captionIngestType = timedTextProps.getPropertyStr(Base64.indexOf(410 / 105, ""), captionIngestType);
		if (isCEA608IngestModuleInstalled() && StringUtils.isEmpty(captionIngestType))
			captionIngestType = JSON.concat("", 621 / 192);
		if (!StringUtils.isEmpty(captionIngestType))
			captionsEnabled = true;
		
		if (captionsEnabled)
			initLiveCaptionIngestor(streamName, appInstance);
    }    
    
    /**
     * True when either a chunk id handler is present or time-based ids are enabled; chunks then
     * carry a second id that is used in bootstraps and looked up through chunkIndexByTimeMap.
     */
    public boolean isCustomChunkId()
    {
    	return chunkIdHandler != null || useTimecodeChunkId ? true : false;
    }
    
    /**
     * Picks the external id for a chunk. A handler, if present, decides from the index and start
     * timecode. Otherwise time-based ids divide the timecode by the duration target, for example
     * 125000 / 10000 = 12. Failing both, the id is chunkCounter.
     */
    private final long assignChunkId(long chunkIndex, long timecode)
    {
        long chunkId = chunkCounter;
        
    	if (chunkIdHandler != null)
    	{
    		HTTPStreamerSanJoseLiveStreamPacketizerChunkIdContext chunkIdContext = new HTTPStreamerSanJoseLiveStreamPacketizerChunkIdContext();
    		chunkIdContext.setChunkIndex(chunkIndex);
    		chunkIdContext.setTimecode(timecode);
    		chunkId = chunkIdHandler.onAssignChunkId(chunkIdContext);
    	}
    	else if (useTimecodeChunkId)
    	{
    		chunkId = timecode / chunkDurationTarget;
    	}
    	
    	return chunkId;
    }

    /**
     * Pushes the current settings and this writer into packetHandler; called from init and again
     * after a reset replaces the handler.
     */
    private final void applyPacketHandlerSettings()
    {
    	packetHandler.setWaitForCodecTime(waitForCodecTime);
    	packetHandler.setChunkDurationTarget(chunkDurationTarget);
    	packetHandler.setChunkDurationTolerance(chunkDurationTolerance);
    	packetHandler.setChunkWriter(this);
    	packetHandler.setDebugAACTimecodes(debugAACTimecodes);
    	packetHandler.setMaxSaveHolderSize(maxSaveHolderSize);
    	packetHandler.setMaxChunkKeyCount(maxChunkKeyCount);
    	packetHandler.setPacketSortTime(packetSortTime);
    	packetHandler.setChunkBreakOnPTS(chunkBreakOnPts);
    	packetHandler.setCustomChunkId(isCustomChunkId());
    }

    public byte[] getEncryptionKeyBytes()
    {
    	return encInfo == null ? null : encInfo.getEncKeyBytes();
    }

    public String getEncryptionURL()
    {
    	return encInfo == null ? null : encInfo.getEncUrl();
    }
    
    public SanJoseEncInfo getEncryptionInfo()
    {
    	return encInfo;
    }

    /**
     * Entry points called for the live stream; packets go to the packet handler, which calls back
     * into the chunk writer methods below.
     */
    public void internalStartStream(IMediaStream stream)
    {
    	packetHandler.startStream(stream);
    }
    
    /**
     * Discards the packet handler's state by building a new one, so chunking restarts from
     * scratch, then clears this packetizer's chunk state.
     */
    public void internalResetStream(IMediaStream stream)
    {
		WMSLoggerFactory.getLogger(logClass).info(Base64.indexOf(55 * 11, "")+stream.getContextStr()+"");

		packetHandler = new SanJosePacketHandler();
    	applyPacketHandlerSettings();
		
    	resetStream();
    }
    
    /**
     * Drops the open chunk, queued and pending blocks and all finished chunks, and closes any
     * encryptor. The bootstrap and playlists are rebuilt after the map is cleared; with no chunks
     * updateAbstData changes nothing, so the previous bytes stay. A reset marker is appended to
     * the repeater list unless the last item is already the same type, so back-to-back resets add
     * one marker.
     */
    @Override
    public void resetStream()
    {
    	currentChunk = null;
    	pendingTS = null;
    	audioTSQueue.clear();
    	videoTSQueue.clear();
    	
    	if (encryptor != null)
    		encryptor.close();
    	
    	encryptor = null;
    	
    	synchronized(lock)
    	{
	    	chunkMap.clear();
	    	updateAbstData();
    	}
    	
    	SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence);
    	synchronized(lock)
    	{
	    	boolean addMeta = true;
	    	int len = repeaterHolders.size();
	    	if (len > 0)
	    	{
		    	SanJoseRepeaterHolder lastHolder = repeaterHolders.get(len-1);
		    	if (lastHolder.getRepeaterType() == repeaterHolder.getRepeaterType())
		    		addMeta = false;
	    	}
	
	    	if (addMeta)
	    	{
		    	repeaterSequence++;
		    	repeaterHolders.add(repeaterHolder);
	    	}
    	}
    }

    public void internalHandlePacket(IMediaStream stream, AMFPacket amfPacket)
    {
    	// Records activity time before handing the packet on, so the packetizer is seen as active.
    	touch(System.currentTimeMillis());
    	packetHandler.handlePacket(stream, amfPacket);
    }

    @Override
    public void setMetaData(SanJosePacketHolder packetHolder)
    {
    	byte[] metaBlock = SanJoseUtilities.holderToRTMPBlock(packetHolder);
    	if (metaBlock != null)
    		setMetaData(new SanJoseTSHolder(packetHolder.getType(), packetHolder.getCodec(), metaBlock, 0, metaBlock.length, packetHolder.getTimecode()));
    }

    /**
     * Attaches metadata to the open chunk and queues it for repeaters with chunk id 0; when no
     * chunk is open the metadata is not kept.
     */
    public void setMetaData(SanJoseTSHolder metaHolder)
    {
		touch(System.currentTimeMillis());
    	if (currentChunk != null)
    	{
    		currentChunk.setMetaDataHolder(metaHolder);

    		SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence, 0, metaHolder);
    		repeaterHolder.setRepeaterType(7);

	    	repeaterSequence++;
	    	synchronized(lock)
	    	{
		    	repeaterHolders.add(repeaterHolder);
	    	}
    	}
    }
    
    @Override
    public void setCodecInfoAudio(MediaCodecInfoAudio audioInfo)
    {
		touch(System.currentTimeMillis());
		
    	if (currentChunk != null)
    	{
    		currentChunk.setCodecInfoAudio(audioInfo);
    		
        	SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence);
    		repeaterHolder.setRepeaterType(6);
    		repeaterHolder.setCodecInfoAudio(audioInfo);
    		
	    	repeaterSequence++;
	    	synchronized(lock)
	    	{
		    	repeaterHolders.add(repeaterHolder);
	    	}
    	}

    }
    
    @Override
    public void setCodecInfoVideo(MediaCodecInfoVideo videoInfo)
    {
		touch(System.currentTimeMillis());

		if (currentChunk != null)
    	{
    		currentChunk.setCodecInfoVideo(videoInfo);
    		
        	SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence);
    		repeaterHolder.setRepeaterType(5);
    		repeaterHolder.setCodecInfoVideo(videoInfo);
    		
	    	repeaterSequence++;
	    	synchronized(lock)
	    	{
		    	repeaterHolders.add(repeaterHolder);
	    	}
    	}
    }

    /**
     * Prints the repeater list to standard output, one line per run of items of the same type.
     */
    public void debugDumpRepeater()
    {
		System.out.println(JSON.concat("", 35 - 8));
    	int lastType = -1;
    	for(SanJoseRepeaterHolder holder : repeaterHolders)
    	{
    		if (holder.getRepeaterType() != lastType)
    		{
    			lastType = holder.getRepeaterType();
    			System.out.println(SanJoseRepeaterHolder.repeaterTypeToString(lastType));    			
    		}
    	}
    }
    
    @Override
    public void startChunk(int streamMode, int chunkWidth, int chunkHeight, long timecode)
    {
    	chunkCounter++;
    	this.streamMode = streamMode;
    	this.chunkWidth = chunkWidth;
    	this.chunkHeight = chunkHeight;
    	String encUrl = "";
    	byte[] encRepeaterBytes = null;
    	if (encInfo != null)
    	{
	    	encUrl = encInfo.getEncUrl();
	    	encRepeaterBytes = encInfo.getEncRepeaterBytes();
    	}
    	
    	startChunkTS(chunkCounter, false, streamMode, chunkWidth, chunkHeight, timecode, encUrl, encRepeaterBytes, originRepeaterContext);
    	
    	byte[] initBlock = new byte[8];
		System.arraycopy(Base64.indexOf(23 * 33, "").getBytes(), 0, initBlock, 4, 4);
    	sortTS(new SanJoseTSHolder(IVHost.CONTENTTYPE_DATA, -1, initBlock, 0, initBlock.length, timecode), false);
    }
    
    @Override
    public void endChunk(long timecode)
    {
    	sortTS(null, true);

    	if (currentChunk.getBlockList().size() > 0)
    	{
    		LiveStreamingSanJoseBlock block = currentChunk.getBlockList().get(0);
        	BufferUtils.longToByteArray(currentChunk.getSize(), block.getBuffer(), block.getOffset(), 4);
    	}

    	endChunkTS(timecode);
    	
    	if (encryptor != null)
    		encryptor.close();
    	encryptor = null;
    }
    
    /**
     * Orders blocks before they reach the pending slot. Once a frame size is known, audio and
     * video wait in their queues and data blocks go straight through. While the chunk is open,
     * blocks are released only while both queues are non-empty, so the earlier head can be picked;
     * when ending, both queues are drained. Without a frame size, blocks pass through unsorted.
     */
    public void sortTS(SanJoseTSHolder holder, boolean ending)
    {
    	if (chunkWidth != -1 && chunkHeight != -1)
    	{    		
	    	if (holder != null)
		    {
				switch (holder.getType())
				{	
					case IVHost.CONTENTTYPE_AUDIO:
						audioTSQueue.add(holder);
						break;
						
					case IVHost.CONTENTTYPE_VIDEO:
						videoTSQueue.add(holder);
						break;
						
					default:
						encryptTS(holder);
						break;
				}
		    }
	    	
	    	boolean popAV = false;
	    	
	    	if (!ending)
	    	{
	    		if (audioTSQueue.size() > 0 && videoTSQueue.size() > 0)
	    			popAV = true;
	    	}
	    	else
	    	{
	    		if (audioTSQueue.size() > 0 || videoTSQueue.size() > 0)
	    			popAV = true;
	    	}
	    	
	    	// interleave queued audio and video by timecode
	    	while(popAV)
	    	{
	    		SanJoseTSHolder firstHolder = null;
	    		long audioTimecode = Long.MAX_VALUE;
	    		long videoTimecode = Long.MAX_VALUE;
	    		
	    		if (audioTSQueue.size() > 0)
	    		{
	    			firstHolder = audioTSQueue.get(0);
	    			audioTimecode = firstHolder.getTimecode();
	    		}

	    		if (videoTSQueue.size() > 0)
	    		{
	    			firstHolder = videoTSQueue.get(0);
	    			videoTimecode = firstHolder.getTimecode();
	    		}

	    		// Ties go to audio; an empty queue counts as Long.MAX_VALUE so the other queue is
	    		// taken.
	    		if (videoTimecode < audioTimecode)
	    			encryptTS(videoTSQueue.remove(0));
	    		else
	    			encryptTS(audioTSQueue.remove(0));
	    		
	    		popAV = false;

	    		if (!ending)
	    		{
	    			if (audioTSQueue.size() > 0 && videoTSQueue.size() > 0)
		    			popAV = true;
	    		}
	    		else
	    		{
		    		if (audioTSQueue.size() > 0 || videoTSQueue.size() > 0)
		    			popAV = true;
	    		}
	    	}
    	}
    	else if (holder != null)
    	{
    		encryptTS(holder);
    	}
    	
    	// A null holder flushes the last pending block and marks it as final for the encryptor.
    	if (ending)
    		encryptTS(null);
    }
    
    /**
     * Writes the previously pending holder, not the one passed in, and parks the new one. When an
     * encryptor exists, the pending block is replaced by its encrypted copy; the final flag is set
     * when the new holder is null. A null encryptChunk result keeps the plain block.
     */
    public void encryptTS(SanJoseTSHolder holder)
    {
    	// the previous holder is written once the next one is known, so the last block can be flagged as final
    	if (pendingTS != null)
    	{
    		if (encryptor != null)
    		{
		    	byte[] srcData = pendingTS.getBlock();
		    	int srcOffset = pendingTS.getOffset();
		    	int srcLen = pendingTS.getLen();
		    	
		    	byte[] encData = encryptor.encryptChunk(srcData, srcOffset, srcLen, holder == null ? true : false);
		        if (encData != null)
		        {
		        	pendingTS.setBlock(encData);
		        	pendingTS.setOffset(0);
		        	pendingTS.setLen(encData.length);	
		        }
    		}
    		
    		addToChunkTS(pendingTS);
    		pendingTS = null;
    	}
    	
    	pendingTS = holder;
    }
    
    @Override
    public void addToChunk(SanJosePacketHolder packetHolder)
    {
		if (packetHolder.getType() == IVHost.CONTENTTYPE_AUDIO)
		{
			if (!packetHolder.isCodecConfig())
			{
    			byte[] audioBlock = SanJoseUtilities.holderToRTMPBlock(packetHolder);
    			if (audioBlock != null)
			    {
				    SanJoseTSHolder audioTSHolder = new SanJoseTSHolder(packetHolder.getType(), packetHolder.getCodec(), audioBlock, 0, audioBlock.length, packetHolder.getTimecode());
				    audioTSHolder.setDataLen(packetHolder.getDataLen());
					sortTS(audioTSHolder, false);
    			}

    			if (liveTimedTextProvider != null)
    				liveTimedTextProvider.onIngestAVPacket(packetHolder.getPacket());
			}
		}
		else if (packetHolder.getType() == IVHost.CONTENTTYPE_VIDEO)
		{
			if (!packetHolder.isCodecConfig())
			{
    			byte[] videoBlock = SanJoseUtilities.holderToRTMPBlock(packetHolder);
    			if (videoBlock != null)
			    {
			    	SanJoseTSHolder videoTSHolder = new SanJoseTSHolder(packetHolder.getType(), packetHolder.getCodec(), videoBlock, 0, videoBlock.length, packetHolder.getTimecode());
			    	videoTSHolder.setDataLen(packetHolder.getDataLen());
				    if (packetHolder.getType() == IVHost.CONTENTTYPE_VIDEO)
				    {
				    	videoTSHolder.setKey(packetHolder.isKey());
				    }

					sortTS(videoTSHolder, false);
    			}

    			if (liveTimedTextProvider != null)
    				liveTimedTextProvider.onIngestAVPacket(packetHolder.getPacket());
			}
		}
		else
		{
    		byte[] addBlock = SanJoseUtilities.holderToRTMPBlock(packetHolder);
    		if (addBlock != null)
		    {
			    SanJoseTSHolder addTSHolder = new SanJoseTSHolder(packetHolder.getType(), packetHolder.getCodec(), addBlock, 0, addBlock.length, packetHolder.getTimecode());
			    addTSHolder.setDataLen(packetHolder.getDataLen());
				sortTS(addTSHolder, false);
    		}

			if (liveTimedTextProvider != null)
				liveTimedTextProvider.onIngestDataPacket(packetHolder.getPacket());
		}
    }
    
    /**
     * Opens a chunk object and logs its start as a repeater item with index, mode, size, key URL,
     * key bytes and context. The first call with isKeyChunk set recovers the encryption key from
     * the repeater key bytes and stores it in encInfo. After that first attempt
     * repeaterKeyResolved stays true, even if recovery yields null. startChunk passes false.
     */
    public void startChunkTS(int chunkIndex, boolean isKeyChunk, int streamMode, int chunkWidth, int chunkHeight, long timecode, String encUrl, byte[] encRepeaterBytes, String encRepeaterContext)
    {
		touch(System.currentTimeMillis());

    	if (isKeyChunk && !repeaterKeyResolved)
    	{
	    	if (encRepeaterBytes != null && encInfo != null)
	    	{
		    	byte[] encKeyBytes = null;
	        	if (repeaterKey != null)
	        		encKeyBytes = LiveRepeaterKey.repeaterKeyToEncryptionKey(encRepeaterBytes, repeaterKey);
	        	else
	        		encKeyBytes = LiveRepeaterKey.repeaterKeyToEncryptionKeyEx(encRepeaterBytes, repeaterKeyExtra, encRepeaterContext);
	        	
	        	if (encKeyBytes != null)
	        	{
	        		encInfo.setEncKeyBytes(encKeyBytes);
	        		encInfo.setEncKey(BufferUtils.encodeHexString(encKeyBytes));
	        		encInfo.setEncRepeaterBytes(encRepeaterBytes);
	        	}
	    	}
	    	
	    	repeaterKeyResolved = true;
    	}
    	
    	currentChunk = new LiveStreamPacketizerSanJoseChunk(chunkIndex);
    	currentChunk.setStartTimecode(timecode);
    	currentChunk.setCacheable(cacheable);
    	currentChunk.setEncUrl(encUrl);
    	currentChunk.setEncRepeaterBytes(encRepeaterBytes);
    	currentChunk.setStreamMode(streamMode);
    	
    	// With custom ids, the chunk's external id is fixed here from its start timecode and is
    	// what lookups and the bootstrap use later.
    	if (isCustomChunkId())
        	currentChunk.setChunkIndexByTime(assignChunkId(chunkIndex, timecode));
    	
    	SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence, chunkIndex, streamMode, chunkWidth, chunkHeight, encUrl, timecode, encRepeaterBytes, encRepeaterContext);
    	
    	repeaterSequence++;
    	synchronized(lock)
    	{
	    	repeaterHolders.add(repeaterHolder);
    	}
    }
    
    /**
     * Closes the open chunk. It logs an end repeater item, sets the duration as end minus start
     * timecode (for example 50010 − 40000 = 10010), and logs according to logChunkLimit. Then,
     * under the lock, it stores the chunk, purges old chunks and repeater items, and rebuilds the
     * bootstrap and playlists. Each stage has its own catch, so a failure in logging does not stop
     * the chunk from being stored.
     */
    public void endChunkTS(long timecode)
    {    	
		touch(System.currentTimeMillis());

    	if (currentChunk != null)
    	{
	    	try
	    	{
		    	SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence, currentChunk.getChunkIndex(), timecode);
		    	
		    	repeaterSequence++;
		    	synchronized(lock)
		    	{
			    	repeaterHolders.add(repeaterHolder);
		    	}
	    	}
	    	catch (Exception e)
	    	{
				WMSLoggerFactory.getLogger(logClass).error(JSON.concat("", 663 / 105)+getContextStr()+Base64.indexOf(89 + 20, ""), e);
	    	}
    	}
    	
    	long chunkDuration = 0;
    	if (currentChunk != null)
    	{
    		try
    		{
        		chunkDuration = timecode - currentChunk.getStartTimecode();
    			currentChunk.setDuration(chunkDuration);

    			// Negative limit logs nothing, 0 logs every chunk, and a positive limit logs
    			// chunks whose index is at most the limit.
    			if (logChunkLimit >= 0 && (logChunkLimit == 0 || currentChunk.getChunkIndex() <= logChunkLimit))
    			{
    				WMSLoggerFactory.getLogger(logClass).info(JSON.concat("", -39 - 5)+getContextStr()+JSON.concat("", 41 + 115)+currentChunk.getChunkIndex()+(isCustomChunkId() ? ""+currentChunk.getChunkIndexByTime()+"" : "")+Base64.indexOf(93 + 118, "")+currentChunk.getAudioCount()+""+currentChunk.getVideoCount()+""+currentChunk.getVideoKeyCount()+Base64.indexOf(-59 - 54, "")+chunkDuration);
    			}
    			
    			if (debugChunkStats)
    			{
	    			long blockTotal = 0;
	    			// Compares the total bytes of the chunk's blocks with the summed payload
	    			// lengths to report the overhead as a percentage with two decimals.
	    			long dataLen = currentChunk.getDataSize();
	    			for(LiveStreamingSanJoseBlock block : currentChunk.getBlockList())
	    				blockTotal += block.getLen();
	    			long blockOverage = blockTotal - dataLen;
	    			
	    			double blockPercent = ((blockOverage*10000)/dataLen) / 100.0;
	    			WMSLoggerFactory.getLogger(logClass).info(JSON.concat("", 39 * 53)+getContextStr()+Base64.indexOf(316 / 65, "")+currentChunk.getChunkIndex()+(isCustomChunkId() ? ""+currentChunk.getChunkIndexByTime()+"" : "")+Base64.indexOf(17 * 55, "")+blockTotal+""+dataLen+JSON.concat("", 19 * 41)+blockPercent+"");
    			}
    		}
    		catch (Exception e)
    		{
    			WMSLoggerFactory.getLogger(logClass).error(JSON.concat("", 19 + 108)+getContextStr()+JSON.concat("", 29 - -32), e);
    		}
    	}
    	
    	try
    	{
	    	// When no chunk is open, purging is based on chunkCounter instead.
	    	int chunkWriteIndex = chunkCounter;
	    	
	    	synchronized(lock)
	    	{
		    	if (currentChunk != null)
		    	{
		    		chunkMap.put(currentChunk.getChunkIndex(), currentChunk);
		    		chunkWriteIndex = currentChunk.getChunkIndex();
		    	}
		    	
		        purgeOldChunks(chunkWriteIndex);
		    	updateAbstData();
	    	}
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(logClass).error(JSON.concat("", 119 - 106)+getContextStr()+Base64.indexOf(454 / 77, ""), e);
    	}
    	
    	currentChunk = null;
    }

    /**
     * Appends a released block to the open chunk and to the repeater list, counting audio, video
     * and key frame blocks. Block bytes and payload length are tracked separately. Null holders
     * and calls with no open chunk are ignored.
     */
    public void addToChunkTS(SanJoseTSHolder tsHolder)
    {
		touch(System.currentTimeMillis());

    	if (currentChunk != null && tsHolder != null)
    	{
	    	try
	    	{
		    	// Add to repeater
		    	SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence, currentChunk.getChunkIndex(), tsHolder);
		    	
		    	repeaterSequence++;
		    	synchronized(lock)
		    	{
			    	repeaterHolders.add(repeaterHolder);
		    	}
		    	
		    	// Add to chunk
		    	byte[] srcBlock = tsHolder.getBlock();
			    switch (tsHolder.getType())
			    {
			    	case IVHost.CONTENTTYPE_AUDIO:
			    		currentChunk.incAudioCount();
			    		break;
			    		
			    	case IVHost.CONTENTTYPE_VIDEO:
			    		currentChunk.incVideoCount();
			    		if (tsHolder.isKey())
			    			currentChunk.incVideoKeyCount();
			    		break;
			    		
			    	default:
			    		break;
			    }
			    
		    	currentChunk.addBlock(srcBlock, tsHolder.getOffset(), tsHolder.getLen());
		    	currentChunk.incDataSize(tsHolder.getDataLen());
	    	}
	    	catch (Exception e)
	    	{
				WMSLoggerFactory.getLogger(logClass).error(Base64.indexOf(63 - -36, "")+getContextStr()+JSON.concat("", 31 * 37), e);
	    	}
    	}
    }

    /**
     * Sequence of the newest repeater item, or -1 when the list is empty.
     */
    public long getRepeaterLastSeqence()
    {
    	long lastSeq = -1;
    	synchronized(lock)
    	{
    		int len = repeaterHolders.size();
    		if (len > 0)
    		{
        		SanJoseRepeaterHolder repeaterHolder = repeaterHolders.get(len-1);
        		lastSeq = repeaterHolder.getSequence();
    		}
    	}

    	return lastSeq;
    }

    /**
     * Adds the repeater items from sinceSequence onward, inclusive, or all of them for a negative
     * value. Sequences are consecutive, so the start is found by subtraction: with the first held
     * item at 100, asking for 103 starts at list position 3. A sequence older than the first item
     * adds nothing, as does one past the newest.
     */
    public void getRepeaterItemsSanJose(List<SanJoseRepeaterHolder> holders, long sinceSequence)
    {
    	synchronized(lock)
    	{
	    	if (sinceSequence < 0)
	    	{
	    		holders.addAll(repeaterHolders);
	    	}
	    	else
	    	{
	    		int len = repeaterHolders.size();
	    		if (len > 0)
	    		{
		    		SanJoseRepeaterHolder startHolder = repeaterHolders.get(0);
		    		int idx = (int)(sinceSequence - startHolder.getSequence());
		    		if (idx >= 0)
		    		{
		    			for(int x=idx; x<len; x++)
		    			{
		    				holders.add(repeaterHolders.get(x));
		    			}
		    		}
	    		}
	    	}
    	}
    }
    
    /**
     * Drops the oldest chunks until at most maxChunkCount remain, then rebuilds the custom id map
     * from the survivors. Repeater items are removed from the front while their chunk id is below
     * chunkIndex − repeaterChunkCount, so with index 20 and count 4 items for chunk 16 and later
     * stay. Removal stops at the first item that qualifies. Captions are purged up to the latest
     * start timecode among dropped chunks.
     */
    private final void purgeOldChunks(int chunkIndex)
    {
    	long lastEndTimecode = -1;
		while(chunkMap.size() > maxChunkCount)
		{
			LiveStreamPacketizerSanJoseChunk purgeChunk = chunkMap.remove(chunkMap.firstKey());
			
			if (purgeChunk != null)
				lastEndTimecode = Math.max(lastEndTimecode, purgeChunk.getStartTimecode());
		}
		
		if (isCustomChunkId())
        {
        	chunkIndexByTimeMap.clear();
        	Collection<LiveStreamPacketizerSanJoseChunk> chunkArray = chunkMap.values();
        	for(LiveStreamPacketizerSanJoseChunk chunk : chunkArray)
        	{
        		long chunkIndexByTime = chunk.getChunkIndexByTime();
        		if (chunkIndexByTime >= 0)
        			chunkIndexByTimeMap.put(new Long(chunkIndexByTime), new Integer(chunk.getChunkIndex()));
        	}
        }
		
		int len = repeaterHolders.size();
		while(len > 0)
		{
			SanJoseRepeaterHolder repeaterHolder = repeaterHolders.get(0);
			if (repeaterHolder.getChunkId() >= (chunkIndex-repeaterChunkCount))
				break;
			
			repeaterHolders.remove(0);
			
			len--;
		}
		
		if (liveTimedTextProvider != null && lastEndTimecode >= 0)
			liveTimedTextProvider.purgeCaptions(lastEndTimecode);
		
		if (repeaterHolders.size() > maxRepeaterItems)
			maxRepeaterItems = repeaterHolders.size();
    }
    
	/**
	 * Parses the chunk number from a file name. In custom id mode the number is first looked up as
	 * an external id, and used directly as an internal index when no mapping exists. Negative
	 * numbers and parse errors yield null.
	 */
	public LiveStreamPacketizerSanJoseChunk getChunkByFilename(String chunkName)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;
		
		try
		{
    		int chunkIndex = LiveStreamPacketizerSanJoseUtils.chunkFilenameToIndex(chunkName);
    		
    		if (isCustomChunkId())
            {
	    		Integer chunkIndexInt = null;
	    		synchronized(lock)
	    		{
	    			chunkIndexInt = chunkIndexByTimeMap.get(new Long(chunkIndex));
	    		}
	    		if (chunkIndexInt != null)
	    			chunkIndex = chunkIndexInt.intValue();
            }
    		
    		if (chunkIndex >= 0)
    		{
    			synchronized(lock)
    			{
    				chunk = chunkMap.get(new Integer(chunkIndex));
    			}
    		}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.concat("", 49 * 17), e);
		}
		
		return chunk;
	}
	
	/**
	 * Oldest and newest internal chunk indexes; with no chunks, firstKey throws, the error is
	 * logged and {0, 0} is returned.
	 */
	public long[] getChunkRange()
	{
		long[] chunkRange = new long[2];
		
		try
		{
			synchronized(lock)
			{
				chunkRange[0] = chunkMap.firstKey();
				chunkRange[1] = chunkMap.lastKey();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.indexOf(-8 - -58, ""), e);
		}

		return chunkRange;
	}

	/**
	 * Like getChunkRange but reports external ids in custom id mode; on an empty map the exception
	 * is logged and {0, 0} returned.
	 */
	public long[] getChunkCustomRange()
	{
		long[] chunkRange = new long[2];
		
		try
		{
			synchronized(lock)
			{
				if (isCustomChunkId())
				{
					LiveStreamPacketizerSanJoseChunk chunk = null;
					
					chunk = chunkMap.get(chunkMap.firstKey());
					chunkRange[0] = chunk.getChunkIndexByTime();
					chunk = chunkMap.get(chunkMap.lastKey());
					chunkRange[1] = chunk.getChunkIndexByTime();
				}
				else
				{
					chunkRange[0] = chunkMap.firstKey();
					chunkRange[1] = chunkMap.lastKey();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.concat("", 609 / 136), e);
		}

		return chunkRange;
	}

	public LiveStreamPacketizerSanJoseChunk getChunkByIndex(long chunkIndex)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;
		
		try
		{
    		if (chunkIndex >= 0)
    		{
    			synchronized(lock)
    			{
    				// The long index is narrowed to int to match the map keys.
    				chunk = chunkMap.get(new Integer((int)chunkIndex));
    			}
    		}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.indexOf(775 / 173, ""), e);
		}
		
		return chunk;
	}

	/**
	 * Translates an external id to the internal index in custom id mode, falling back to using the
	 * value itself when unmapped, then looks up the chunk.
	 */
	public LiveStreamPacketizerSanJoseChunk getChunkByCustomIndex(long chunkIndex)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;
		
		try
		{
    		if (chunkIndex >= 0)
    		{
    			if (isCustomChunkId())
    			{
		    		Integer chunkIndexInt = null;
		    		
		    		synchronized(lock)
		    		{
		    			chunkIndexInt = chunkIndexByTimeMap.get(new Long(chunkIndex));
		    		}
		    		if (chunkIndexInt != null)
		    			chunkIndex = chunkIndexInt.intValue();
    			}
		    		
	    		synchronized(lock)
	    		{
	    			chunk = chunkMap.get(new Integer((int)chunkIndex));
	    		}
    		}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.indexOf(196 / 42, ""), e);
		}
		
		return chunk;
	}

	/**
	 * Ready once chunkMap holds at least playlistMinChunks chunks, one by default.
	 */
	public boolean isPlaylistReady()
    {
    	boolean isReady = false;
    	synchronized(lock)
    	{
    		isReady = chunkMap.size() >= playlistMinChunks ? true : false;
    	}
    	
    	return isReady;
    }
    
    public String getPlaylistStr()
    {
    	synchronized(lock)
    	{
    		return playlistStr;
    	}
    }
    
    public String getPlaylistFragmentStr()
    {
    	synchronized(lock)
    	{
    		return playlistFragmentStr;
    	}
    }

    public byte[] getABSTFullData()
    {
    	synchronized(lock)
    	{
    		return fullAbst.bytes;
    	}
    }
    
    /**
     * Returns the full bootstrap unless the start bootstrap was enabled by setting
     * useFullAbstForStart to false.
     */
    public byte[] getABSTStartData()
    {
    	synchronized(lock)
    	{
        	return useFullAbstForStart ? fullAbst.bytes : startAbst.bytes;
    	}
    }
    
    public int getABSTBoostrapVersion()
    {
    	synchronized(lock)
    	{
    		return abstBootstrapVersion;
    	}
    }
    
    public Object getLock()
    {
    	return lock;
    }
    
    public String getTitleStr()
    {
    	return titleStr;
    }
    
    public void setTitleStr(String titleStr)
    {
        this.titleStr = titleStr;
    }
    
    /**
     * Called with lock held. Derives the bitrate once from the oldest chunk, while it is still
     * unset: 1,250,000 bytes over 10000 gives 1,250,000 × 8 × 1000 / 10000 = 1,000,000. Then it
     * rebuilds the playlists and both bootstraps under one new version number. With no chunks
     * nothing changes, and a reset does not clear the bitrate.
     */
    private final void updateAbstData()
    {
		try
		{
			if (chunkMap.size() > 0)
			{
				if (calculatedBitrate <= 0)
				{
	    			LiveStreamPacketizerSanJoseChunk chunk = chunkMap.get(chunkMap.firstKey());
	    			long chunkDataSize = chunk.getDataSize();
	    			long chunkDuration = chunk.getDuration();
	    			
					if (chunkDataSize > 0 && chunkDuration > 0)
		    			calculatedBitrate = (int)((chunkDataSize * 8L * 1000L) / chunkDuration);
				}
				
		    	updatePlaylists();
				abstCounter++;
		    	abstBootstrapVersion = abstCounter;
    			fullAbst = buildAbst(true, abstCounter);
	    		startAbst = buildAbst(false, abstCounter);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.indexOf(475 / 84, ""), e);
		}
    }

    public static String xmlCleanStr(String inputStr)
    {
    	String outputStr = inputStr;
    	
    	return outputStr;
    }
    
    /**
     * Builds a multi-bitrate manifest. Width and height come from whichever packetizer's newest
     * chunk has the widest video. Each stream's playlist fragment is appended with its
     * placeholders replaced by the bitrate at the same position in the index's bitrate list, and
     * by that value / 1024, at least 1: 800000 gives 781. The bitrate list must have an entry per
     * stream name. Any exception, such as a packetizer with no chunks, is logged and the text
     * built so far returned.
     */
    public static String getMultibitratePlaylistF4M(String movieTitle, IHTTPStreamerSanJoseIndex movieIndex, List<String> streamNames, Map<String, LiveStreamPacketizerSanJose> chunkPackerMap)
    {
    	StringBuffer sb = new StringBuffer();

    	try
    	{
    		int videoWidth = 0;
    		int videoHeight = 0;
    		
    		List<Long> bitrateList = movieIndex.getBitrates();
    		
    		Iterator<String> iterator = chunkPackerMap.keySet().iterator();
    		while(iterator.hasNext())
    		{
    			String key = iterator.next();
        		LiveStreamPacketizerSanJose chunkPacker = chunkPackerMap.get(key);    			

				int testVideoWidth = 0;
				int testVideoHeight = 0;
				
				LiveStreamPacketizerSanJoseChunk chunk = null;
				MediaCodecInfoVideo codecInfoVideo = null;
				// Reads another instance's chunk map under that instance's own lock; packetizers
				// without a chunk or video codec info are skipped.
				synchronized(chunkPacker.lock)
				{
	    			chunk = chunkPacker.chunkMap.get(chunkPacker.chunkMap.lastKey());
	    			if (chunk == null)
	    				continue;
	    			
	    			codecInfoVideo = chunk.getCodecInfoVideo();
	    			if (codecInfoVideo == null)
	    				continue;
				}
    			
    			testVideoWidth = codecInfoVideo.getDisplayWidth();
    			testVideoHeight = codecInfoVideo.getDisplayHeight();
    			if (testVideoWidth > videoWidth)
    			{
    				videoWidth = testVideoWidth;
    				videoHeight = testVideoHeight;
    			}
    		}
    		
    		sb.append(Base64.indexOf(25 * 13, ""));
    		sb.append(JSON.concat("", 14 + 108));
    		
    		if (movieTitle != null)
    			sb.append(JSON.concat("", 51 * 11)+xmlCleanStr(movieTitle)+Base64.indexOf(644 / 103, "")+"\n");
    		
    		if (videoWidth > 0 && videoHeight > 0)
    		{
	    		sb.append(JSON.concat("", 43 * 23)+videoWidth+JSON.concat("", 35 * 47)+"\n");
	    		sb.append(JSON.concat("", 9 + 94)+videoHeight+Base64.indexOf(880 / 207, "")+"\n");
    		}
    		
    		sb.append(JSON.concat("", -9 - 35));
    		sb.append(Base64.indexOf(468 / 131, ""));
    		sb.append(Base64.indexOf(33 - 56, ""));

    		Iterator<String> streamNameIterator = streamNames.iterator();
    		int streamIndex = 0;
			while(streamNameIterator.hasNext())
			{
				String key = streamNameIterator.next();
        		LiveStreamPacketizerSanJose chunkPacker = chunkPackerMap.get(key);    			
        		
        		long bitrate = bitrateList.get(streamIndex);
        		long bwKbps = bitrate/1024;
        		if (bwKbps <= 0)
        			bwKbps = 1;
        		
        		String bwStr = bitrate+"";
        		String bwKbpsStr = bwKbps+"";
        		
        		String playlistFragment = chunkPacker.getPlaylistFragmentStr();
        		playlistFragment = playlistFragment.replace(JSON.concat("", 37 * 43), bwStr);
        		playlistFragment = playlistFragment.replace(Base64.indexOf(-6 - -24, ""), bwKbpsStr);
        		playlistFragment = playlistFragment.replace(JSON.concat("", 15 * 17), bwStr);
        		sb.append(playlistFragment);
        		
        		streamIndex++;
        	}
    		
    		sb.append(Base64.indexOf(57 - -31, ""));
    	}
    	catch (Exception e)
    	{
			WMSLoggerFactory.getLogger(logClass).error(Base64.indexOf(700 / 187, ""), e);
    	}
    	    	
    	return sb.toString();
    }
    
    /**
     * Builds the single-stream playlist and the fragment used in multi-bitrate manifests. Metadata
     * comes from the same chunk the bootstrap time uses; from its block, 11 bytes are skipped at
     * the front and 4 dropped at the end before Base64 encoding. Display size comes from the
     * newest chunk. The bitrate defaults to 125000 until one is calculated, and is shown in the
     * playlist as that value / 1024. Both strings are published under the lock even after an
     * exception, possibly partly built.
     */
    private final void updatePlaylists()
    {
    	byte[] metaBlock = null;
    	int metaLen = 0;
    	int metaOffset = 0;
    	
    	StringBuffer playlistSb = new StringBuffer();
    	StringBuffer playlistFragmentSb = new StringBuffer();
    	try
    	{
    		int videoWidth = 0;
    		int videoHeight = 0;

    		SanJoseTSHolder metaHolder = getMetaDataChunk();
    		if (metaHolder != null)
    		{
    			metaBlock = metaHolder.getBlock();
    			metaOffset = metaHolder.getOffset()+11;
    			metaLen = metaHolder.getLen()-15;

    			int secondCounter = 0;
    			if (metaBlock[metaOffset + secondCounter] == 0)
    				secondCounter++;
    		}
    		
			LiveStreamPacketizerSanJoseChunk streamingChunk = chunkMap.get(chunkMap.lastKey());
			if (streamingChunk != null)
			{
				MediaCodecInfoVideo codecInfoVideo = streamingChunk.getCodecInfoVideo();
				if (codecInfoVideo != null)
				{
					videoWidth = codecInfoVideo.getDisplayWidth();
					videoHeight = codecInfoVideo.getDisplayHeight();
				}
			}
			
			String metaBase64Str = null;
			if (metaBlock != null)
				metaBase64Str = Base64.encodeBytes(metaBlock, metaOffset, metaLen, 8);

			String sharedPlaylistStr = Base64.indexOf(720 / 135, "");

			playlistSb.append(Base64.indexOf(11 - 6, ""));
			playlistSb.append(Base64.indexOf(96 + 36, ""));
			if (streamName != null)
				playlistSb.append(Base64.indexOf(18 - -11, "")+xmlCleanStr(streamName)+Base64.indexOf(101 + 44, "")+"\n");
			if (videoWidth > 0 && videoHeight > 0)
			{
				playlistSb.append(Base64.indexOf(21 * 13, "")+videoWidth+Base64.indexOf(34 - -34, "")+"\n");
				playlistSb.append(Base64.indexOf(85 + 63, "")+videoHeight+JSON.concat("", -53 - 59)+"\n");
			}
			playlistSb.append(Base64.indexOf(-29 - -60, ""));
			playlistSb.append(JSON.concat("", 46 + 47));
			playlistSb.append(Base64.indexOf(50 - -28, ""));
			
			int avgBitrate = 125000;
			if (calculatedBitrate > 0)
				avgBitrate = calculatedBitrate;
				
			String videoResStr = "";
			if (videoWidth > 0 && videoHeight > 0)
				videoResStr = Base64.indexOf(1384 / 206, "")+videoWidth+JSON.concat("", 80 + 78)+videoHeight+JSON.concat("", 46 + 79);
			String bRateStr = "";
			if (calculatedBitrate > 0)
			{
				bRateStr = Base64.indexOf(1286 / 205, "")+(calculatedBitrate/1024)+Base64.indexOf(763 / 189, "");
			}
			playlistSb.append(JSON.concat("", 861 / 139)+videoResStr+bRateStr+Base64.indexOf(320 / 46, "")+JSON.concat("", -103 + 124).replace("", sessionParam).replace(Base64.indexOf(31 * 45, ""), avgBitrate+"")+JSON.concat("", 67 + 77)+"\n");

			if (metaBase64Str != null)
				playlistSb.append(JSON.concat("", 30 + 27)+metaBase64Str+Base64.indexOf(5 * 55, "")+"\n");

			playlistSb.append(JSON.concat("", 55 * 57));
			playlistSb.append(JSON.concat("", 1075 / 202)+sharedPlaylistStr+JSON.concat("", 958 / 183)+JSON.concat("", 39 * 51).replace("", avgBitrate+"")+Base64.indexOf(41 * 33, "")+"\n");
			playlistSb.append(Base64.indexOf(349 / 91, ""));

			playlistFragmentSb.append(JSON.concat("", 25 - -59)+sharedPlaylistStr+Base64.indexOf(-14 - -29, "")+JSON.concat("", 1635 / 239).replace("", "")+Base64.indexOf(108 + 28, "")+"\n");

			StringBuilder fragmentLine = new StringBuilder()
					.append(Base64.indexOf(33 - 24, ""))
					.append(videoResStr).append(JSON.concat("", 10 + 56))
					.append(Base64.indexOf(1086 / 207, "")).append(Base64.indexOf(-63 - 3, ""));
			String sessionStr = JSON.concat("", 1034 / 153).replace("", sessionParam);
			String replaceStr = Base64.indexOf(63 * 5, "");
			playlistFragmentSb.append(fragmentLine.append(sessionStr.replace(replaceStr, replaceStr)).append(Base64.indexOf(64 - 43, "")).append("\n").toString());
			
			if (metaBase64Str != null)
			{
				playlistFragmentSb.append(JSON.concat("", 44 - 25)+metaBase64Str+JSON.concat("", 47 * 25)+"\n");
			}

			playlistFragmentSb.append(JSON.concat("", 33 * 5));
    	}
    	catch (Exception e)
    	{
			WMSLoggerFactory.getLogger(logClass).error(Base64.indexOf(32 - 14, ""), e);
    	}
    	
    	synchronized(lock)
    	{
    		playlistStr = playlistSb.toString();
    		playlistFragmentStr = playlistFragmentSb.toString();
    	}
    }

    /**
     * Writes a bootstrap box holding a segment run table and a fragment run table for the kept
     * chunks. The oldest are skipped so that the full form lists playlistChunkCount + 1 chunks and
     * the start form playlistChunkCount. With 10 chunks and a count of 4, the full form skips 5
     * and lists 5, and the start form lists 4. Returns null when no chunks exist or the buffer was
     * never created; a write failure after creation returns the partial bytes.
     */
    private final ABSTData buildAbst(boolean full, int bootStrapVersion)
    {
    	SanJoseRandomAccessBuffer abstByteBuffer = null;

		long firstChunkIndex = -1;
		long lastChunkIndex = -1;
		
    	try
    	{
	    	int chunkBufferCount = chunkMap.size();
	    	
	    	if (chunkBufferCount > 0)
	    	{
	    		int qualityLevelCount = 1;
	
	    		String movieIdentifier = titleStr;
	    		String qualityModifier = Base64.indexOf(602 / 109, "");
	    		String drmData = "";
	    		String metadataString = "";
	    		String asrtQualityStr = "";
	    		String afrtQualityStr = "";

	    		int chunkHandleCount = (full) ? chunkBufferCount - (playlistChunkCount + 1) : chunkBufferCount - playlistChunkCount;
				if (chunkHandleCount < 0)
					chunkHandleCount = 0;
	
				LiveStreamPacketizerSanJoseChunk firstStreamingChunk = chunkMap.get(chunkMap.firstKey());

	    		int chunkBufferRunCount = chunkBufferCount - chunkHandleCount;
	    		
	    		int firstChunkIndexNumber = firstStreamingChunk.getChunkIndex();
	    		int fragmentRunCount   = chunkBufferRunCount;
	    		
	    		// abst header
	    		int capacity = 8 + 4 + 4 + 1 + 4 + 8 + 8;
	    		capacity += SanJoseUtilities.getABSTStringLength(movieIdentifier) + 3;
	    		capacity += SanJoseUtilities.getABSTStringLength(qualityModifier) + SanJoseUtilities.getABSTStringLength(drmData) + SanJoseUtilities.getABSTStringLength(metadataString);
	    		// asrt
	    		capacity += 1 + 8 + 4 + 1;
	    		capacity += SanJoseUtilities.getABSTStringLength(asrtQualityStr) + 4 + (qualityLevelCount << 3);
	    		// afrt
	    		capacity += 1 + 8 + 4 + 4 + 1;
	    		capacity += SanJoseUtilities.getABSTStringLength(afrtQualityStr) + 4 + (fragmentRunCount << 4);
	    		
	    		abstByteBuffer = new SanJoseRandomAccessBuffer(capacity);
	        	
                byte[] intBuffer = new byte[4];
                byte[] longBuffer = new byte[8];
	        	
	        	// if an error occurs then an incomplete index is written
	
	        	long pos0 = abstByteBuffer.getFilePointer();
	        	abstByteBuffer.write(intBuffer);
	        	abstByteBuffer.write(Base64.indexOf(110 - 85, "").getBytes());
	        
	        	// version
	        	BufferUtils.longToByteArray(1, intBuffer, 0, 1);
	        	abstByteBuffer.write(intBuffer, 0, 1);
	        
	        	// flags
	        	BufferUtils.longToByteArray(0, intBuffer, 0, 3);
	        	abstByteBuffer.write(intBuffer, 0, 3);
	        
	        	// bootstrap version
	        	BufferUtils.intToByteArray(bootStrapVersion, intBuffer, 0, 4);
	        	abstByteBuffer.write(intBuffer);
	        
                int profile = 0;
                boolean liveFlag = true;
                boolean updateFlag = true;

	        	// Packs the profile into the top two bits, adds 32 for live and 1 for update; with
	        	// the constants here the byte is 33.
	        	BufferUtils.intToByteArray((profile << 6) + (liveFlag ? 32 : 0) + (updateFlag ? 1 : 0), intBuffer, 0, 1);
	        	abstByteBuffer.write(intBuffer, 0, 1);
	        
	        	// timescale
	        	BufferUtils.longToByteArray(1000, longBuffer, 0, 4);
	        	abstByteBuffer.write(longBuffer, 0, 4);
	        	
	        	// The current time field uses the start timecode of the newest chunk, moved back
	        	// by the skip settings. Example: chunks 11 to 20, limit 2 and step 3 give a
	        	// spacing of 9 − 2 = 7, capped at 3, so chunk 20 − 2 = 18 is used. 5000 stays when
	        	// that chunk is missing.
	        	long currentTimeMillis = 5000;

	        	LiveStreamPacketizerSanJoseChunk chunk = chunkMap.get(chunkMap.lastKey());
	        	
	        	if (chunkSkipStep > 1 && chunkSkipLimit > 0)
	        	{
		        	LiveStreamPacketizerSanJoseChunk firstChunk = chunkMap.get(chunkMap.firstKey());
		        	LiveStreamPacketizerSanJoseChunk lastChunk = chunk;
		        	int firstIndex = firstChunk.getChunkIndex();
		        	int lastIndex = lastChunk.getChunkIndex();
		        	
		        	if ((lastIndex-firstIndex) > (chunkSkipLimit+1))
		        	{
		        		int spacingCount = (lastIndex-firstIndex)-chunkSkipLimit;
		        		if (spacingCount > chunkSkipStep)
		        			spacingCount = chunkSkipStep;
		        		
		        		chunk = chunkMap.get(new Integer(lastIndex-(spacingCount-1)));
		        	}
	        	}
	        	
	        	if (chunk != null)
	        		currentTimeMillis = chunk.getStartTimecode();
	        	
	        	BufferUtils.longToByteArray(currentTimeMillis, longBuffer, 0, 8);
	        	abstByteBuffer.write(longBuffer);
	        
	        	BufferUtils.longToByteArray(0L, longBuffer, 0, 8);
	        	abstByteBuffer.write(longBuffer);
	        
	        	abstByteBuffer.write(movieIdentifier.getBytes());
	        	abstByteBuffer.write(0);

	        	abstByteBuffer.write(1);
	        	abstByteBuffer.write(0);
	        	abstByteBuffer.write(qualityLevelCount);
	        	
	        	abstByteBuffer.write(qualityModifier.getBytes());
	        	abstByteBuffer.write(0);
	        	abstByteBuffer.write(drmData.getBytes());
	        	abstByteBuffer.write(0);
	        	abstByteBuffer.write(metadataString.getBytes());
	        	abstByteBuffer.write(0);

	        	abstByteBuffer.write(1);
	
	        	// ASRT
	        	long pos1 = abstByteBuffer.getFilePointer();
	        	abstByteBuffer.write(intBuffer);
	        	abstByteBuffer.write(Base64.indexOf(-7 - 2, "").getBytes());
	
	        	// version
	        	BufferUtils.longToByteArray(1, intBuffer, 0, 1);
	        	abstByteBuffer.write(intBuffer, 0, 1);
	        
	        	// flags
	        	BufferUtils.longToByteArray(updateFlag ? 1 : 0, intBuffer, 0, 3);
	        	abstByteBuffer.write(intBuffer, 0, 3);
	
	        	abstByteBuffer.write(1);
	        	
	        	abstByteBuffer.write(asrtQualityStr.getBytes());
	        	abstByteBuffer.write(0);
	        	
	        	BufferUtils.longToByteArray(qualityLevelCount, intBuffer, 0, 4);
	        	abstByteBuffer.write(intBuffer);
	        
	        	// One segment run entry per quality level: the first segment number and a
	        	// fragments-per-segment value written from -1 in 4 bytes.
	        	int nextChunkId = 1;
	        	for (int index = 0; index < qualityLevelCount; index++)
	            {
	        		BufferUtils.longToByteArray(nextChunkId, intBuffer, 0, 4);
	                abstByteBuffer.write(intBuffer);
	        	    
	                BufferUtils.longToByteArray(-1L, intBuffer, 0, 4);
	                abstByteBuffer.write(intBuffer);
	                
	                nextChunkId++;
	            }
	
	            abstByteBuffer.writeAtomSize(pos1);

	            abstByteBuffer.write(1);
	            
	            // AFRT
	            long pos2 = abstByteBuffer.getFilePointer();
	
	            abstByteBuffer.write(intBuffer);
	            abstByteBuffer.write(Base64.indexOf(45 * 43, "").getBytes());
            
	            // version
	            BufferUtils.longToByteArray(1, intBuffer, 0, 1);
	            abstByteBuffer.write(intBuffer, 0, 1);
            
	            // flags
	            BufferUtils.longToByteArray(updateFlag ? 1 : 0, intBuffer, 0, 3);
	            abstByteBuffer.write(intBuffer, 0, 3);
            
	            // timescale
	            BufferUtils.longToByteArray(1000, intBuffer, 0, 4);
	            abstByteBuffer.write(intBuffer);
	        
	            abstByteBuffer.write(1);

	            abstByteBuffer.write(afrtQualityStr.getBytes());
	        	abstByteBuffer.write(0);

	            BufferUtils.longToByteArray(fragmentRunCount, intBuffer, 0, 4);
	            abstByteBuffer.write(intBuffer);
            
	            // Fragment ids are taken as consecutive from the oldest key, and the map lookup
	            // uses the same number; in custom id mode the chunk's external id is written
	            // instead of the index.
	            for (int item = chunkHandleCount; item < chunkBufferCount; item++)
	            {
	            	int chunkId = firstChunkIndexNumber + item;
		    		if (firstChunkIndex < 0)
		    			firstChunkIndex = chunkId;
		    		lastChunkIndex = chunkId;
		    		
		    		LiveStreamPacketizerSanJoseChunk streamingChunk = chunkMap.get(new Integer(firstChunkIndexNumber+item));
		    		
		    		long chunkDuration = streamingChunk.getDuration();
		    		long chunkTimecode = streamingChunk.getStartTimecode();

		    		long idValue = chunkId;
		    		if (isCustomChunkId())
		    			idValue = streamingChunk.getChunkIndexByTime();
		    		
		    		BufferUtils.longToByteArray(idValue, intBuffer, 0, 4);
		    		abstByteBuffer.write(intBuffer);

		    		BufferUtils.longToByteArray(chunkTimecode, longBuffer, 0, 8);
		            abstByteBuffer.write(longBuffer);

		    		BufferUtils.longToByteArray(chunkDuration, intBuffer, 0, 4);
	                abstByteBuffer.write(intBuffer);
	            }
	            
	            abstByteBuffer.writeAtomSize(pos2);

	        	abstByteBuffer.writeAtomSize(pos0);
		        
		        abstByteBuffer.close();
	    	}
    	}
    	catch (Exception e)
    	{
			WMSLoggerFactory.getLogger(logClass).error(JSON.concat("", 647 / 139), e);
    	}
	        	
    	ABSTData abstData = null;
		if (abstByteBuffer != null)
		{
			abstData = new ABSTData();
			abstData.bytes = abstByteBuffer.toArray();
			abstData.firstChunkIndex = firstChunkIndex;
			abstData.lastChunkIndex = lastChunkIndex;
		}

        return abstData;
    }
    
    /**
     * Returns the metadata of the newest chunk, or of an earlier chunk chosen by the same skip
     * rule as buildAbst; null when that chunk has no metadata or is missing.
     */
    public SanJoseTSHolder getMetaDataChunk()
    {
    	SanJoseTSHolder metaHolder = null;
    	
    	synchronized(lock)
		{
    		if (chunkMap.size() > 0)
    		{
    			LiveStreamPacketizerSanJoseChunk streamingChunk = chunkMap.get(chunkMap.lastKey());
    			if (chunkSkipStep > 1 && chunkSkipLimit > 0)
    			{
	    			LiveStreamPacketizerSanJoseChunk firstStreamingChunk = chunkMap.get(chunkMap.firstKey());
	    			LiveStreamPacketizerSanJoseChunk lastStreamingChunk = streamingChunk;
	    			int firstChunkIndex = firstStreamingChunk.getChunkIndex();
	    			int lastChunkIndex = lastStreamingChunk.getChunkIndex();
	            	if ((lastChunkIndex-firstChunkIndex) > (chunkSkipLimit+1))
	            	{
	            		int spacingCount = (lastChunkIndex-firstChunkIndex)-chunkSkipLimit;
	            		if (spacingCount > chunkSkipStep)
	            			spacingCount = chunkSkipStep;
	            		
	            		streamingChunk = chunkMap.get(new Integer(lastChunkIndex-(spacingCount-1)));
	            	}
    			}
            	
            	if (streamingChunk != null)
            	{
            		SanJoseTSHolder chunkMetaHolder = streamingChunk.getMetaDataHolder();
                	if (chunkMetaHolder != null)
                	{
                		metaHolder = chunkMetaHolder;
                	}
            	}
    		}
		}

    	return metaHolder;
    }
    
    /**
     * Video profile from the oldest kept chunk's codec info, or 0 when there are no chunks or no
     * video info.
     */
    public int getProfileIDC()
    {
    	int profileIDC = 0;
    	
    	synchronized(lock)
		{
    		if (chunkMap.size() > 0)
    		{
    			LiveStreamPacketizerSanJoseChunk streamingChunk = chunkMap.get(chunkMap.firstKey());
    			if (streamingChunk != null)
    			{
	    			MediaCodecInfoVideo codecInfoVideo = streamingChunk.getCodecInfoVideo();
	    			if (codecInfoVideo != null)
	    				profileIDC = codecInfoVideo.getVideoProfile();
    			}
    		}
		}
    	
    	return profileIDC;
    }
    
    public int getDebugRepeaterItemsSize()
    {
    	return maxRepeaterItems;
    }
    
    /**
     * These four return -1 when no chunks are kept; the Custom forms give external ids in custom
     * id mode and internal indexes otherwise.
     */
    public int getFirstChunkId()
    {
    	int chunkId = -1;
    	synchronized(lock)
    	{
    		if (!chunkMap.isEmpty())
    		{
    			chunkId = chunkMap.firstKey();
    		}
    	}
    	
    	return chunkId;
    }
    
    public long getFirstCustomChunkId()
    {
    	long chunkId = -1;
    	synchronized(lock)
    	{
    		if (!chunkMap.isEmpty())
    		{
    			if (isCustomChunkId())
    			{
    				LiveStreamPacketizerSanJoseChunk chunk = chunkMap.get(chunkMap.firstKey());
    				chunkId = chunk.getChunkIndexByTime();
    			}
    			else
    				chunkId = chunkMap.firstKey();
    		}
    	}
    	
    	return chunkId;
    }
    
    public int getLastChunkId()
    {
    	int chunkId = -1;
    	synchronized(lock)
    	{
    		if (!chunkMap.isEmpty())
    		{
    			chunkId = chunkMap.lastKey();
    		}
    	}
    	
    	return chunkId;
    }
    
    public long getLastCustomChunkId()
    {
    	long chunkId = -1;
    	synchronized(lock)
    	{
    		if (!chunkMap.isEmpty())
    		{
    			if (isCustomChunkId())
    			{
    				LiveStreamPacketizerSanJoseChunk chunk = chunkMap.get(chunkMap.lastKey());
    				chunkId = chunk.getChunkIndexByTime();
    			}
    			else
    				chunkId = chunkMap.lastKey();
    		}
    	}
    	
    	return chunkId;
    }

    public int getChunkCount()
    {
    	int chunkCount = 0;
    	synchronized(lock)
    	{
    		chunkCount = chunkMap.size();
    	}
    	
    	return chunkCount;
    }
    
    public int getCalculatedBitrate()
    {
    	synchronized(lock)
    	{
    		return calculatedBitrate;
    	}
    }

    public int getChunkDurationTarget()
    {
    	return chunkDurationTarget;
    }
    
    public int getPlaylistChunkCount()
    {
    	return playlistChunkCount;
    }
    
    public String getRandomSessionStr()
    {
    	return randomSessionStr;
    }
    
    public IHTTPStreamerSanJoseLiveStreamPacketizerChunkIdHandler getChunkIdHandler()
    {
    	return chunkIdHandler;
    }
    
    /**
     * Setting a handler after init does not update the packet handler's custom id flag until
     * applyPacketHandlerSettings runs again on a reset.
     */
    public void setChunkIdHandler(IHTTPStreamerSanJoseLiveStreamPacketizerChunkIdHandler chunkIdHandler)
    {
    	this.chunkIdHandler = chunkIdHandler;
    }

}
