/*
 * Turns the packets of one live media stream into audio, video and data fragments, and keeps a
 * rolling XML manifest of those fragments up to date. Packets enter through internalHandlePacket
 * and go to a SmoothStreamingPacketHandler, which calls back into the start, add, end and
 * set-header methods for each track. A fragment waits in a pending map keyed by its start timecode
 * until its header arrives; it is then built into a SmoothStreamingFragments store, and
 * updateISMCXML rebuilds the manifest. Every step also adds an item to a per-track repeater list.
 * The repeater lists share reapeaterItemsLock and one sequence counter, and the manifest strings
 * are published under ismcXMLLock.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerPendingFragment;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrack;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrackQualityLevel;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTracks;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LiveStreamPacketizerSmoothStreaming extends LiveStreamPacketizerBase
{
	/**
	 * Target audio fragment length in milliseconds, used as the default for
	 * smoothFragmentTargetAudioDuration and as the base of the maximum audio duration.
	 */
	public static final int DEFAULT_SMOOTHFRAGMENTTARGETAUDIODURATION = 2000; // milli-seconds (2 seconds)
	public static final int DEFAULT_SMOOTHREPEATERMINFRAGMENTCOUNT = 4;
	public static final int DEFAULT_SMOOTHREPEATERTARGETDURATION = 24000; // 24 seconds
	public static final int DEFAULT_SMOOTHMANIFESTMINFRAGMENTCOUNT = 4;
	public static final int DEFAULT_SMOOTHMANIFESTTARGETDURATION = 24000; // 24 seconds
	public static final int DEFAULT_SMOOTHBUFFERMINFRAGMENTCOUNT = 4;

	public static final boolean DEFAULT_ALIGNAUDIOWITHVIDEO = false;
	public static final int DEFAULT_PACKETSORTTIME = 0; // default to off

	/**
	 * Multiplier from milliseconds to fragment timecode units, so one unit is 100 ns; for example
	 * 2000 ms becomes 20,000,000 units.
	 */
	public static final int MILLISTOSILVERLIGHT = 10000;
	/**
	 * Timecode units per second: 1000 ms times 10000 units per ms.
	 */
	public static final long SECONDSTOSILVERLIGHT = 10000000;
	/**
	 * Largest number of seconds that can be multiplied by SECONDSTOSILVERLIGHT without overflowing
	 * a long; Long.MAX_VALUE / 10,000,000 = 922,337,203,685.
	 */
	public static final long MAXTIMECODE_BIGINTEGER = Long.MAX_VALUE / SECONDSTOSILVERLIGHT;
    
    /**
     * Returns the same lock object that guards all xml* manifest fields and that was handed to
     * dataTracks, so callers can read several manifest pieces as one consistent set.
     */
    public Object getManifestLock()
	{
		return ismcXMLLock;
	}
	
	/**
	 * The constructor argument matches the type code put on repeater items for the same track: 9
	 * for video, 8 for audio, and 18 for the data store below.
	 */
	protected SmoothStreamingFragments videoFragments = new SmoothStreamingFragments(9);
	protected SmoothStreamingFragments audioFragments = new SmoothStreamingFragments(8);
	/**
	 * Holds fragments that have been started but whose header has not yet arrived. An entry is
	 * added by startFragment*, filled by add*MediaPacket, and removed only by setFragment*Header,
	 * or by a clear that empties the map.
	 */
	protected Map<Long, SmoothStreamingPendingFragment> pendingVideoFragments = new HashMap<Long, SmoothStreamingPendingFragment>();	// startTimecode -> pendingFragment
	protected Map<Long, SmoothStreamingPendingFragment> pendingAudioFragments = new HashMap<Long, SmoothStreamingPendingFragment>();	// startTimecode -> pendingFragment

	/**
	 * Default cap for each read-ahead timecode list; once a list grows past the cap, the oldest
	 * entries are dropped.
	 */
	public static final int MAX_READAHEAD_TIMECODES = 100;
	/**
	 * Read-ahead timecode lists in insertion order, oldest first; each list is synchronized on
	 * itself rather than on a shared lock.
	 */
	protected List<Long> readAheadTimecodesVideo = new ArrayList<Long>();
	protected List<Long> readAheadTimecodesAudio = new ArrayList<Long>();
	
    /**
     * Full manifest text from the last successful updateISMCXML run. The xml* fields after it hold
     * the separate pieces of that same manifest; all of them are written and read under
     * ismcXMLLock.
     */
    protected String xmlISMC = Base64.indexOf(24 + 55, "");
    protected String xmlSmoothStreamingMedia = "";
    protected boolean xmlIsVideo = false;
    protected String xmlStreamIndexVideo = "";
    protected String xmlQualityLevelVideo = "";
	protected String xmlSamplesVideo = "";
    protected boolean xmlIsAudio = false;
	protected String xmlStreamIndexAudio = "";
	protected String xmlQualityLevelAudio = "";
	protected String xmlSamplesAudio = "";
	protected boolean xmlIsData = false;
	protected String xmlData = "";
	protected boolean xmlIsProtection = false;
	protected String xmlProtection = "";
    protected Object ismcXMLLock = new Object();

    /**
     * Receives every packet and drives the fragment callbacks below; internalResetStream replaces
     * it, which drops whatever state it had built up.
     */
    protected SmoothStreamingPacketHandler packetHandler = new SmoothStreamingPacketHandler();

    /**
     * Written into the manifest header on every rebuild; set from properties in init.
     */
    protected int readAheadSize = 2;
    protected int smoothStreamingMediaMajorVersion = 2;
    protected int smoothStreamingMediaMinorVersion = 1;
    /**
     * Copied into each of the three fragment stores by init; changing this field afterwards has no
     * effect on those stores.
     */
    protected int smoothBufferTargetDuration = 50000;
    protected int smoothMinimumVideoFragmentDuration = 0;
    protected int smoothBufferMinFragmentCount = DEFAULT_SMOOTHBUFFERMINFRAGMENTCOUNT;
    /**
     * Converted to timecode units when the manifest window is computed; for example 24000 ms gives
     * 240,000,000 units.
     */
    protected int smoothManifestTargetDuration = DEFAULT_SMOOTHMANIFESTTARGETDURATION; //	milli-seconds
    protected int smoothManifestMinFragmentCount = DEFAULT_SMOOTHMANIFESTMINFRAGMENTCOUNT;
    /**
     * Used only when a fragment ends, to trim the repeater lists to about this much media.
     */
    protected int smoothRepeaterTargetDuration = DEFAULT_SMOOTHREPEATERTARGETDURATION; //	milli-seconds
    protected int smoothRepeaterMinFragmentCount = DEFAULT_SMOOTHREPEATERMINFRAGMENTCOUNT;
    protected int smoothPlayReadyH264ClearSize = 5;
    
    protected int smoothFragmentTargetAudioDuration = DEFAULT_SMOOTHFRAGMENTTARGETAUDIODURATION;
    /**
     * Ten times the default target: 10 * 2000 = 20000 ms.
     */
    protected int smoothFragmentMaximumAudioDuration = 10 * DEFAULT_SMOOTHFRAGMENTTARGETAUDIODURATION;

    /**
     * Per-track fragment counters: each startFragment* call takes the current value as the
     * fragment id and then increments it. The first fragment therefore gets id 0, which matters
     * for the maxChunkLogCount test.
     */
    protected long nextFragmentIdVideo = 0;
    protected long nextFragmentIdAudio = 0;
    
    /**
     * Limits logging of completed fragments: 0 logs every fragment, a negative value logs none,
     * and a positive n logs only ids 0 through n (11 fragments for the default 10).
     */
    protected int maxChunkLogCount = 10;
    protected int packetSortTime = DEFAULT_PACKETSORTTIME;
    
    protected boolean alignAudioWithVideo = DEFAULT_ALIGNAUDIOWITHVIDEO;
    
	/**
	 * Shared by both repeater lists (passed in the constructor). It also guards repeaterSeq and
	 * the PlayReady key and encryptors.
	 */
	protected Object reapeaterItemsLock = new Object();
    /**
     * Counts every repeater item added on either track, including clear markers;
     * getRepeaterLastSeqence reports it.
     */
    protected long repeaterSeq = 0;
	protected SmoothStreamingRepeaterList repeaterListAudio = null;
	protected SmoothStreamingRepeaterList repeaterListVideo = null;

    /**
     * Shares ismcXMLLock so that data-track changes and manifest publishing use one monitor.
     */
    protected SmoothStreamingDataTracks dataTracks = new SmoothStreamingDataTracks(ismcXMLLock); 
	/**
	 * Non-null only after setPlayReadKeyInfo receives a key; while it is set, every manifest
	 * rebuild adds a protection section.
	 */
	protected PlayReadyKeyInfo playReadyKeyInfo = null;
    protected PlayReadyEncryptor playReadyEncryptorAudio = null;
    protected PlayReadyEncryptor playReadyEncryptorVideo = null;
    
    /**
     * Prefix for log messages: the application instance context followed by the stream name.
     */
    protected String contextStr = "";
    protected IHTTPStreamerApplicationContext appContext = null;
    protected SmoothStreamingFragments dataFragments = new SmoothStreamingFragments(18);
    protected long nextFragmentIdData = 0;
    protected boolean xmlIsLiveData = false;
    protected boolean enableDataEvents = false;
    protected int dataEventFrequency = 2000;

    private IHTTPStreamerSmoothLivePacketizerDataHandler dataHandler = null;
    /**
     * Supplies the track description for the data section of the manifest; while it is null, no
     * data section is written even if data fragments exist.
     */
    private IHTTPStreamerSmoothLivePacketizerDataTrackHandler dataTrackHandler = null;
    /**
     * Empty unless unique track ids are enabled in init; it is spliced into the audio, video and
     * data stream-index text.
     */
    private String uniqueId = ""; 
	/**
	 * Media duration in milliseconds; the header writes it multiplied by MILLISTOSILVERLIGHT, so
	 * the default 0 writes 0.
	 */
	private long mediaDuration = 0L;
	private int maxReadAheadTimecodes = MAX_READAHEAD_TIMECODES;

   /**
    * The repeater lists are created here, not at their declarations, so that they can take
    * reapeaterItemsLock, which is set before this body runs. 8 and 9 are the audio and video type
    * codes used on repeater items.
    */
   public LiveStreamPacketizerSmoothStreaming()
	{
		
		repeaterListAudio = new SmoothStreamingRepeaterList(reapeaterItemsLock,8);	
		repeaterListVideo = new SmoothStreamingRepeaterList(reapeaterItemsLock,9);	
	}

    /**
     * Configures the packetizer before any packet arrives. super.init runs first, then settings
     * are read from properties, then the durations and counts are copied into the three fragment
     * stores. After that the PlayReady key is set up, and the packet handler is initialised last
     * so that it sees a fully configured packetizer.
     */
    @Override
    public void init(String name, String options, IApplicationInstance inAppInstance, LiveStreamPacketizerItem inPacketizerItem)
    {
    	super.init(name,options, inAppInstance, inPacketizerItem);

    	appContext = inAppInstance.getHTTPStreamerApplicationContext(Base64.indexOf(-40 - -45, ""), true);
    	contextStr = inAppInstance.getContextStr()+""+name;    	
    	
		// props holds this packetizer's own settings; instanceProps holds the application instance
		// settings, and some values below are read from both, with the instance value winning.
		WMSProperties props = this.getProperties();
		WMSProperties instanceProps = inAppInstance.getProperties();

		// Each getProperty* call returns the value passed as its default when the key is absent,
		// so the field defaults above survive unless overridden.
		readAheadSize = props.getPropertyInt(Base64.indexOf(21 + 46, ""), readAheadSize);
		smoothBufferTargetDuration = props.getPropertyInt(Base64.indexOf(59 * 59, ""), smoothBufferTargetDuration);
		smoothMinimumVideoFragmentDuration = props.getPropertyInt(Base64.indexOf(277 / 40, ""), smoothMinimumVideoFragmentDuration);
		smoothManifestTargetDuration = props.getPropertyInt(JSON.concat("", -23 - -64), smoothManifestTargetDuration);
		smoothRepeaterTargetDuration = props.getPropertyInt(JSON.concat("", 9 * 45), smoothRepeaterTargetDuration);
		smoothBufferMinFragmentCount = props.getPropertyInt(Base64.indexOf(55 * 17, ""), smoothBufferMinFragmentCount);
		smoothManifestMinFragmentCount = props.getPropertyInt(Base64.indexOf(-27 - 2, ""), smoothManifestMinFragmentCount);
		smoothRepeaterMinFragmentCount = props.getPropertyInt(JSON.concat("", 29 * 19), smoothRepeaterMinFragmentCount);
		mediaDuration = props.getPropertyLong(JSON.concat("", 69 + 39), mediaDuration);

		smoothPlayReadyH264ClearSize = props.getPropertyInt(Base64.indexOf(78 + 24, ""), smoothPlayReadyH264ClearSize);

		smoothFragmentTargetAudioDuration = props.getPropertyInt(Base64.indexOf(11 * 17, ""), smoothFragmentTargetAudioDuration);
		smoothFragmentMaximumAudioDuration = props.getPropertyInt(JSON.concat("", 205 / 63), smoothFragmentMaximumAudioDuration);
		
		alignAudioWithVideo = props.getPropertyBoolean(JSON.concat("", 41 + 7), alignAudioWithVideo);

		// Two keys are read in turn for the same field; if the second key is present, it overrides
		// the first.
		maxChunkLogCount = props.getPropertyInt(JSON.concat("", 372 / 93), maxChunkLogCount);
		maxChunkLogCount = props.getPropertyInt(JSON.concat("", 15 * 49), maxChunkLogCount);

		// Same two-step read as maxChunkLogCount: the later key wins when present.
		packetSortTime = props.getPropertyInt(JSON.concat("", 20 - 19), packetSortTime);
		packetSortTime = props.getPropertyInt(JSON.concat("", 273 / 52), packetSortTime);
		
		// The packetizer-level value is read first and then replaced by the instance-level value
		// whenever the instance defines it.
		enableDataEvents = props.getPropertyBoolean(Base64.indexOf(51 * 19, ""), enableDataEvents);
		enableDataEvents = instanceProps.getPropertyBoolean(Base64.indexOf(3 + 11, ""), enableDataEvents);
		dataEventFrequency = props.getPropertyInt(JSON.concat("", 11 * 35), dataEventFrequency);
		dataEventFrequency = instanceProps.getPropertyInt(Base64.indexOf(4 - -23, ""), dataEventFrequency);

		// Values are copied into each store, so all three stores apply the same buffer and
		// manifest limits.
		videoFragments.setSmoothBufferTargetDuration(smoothBufferTargetDuration);
		videoFragments.setSmoothManifestTargetDuration(smoothManifestTargetDuration);
		videoFragments.setSmoothBufferMinFragmentCount(smoothBufferMinFragmentCount);
		videoFragments.setSmoothManifestMinFragmentCount(smoothManifestMinFragmentCount);
		videoFragments.setContextStr(contextStr);
		audioFragments.setSmoothBufferTargetDuration(smoothBufferTargetDuration);
		audioFragments.setSmoothManifestTargetDuration(smoothManifestTargetDuration);
		audioFragments.setSmoothBufferMinFragmentCount(smoothBufferMinFragmentCount);
		audioFragments.setSmoothManifestMinFragmentCount(smoothManifestMinFragmentCount);
		audioFragments.setContextStr(contextStr);
		
		dataFragments.setSmoothBufferTargetDuration(smoothBufferTargetDuration);
		dataFragments.setSmoothManifestTargetDuration(smoothManifestTargetDuration);
		dataFragments.setSmoothBufferMinFragmentCount(smoothBufferMinFragmentCount);
		dataFragments.setSmoothManifestMinFragmentCount(smoothManifestMinFragmentCount);
		dataFragments.setContextStr(contextStr);
		
		// Manifest version numbers: packetizer properties first, then instance properties
		// override.
		smoothStreamingMediaMajorVersion = props.getPropertyInt(JSON.concat("", 35 * 31), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = props.getPropertyInt(JSON.concat("", 33 + 112), smoothStreamingMediaMinorVersion);
		smoothStreamingMediaMajorVersion = instanceProps.getPropertyInt(JSON.concat("", 49 - 23), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = instanceProps.getPropertyInt(Base64.indexOf(35 * 5, ""), smoothStreamingMediaMinorVersion);

		// Four lookups chained through the same variable, so the last key present in this order
		// decides; the default is false.
		boolean enableUniqueTrackIds = props.getPropertyBoolean(JSON.concat("", 22 - 45), false);
		enableUniqueTrackIds = instanceProps.getPropertyBoolean(JSON.concat("", 157 / 52), enableUniqueTrackIds);
		enableUniqueTrackIds = props.getPropertyBoolean(JSON.concat("", 43 * 55), enableUniqueTrackIds);
		enableUniqueTrackIds = instanceProps.getPropertyBoolean(JSON.concat("", 723 / 125), enableUniqueTrackIds);
	    // When enabled, the id is a fixed prefix plus 8 random characters, so each packetizer
	    // instance gets a different value.
	    if (enableUniqueTrackIds)
	        uniqueId = JSON.concat("", 36 - -37) + HTTPStreamerUtils.getRandomString(8) + "";
		
    	
	 	// Key info comes from the stream's encryption settings, or starts empty. The module hook
	 	// may fill it in, and it is kept only if it is complete; otherwise the stream stays
	 	// unencrypted and the manifest has no protection section.
	 	PlayReadyKeyInfo keyInfo = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(inAppInstance, name);
	 	if (keyInfo == null)
	 	    keyInfo = new PlayReadyKeyInfo();
	 		
	 	inAppInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateLive(inAppInstance, name, keyInfo);
	 								
	 	if (!keyInfo.isComplete())
	 		keyInfo = null;
	 	
	 	if (keyInfo != null)
	 		setPlayReadKeyInfo(keyInfo);

	 	// Runs after every setting above is in place, because the handler is given this packetizer
	 	// and reads its state.
	 	packetHandler.init(this);
    }
    
	/**
	 * Under reapeaterItemsLock, stores the key and builds one encryptor for audio and one for
	 * video from the same key; a null key removes both. The log line is written outside the lock,
	 * and only when a key was set.
	 */
	public void setPlayReadKeyInfo(PlayReadyKeyInfo keyInfo)
	{
		synchronized(reapeaterItemsLock)
		{
			playReadyKeyInfo = keyInfo;
			if (keyInfo != null)
			{
				playReadyEncryptorAudio = new PlayReadyEncryptor();
				playReadyEncryptorAudio.init(keyInfo);
				playReadyEncryptorVideo = new PlayReadyEncryptor();
				playReadyEncryptorVideo.init(keyInfo);
			}
			else
			{
				playReadyEncryptorAudio = null;
				playReadyEncryptorVideo = null;
			}
		}
		
		if (keyInfo != null)
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.indexOf(97 - 30, "")+contextStr+JSON.concat("", 74 + 67)+PlayReadyUtils.algorithmIdToString(keyInfo.getAlgorithmId())+JSON.concat("", 32 - -37)+keyInfo.getKeyIdAsString());
	}

	/**
	 * Read under the same lock as the writer, so a caller never sees a key that is only half set
	 * up.
	 */
	public PlayReadyKeyInfo getPlayReadKeyInfo()
	{
		synchronized(reapeaterItemsLock)
		{
			return playReadyKeyInfo;
		}	
	}
    /**
     * Passes the stream start to the current packet handler; no fragment state is touched here.
     */
    public void internalStartStream(IMediaStream stream)
    {
    	this.packetHandler.startStream(stream);
    }
    
    /**
     * A reset replaces the packet handler, then clears audio and then video. Each clear rebuilds
     * the manifest and adds a type-5 repeater item. Data fragments and the fragment id counters
     * are left unchanged.
     */
    public void internalResetStream(IMediaStream stream)
    {
        WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(JSON.concat("", 34 + 92)+stream.getContextStr()+"");
    	packetHandler = new SmoothStreamingPacketHandler();
    	packetHandler.init(this);
    	clearFragmentAudio();
    	clearFragmentVideo();
    }
    
    /**
     * Takes one wall-clock reading and uses it for both touch and the handler, so both see the
     * same arrival time.
     */
    public void internalHandlePacket(IMediaStream stream, AMFPacket packet)
    {
    	long packetnow = System.currentTimeMillis();
    	touch(packetnow);
    	packetHandler.handlePacket(packetnow, stream, packet);
    }


	/**
	 * Last sequence value of the audio repeater list only, as opposed to getRepeaterLastSeqence,
	 * which counts items across both tracks.
	 */
	public long getRepeaterAudioLastSeqence()
	{
		return this.repeaterListAudio.getRepeaterLastSeqence();
	}
	
	/**
	 * Adds to the caller's list the audio repeater items after sinceChunk; the list does the
	 * filtering.
	 */
	public void getRepeaterAudioItems(List<SmoothStreamingRepeaterHolder> items,long sinceChunk)
	{
		this.repeaterListAudio.getRepeaterItems(items, sinceChunk);
	}

	public long getRepeaterVideoLastSeqence()
	{
		return this.repeaterListVideo.getRepeaterLastSeqence();
	}

	/**
	 * Read under reapeaterItemsLock so that the value matches the add-and-increment done in
	 * add*RepeaterItem.
	 */
	public long getRepeaterLastSeqence()
	{
		synchronized(reapeaterItemsLock)
		{
			return repeaterSeq;
		}
	}
	
	public void getRepeaterVideoItems(List<SmoothStreamingRepeaterHolder> items,long sinceChunk)
	{
		this.repeaterListVideo.getRepeaterItems(items, sinceChunk);
	}

	/**
	 * Adds the item and increments the shared sequence as one step under the lock. Trimming is
	 * requested only for end-of-fragment items. It keeps at least smoothRepeaterMinFragmentCount
	 * items and about smoothRepeaterTargetDuration, and passes the smaller last start timecode of
	 * the two tracks so that audio is not trimmed past video, or video past audio.
	 */
	private final void addAudioRepeaterItem(SmoothStreamingRepeaterHolder repeaterItem,boolean trim)
	{
		synchronized(reapeaterItemsLock)
		{
			repeaterListAudio.addRepeaterItem(repeaterItem);
			repeaterSeq++;
			
			if (trim)
				repeaterListAudio.trim(smoothRepeaterMinFragmentCount,smoothRepeaterTargetDuration,getMinLastStartTimecode());
		}


	}

	/**
	 * Video counterpart of addAudioRepeaterItem; it increments the same repeaterSeq, so sequence
	 * numbers interleave across the two tracks.
	 */
	private final void addVideoRepeaterItem(SmoothStreamingRepeaterHolder repeaterItem,boolean trim)
	{
		synchronized(reapeaterItemsLock)
		{
			repeaterListVideo.addRepeaterItem(repeaterItem);
			repeaterSeq++;
			
			if (trim)
				repeaterListVideo.trim(smoothRepeaterMinFragmentCount,smoothRepeaterTargetDuration,getMinLastStartTimecode());
		}
	}

	
	/**
	 * Builds a finished fragment from a pending one. The stop timecode is start plus duration; for
	 * example start 20,000,000 plus duration 20,000,000 gives stop 40,000,000. The fragment's byte
	 * list is the header data first, then each frame's fragments in arrival order. The fragment is
	 * then stored, the store is trimmed, and the manifest is rebuilt. Callers read firstStartTime
	 * before this fragment is added.
	 */
	private final void addPendingFragment(SmoothStreamingFragments fragments,SmoothStreamingPendingFragment pendingFragment,SmoothStreamingFragmentHeader header,long firstStartTime)
	{
		SmoothStreamingFragment fragment = new SmoothStreamingFragment();
		fragment.setStartTimecode(pendingFragment.startTime);
		fragment.setStopTimecode(pendingFragment.startTime+pendingFragment.duration);
		fragment.setMediaInfoAudio(pendingFragment.mediaInfoAudio);
		fragment.setMediaInfoVideo(pendingFragment.mediaInfoVideo);
		fragment.setDuration(pendingFragment.duration);

		PacketFragmentList fragmentList = fragment.getFragmentList();
		fragmentList.addPacketFragment(header.getHeaderData());
		
		// Frame order in the list is the order the add*MediaPacket calls arrived in.
		for(int i=0; i<pendingFragment.frames.size(); i++)
		{
			IMP4MediaPacket frame = pendingFragment.frames.get(i);
			fragmentList.addPacketFragments(frame.getFragmentList());
		}

		fragments.addFragment(fragment.getStartTimecode(), fragment);
		fragments.trim(firstStartTime);

		// The manifest is rebuilt for every completed fragment of any track.
		updateISMCXML();
	}
    
	/**
	 * Drops pending and completed audio fragments, publishes a manifest without them, and adds a
	 * type-5 repeater item so that repeater readers see the clear. The item is added without
	 * trimming.
	 */
	public void clearFragmentAudio()
	{
		pendingAudioFragments.clear();
		audioFragments.clear();
		updateISMCXML();
	   	SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
	   	repeaterItem.setType(8);
	   	repeaterItem.setRepeaterType(5);
	   	addAudioRepeaterItem(repeaterItem,false);
	}
	
	/**
	 * The fragment id is taken here, before any packet arrives. Because the pending map is a
	 * HashMap, a second start with the same timecode replaces the earlier pending entry. A type-1
	 * repeater item marks the start.
	 */
	public void startFragmentAudio(long timecode)
	{
		SmoothStreamingPendingFragment pendingFragment = new SmoothStreamingPendingFragment();
		pendingFragment.startTime = timecode;
		pendingFragment.fragmentId = nextFragmentIdAudio++;

		pendingAudioFragments.put(new Long(timecode), pendingFragment);
		
    	SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
    	repeaterItem.setFragmentId(pendingFragment.fragmentId);
    	repeaterItem.setType(8);
    	repeaterItem.setRepeaterType(1);
    	repeaterItem.setStartTime(timecode);
    	addAudioRepeaterItem(repeaterItem,false);
	}
	
	/**
	 * A null packet is ignored. A timecode with no pending fragment logs a warning and drops the
	 * packet. Otherwise the packet joins the fragment and is also sent to repeater readers as a
	 * type-2 item.
	 */
	public void addFragmentAudioMediaPacket(long timecode, SmoothStreamingMediaPacket mediaPacket)
	{
		if (mediaPacket != null)
		{			
			SmoothStreamingPendingFragment pendingFragment = pendingAudioFragments.get(new Long(timecode));
			if (pendingFragment != null)
			{
				pendingFragment.frames.add(mediaPacket);
		    	SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
		    	repeaterItem.setFragmentId(pendingFragment.fragmentId);
		    	repeaterItem.setType(8);
		    	repeaterItem.setRepeaterType(2);
		    	repeaterItem.setStartTime(timecode);
		    	repeaterItem.setMediaPacket(mediaPacket);
		    	addAudioRepeaterItem(repeaterItem,false);
			}
			else
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.indexOf(29 * 55, "")+getContextStr()+JSON.concat("", 112 - 59)+timecode);
		}
	}
	
	/**
	 * Only values above 0 count as a track having fragments. For example, audio 50 and video 40
	 * give 40; audio 0 and video 40 give 40; if neither is above 0 the result is -1.
	 */
	private final long getMinLastStartTimecode()
	{
		long audioLastTimecode = audioFragments.getLastStartTimecode();
		long videoLastTimecode = videoFragments.getLastStartTimecode();
		if (audioLastTimecode > 0 && videoLastTimecode > 0)			
		{			
			return Math.min(audioLastTimecode, videoLastTimecode);
		}
		else if (audioLastTimecode > 0)
			return audioLastTimecode;
		else if (videoLastTimecode > 0)
			return videoLastTimecode;

		return -1;
	}
	
	/**
	 * Removes the pending fragment; an unknown timecode does nothing. The duration used comes from
	 * endFragmentAudio, so that call must come first for the stored stop timecode to be right. A
	 * type-3 repeater item carries the header and media info.
	 */
	public void setFragmentAudioHeader(long timecode,SmoothStreamingFragmentHeader header,SmoothStreamingMediaInfoAudio mediaInfoAudio)
	{
		SmoothStreamingPendingFragment pendingFragment = pendingAudioFragments.remove(new Long(timecode));
		if (pendingFragment != null)
		{
			pendingFragment.mediaInfoAudio = mediaInfoAudio;
			addPendingFragment(audioFragments, pendingFragment, header, getMinLastStartTimecode());
			
	    	SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
	    	repeaterItem.setFragmentId(pendingFragment.fragmentId);
	    	repeaterItem.setType(8);
	    	repeaterItem.setRepeaterType(3);
	    	repeaterItem.setStartTime(timecode);
	    	repeaterItem.setFragmentHeader(header);
	    	repeaterItem.setMediaInfoAudio(mediaInfoAudio);
	    	addAudioRepeaterItem(repeaterItem,false);
	    	
	    	{
				// For example, with the default 10, fragment ids 0 to 10 are logged. The logged
				// duration is in milliseconds: 20,000,000 units / 10000 = 2000.
				if (maxChunkLogCount >= 0 && (maxChunkLogCount == 0 || pendingFragment.fragmentId <= maxChunkLogCount))
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.indexOf(735 / 148, "")+getContextStr()+JSON.concat("", 9 * 61)+pendingFragment.fragmentId+Base64.indexOf(9 * 41, "")+pendingFragment.frames.size()+Base64.indexOf(-19 - 25, "")+(pendingFragment.duration/MILLISTOSILVERLIGHT));
				}
	    	}
		}
	}
	
	/**
	 * Sums the gaps between consecutive frame timecodes; a negative gap is replaced by the last
	 * non-negative gap. The last frame gets stopTimecode minus its timecode, or the last gap if
	 * that is negative. Frames 0, 400, 300 with stop 700 give 400 + 400 + 400 = 1200. With no
	 * frames the result is 0; a single frame with a stop before it gives 0.
	 */
	public long recalculateDuration(SmoothStreamingPendingFragment pendingFragment,long stopTimecode)
	{
		long duration = 0;
		long lastTimecode = -1;
		long lastDuration = 0;
		
		for(int i=0; i<pendingFragment.frames.size(); i++)
		{
			IMP4MediaPacket frame = pendingFragment.frames.get(i);
			long timecode = frame.getTimecode();
			if (lastTimecode >= 0)
		    {
				long frameDuration = timecode - lastTimecode;
				if (frameDuration < 0)
					frameDuration = lastDuration;
				else
					lastDuration = frameDuration;

				duration += frameDuration;
		    }

			lastTimecode = timecode;
		}

		if (lastTimecode >= 0)
		{
			long frameDuration = stopTimecode - lastTimecode;
			if (frameDuration < 0)
				frameDuration = lastDuration;

		    duration += frameDuration;
		}
	
		
		return duration;
	}
	
	/**
	 * The duration is stop minus start, recomputed from frame timecodes only when that is
	 * negative. The pending entry stays in the map so that setFragmentAudioHeader can finish it.
	 * The type-4 repeater item is the only audio item added with trimming.
	 */
	public void endFragmentAudio(long startTimecode,long stopTimecode)
	{
		SmoothStreamingPendingFragment pendingFragment = pendingAudioFragments.get(new Long(startTimecode));
		if (pendingFragment != null)
		{
			pendingFragment.duration = stopTimecode - startTimecode;
			if (pendingFragment.duration < 0)
				pendingFragment.duration = recalculateDuration(pendingFragment, stopTimecode);

	    	
	    	SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
	    	repeaterItem.setFragmentId(pendingFragment.fragmentId);
	    	repeaterItem.setType(8);
	    	repeaterItem.setRepeaterType(4);
	    	repeaterItem.setStartTime(startTimecode);
	    	repeaterItem.setEndTime(stopTimecode);
	    	addAudioRepeaterItem(repeaterItem,true);
		}
		else
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(JSON.concat("", 40 + 119)+getContextStr()+JSON.concat("", 31 * 25)+startTimecode);
	}
	
	


	/**
	 * Video counterpart of clearFragmentAudio, using type code 9.
	 */
	public void clearFragmentVideo()
	{
		pendingVideoFragments.clear();
		videoFragments.clear();
		updateISMCXML();
	   	SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
	   	repeaterItem.setType(9);
	   	repeaterItem.setRepeaterType(5);
	   	addVideoRepeaterItem(repeaterItem,false);
	}
	
	/**
	 * Video counterpart of startFragmentAudio; ids come from a separate counter.
	 */
	public void startFragmentVideo(long timecode)
	{
		SmoothStreamingPendingFragment pendingFragment = new SmoothStreamingPendingFragment();
		pendingFragment.startTime = timecode;
		pendingFragment.fragmentId = nextFragmentIdVideo++;
		
		pendingVideoFragments.put(new Long(timecode), pendingFragment);
		
    	SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
    	repeaterItem.setFragmentId(pendingFragment.fragmentId);
    	repeaterItem.setType(9);
    	repeaterItem.setRepeaterType(1);
    	repeaterItem.setStartTime(timecode);
    	addVideoRepeaterItem(repeaterItem,false);
	}

	/**
	 * Same rules as addFragmentAudioMediaPacket: a null packet is ignored, and an unknown timecode
	 * is logged and the packet dropped.
	 */
	public void addFragmentVideoMediaPacket(long timecode, SmoothStreamingMediaPacket mediaPacket)
	{
		if (mediaPacket != null)
		{			
			SmoothStreamingPendingFragment pendingFragment = pendingVideoFragments.get(new Long(timecode));
			if (pendingFragment != null)
			{
				pendingFragment.frames.add(mediaPacket);
		    	SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
		    	repeaterItem.setFragmentId(pendingFragment.fragmentId);
		    	repeaterItem.setType(9);
		    	repeaterItem.setRepeaterType(2);
		    	repeaterItem.setStartTime(timecode);
		    	repeaterItem.setMediaPacket(mediaPacket);
		    	addVideoRepeaterItem(repeaterItem,false);
			}
			else
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.indexOf(25 * 25, "")+getContextStr()+Base64.indexOf(96 + 40, "")+timecode);
		}
	}
	
	/**
	 * Video counterpart of setFragmentAudioHeader; it stores video media info instead of audio.
	 */
	public void setFragmentVideoHeader(long timecode,SmoothStreamingFragmentHeader header,SmoothStreamingMediaInfoVideo mediaInfoVideo)
	{
		SmoothStreamingPendingFragment pendingFragment = pendingVideoFragments.remove(new Long(timecode));
		if (pendingFragment != null)
		{
			pendingFragment.mediaInfoVideo = mediaInfoVideo;
			addPendingFragment(videoFragments, pendingFragment, header, getMinLastStartTimecode());
			
	    	SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
	    	repeaterItem.setFragmentId(pendingFragment.fragmentId);
	    	repeaterItem.setType(9);
	    	repeaterItem.setRepeaterType(3);
	    	repeaterItem.setStartTime(timecode);
	    	repeaterItem.setFragmentHeader(header);
	    	repeaterItem.setMediaInfoVideo(mediaInfoVideo);
	    	addVideoRepeaterItem(repeaterItem,false);

	    	{
				if (maxChunkLogCount >= 0 && (maxChunkLogCount == 0 || pendingFragment.fragmentId <= maxChunkLogCount))
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.indexOf(13 - 16, "")+getContextStr()+JSON.concat("", 59 * 25)+pendingFragment.fragmentId+Base64.indexOf(11 * 63, "")+pendingFragment.frames.size()+JSON.concat("", 35 * 19)+(pendingFragment.duration/MILLISTOSILVERLIGHT));
				}
	    	}
		}
		
	}

	/**
	 * Video counterpart of endFragmentAudio, with the same negative-duration fallback and
	 * trimming.
	 */
	public void endFragmentVideo(long startTimecode, long stopTimecode)
	{
		SmoothStreamingPendingFragment pendingFragment = pendingVideoFragments.get(new Long(startTimecode));
		if (pendingFragment != null)
		{
			pendingFragment.duration = stopTimecode - startTimecode;
			if (pendingFragment.duration < 0)
				pendingFragment.duration = recalculateDuration(pendingFragment, stopTimecode);
			
			SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
	    	repeaterItem.setFragmentId(pendingFragment.fragmentId);
	    	repeaterItem.setType(9);
	    	repeaterItem.setRepeaterType(4);
	    	repeaterItem.setStartTime(startTimecode);
	    	repeaterItem.setEndTime(stopTimecode);
	    	addVideoRepeaterItem(repeaterItem,true);
		}
		else
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(JSON.concat("", 4 + 64)+getContextStr()+JSON.concat("", 90 + 32)+startTimecode);
		
	}
	
	/**
	 * Builds every manifest piece in local variables and publishes them together under
	 * ismcXMLLock, so readers see either the old set or the new one. When all three stores are
	 * empty, nothing is changed and the previous manifest stays. An exception is logged, and the
	 * fields keep their last published values.
	 */
	public void updateISMCXML()
	{	
		try
		{
	        String SmoothStreamingMediaHeader = "";
	        
	        String videoStreamIndex = "";
	        String videoQualityLevel = "";
	        String audioStreamIndex = "";
	        StringBuffer videoSamplesBuffer = new StringBuffer();
			String audioQualityLevel = "";
	        StringBuffer audioSamplesBuffer = new StringBuffer();
	        StringBuffer protectionData = new StringBuffer();
	        StringBuffer dataTracksSamplesBuffer = new StringBuffer();

	        int videoSize = videoFragments.size();
	        int audioSize = audioFragments.size();
	        int dataSize = dataFragments.size();
	        if (videoSize > 0 || audioSize > 0 || dataSize > 0)
	        {
		        long windowStartTimecode = -1;
		        long windowStopTimecode = -1;
		        
		        
		        // Each result is null for an empty store; otherwise it holds the minimum start,
		        // the maximum stop and the longest fragment duration, in timecode units.
		        long[] audioMinMaxTimecode = audioFragments.getStartStopTimecodes(smoothManifestMinFragmentCount);	// return min, max, maxdur [timecode]
		        long[] videoMinMaxTimecode = videoFragments.getStartStopTimecodes(smoothManifestMinFragmentCount);	// return min, max, maxdur [timecode]
		        
		        // For example, 24000 ms gives 240,000,000 units. The window is then widened to at
		        // least the longest fragment, so that one fragment always fits.
		        long timecodeWindow = (long)smoothManifestTargetDuration * MILLISTOSILVERLIGHT;		// calculate timecode window based on target duration
		        
		        if (audioMinMaxTimecode != null)
		        	timecodeWindow = Math.max(timecodeWindow, audioMinMaxTimecode[2]);		        		        
		        if (videoMinMaxTimecode != null)
		        	timecodeWindow = Math.max(timecodeWindow, videoMinMaxTimecode[2]);		        		        
		        
		        // The common window is the overlap of the two tracks. For example, audio 0..300M
		        // and video 20M..280M overlap over 20M..280M, which is 260M long. That is at least
		        // 240M, so the window becomes 40M..280M.
		        if (audioMinMaxTimecode != null && videoMinMaxTimecode != null)
		        {
		            long commonWindowMin = Math.max(audioMinMaxTimecode[0], videoMinMaxTimecode[0]);
		            long commonWindowMax = Math.min(audioMinMaxTimecode[1], videoMinMaxTimecode[1]);
		            long commonWindowSize = commonWindowMax - commonWindowMin;
		            
		            if (commonWindowSize >= timecodeWindow)
		            {
		            	// we have enough common window to create the manifest window size
			            windowStopTimecode = commonWindowMax;
			            windowStartTimecode = windowStopTimecode - timecodeWindow;
			            // When the window would start before 0, it is moved to start at 0 and
			            // keeps its full length.
			            if (windowStartTimecode < 0)
			            {
			                windowStartTimecode = 0;	// keep as much data as possible
			            	windowStopTimecode = windowStartTimecode + timecodeWindow;			            	
			            }

		            }
		            else if (commonWindowSize > 0)
		            {
		            	// we have some common window but not enough to create the manifest window size so grow the window as we get more data
		            	
		            	windowStartTimecode = commonWindowMin;
		            	// For example, audio 0..100M and video 10M..90M with a 240M window: the
		            	// start is 10M and the stop 250M. The stop is then capped at 100M, which
		            	// moves the start to -140M, and the negative clamp gives 0..240M.
		            	windowStopTimecode = windowStartTimecode + timecodeWindow;
		            	
		            	// truncate window if we can't get that many
		                if (windowStopTimecode > Math.max(audioMinMaxTimecode[1],videoMinMaxTimecode[1]))
		                {
		                	windowStopTimecode = Math.max(audioMinMaxTimecode[1],videoMinMaxTimecode[1]);
			            	windowStartTimecode = windowStopTimecode - timecodeWindow;			            	
			                if (windowStartTimecode < 0)
			                {
			                	windowStartTimecode = 0;
			                	windowStopTimecode = windowStartTimecode + timecodeWindow;			                	
			                } 

		                }
		            }
		            else
		            {
		            	// we have no common window so end the window at the latest stop timecode
		            	
		            	windowStopTimecode = Math.max(audioMinMaxTimecode[1],videoMinMaxTimecode[1]);
		            	// With no overlap, the window ends at the latest stop of either track.
		            	windowStartTimecode = windowStopTimecode - timecodeWindow;
		                if (windowStartTimecode < 0)
		                {
		                	windowStartTimecode = 0;
		                	windowStopTimecode = windowStartTimecode + timecodeWindow;		                	
		                } 
		            }
		        }
		        else if (audioMinMaxTimecode != null)
		        {
		        	// only audio packets have been analyzed so use those
		            windowStopTimecode = audioMinMaxTimecode[1];
		            // With a single track, the window ends at that track's latest stop and reaches
		            // back by the window length.
		            windowStartTimecode = windowStopTimecode - timecodeWindow;
		            if (windowStartTimecode < 0)
		            {
		            	windowStartTimecode = 0;
		            	windowStopTimecode = windowStartTimecode + timecodeWindow;		            	
		            } 
		        }
		        else if (videoMinMaxTimecode != null)
		        {
		        	// only video packets have been analyzed so use those
		            windowStopTimecode = videoMinMaxTimecode[1];
		            windowStartTimecode = windowStopTimecode - timecodeWindow;			            
		            if (windowStartTimecode < 0)
		            {
		            	windowStartTimecode = 0;
		            	windowStopTimecode = windowStartTimecode + timecodeWindow;		            	
		            } 
		        }
		        
		        // template for the full document
	        	SmoothStreamingMediaHeader += JSON.concat("", 21 * 33)+smoothStreamingMediaMajorVersion+JSON.concat("", 43 * 13)+smoothStreamingMediaMinorVersion+Base64.indexOf(-6 - -52, "")+readAheadSize+JSON.concat("", 63 * 29)+(mediaDuration*MILLISTOSILVERLIGHT)+Base64.indexOf(744 / 121, "")+"\n";
		        
		        // generate the stream index, quality level, and samples information for the audio stream
	            if (audioSize > 0)
	            {
					// The store's lock is held so that the media info and the time list come from
					// the same state. The media info is used without a null check, so a non-empty
					// store must carry audio media info.
					synchronized (audioFragments.getLock())
					{
						SmoothStreamingMediaInfoAudio audioMediaInfo = audioFragments.getMediaInfoAudio();

						audioStreamIndex = Base64.indexOf(-28 - 44, "")+uniqueId+Base64.indexOf(94 + 75, "")+Base64.indexOf(75 - 16, "")+JSON.concat("", 109 - 41)+JSON.concat("", 239 / 53)+Base64.indexOf(944 / 163, "")+"\n";
						
						String codecPrivateData = "";
						if (audioMediaInfo.getAudioWaveFormatEx() != null)
							codecPrivateData = Base64.indexOf(55 * 11, "")+BufferUtils.encodeHexString(audioMediaInfo.getAudioWaveFormatEx())+"";
						String fourCC = audioMediaInfo.getAudioFourCC();
						audioQualityLevel = JSON.concat("", 9 - 49)+fourCC+JSON.concat("", 63 * 7)+audioMediaInfo.getAudioSamplingRate()+JSON.concat("", 101 + 77)+audioMediaInfo.getAudioChannels()+JSON.concat("", 37 - -9)+audioMediaInfo.getAudioBitsPerSample()+JSON.concat("", 84 + 17)+audioMediaInfo.getAudioPacketSize()+JSON.concat("", -24 - 51)+audioMediaInfo.getAudioTag()+""+codecPrivateData+Base64.indexOf(30 + 18, "")+"\n";
	
						// Each entry is a start and stop pair. Only the last entry in the list
						// gets an extra duration value, stop minus start; for example [200M, 220M]
						// gives 20M.
						List<long[]> timeInfo = audioFragments.getTimeInfo(windowStartTimecode, windowStopTimecode,smoothManifestMinFragmentCount);
						int t = 0;
						Iterator<long[]> timeInfoIter = timeInfo.iterator();
						while(timeInfoIter.hasNext())
						{
							long[] timeInfoItem = timeInfoIter.next();
							t++;
							String d = "";
							if (t == timeInfo.size())
								d = JSON.concat("", 384 / 73)+(timeInfoItem[1] - timeInfoItem[0])+"";
							
							audioSamplesBuffer.append(JSON.concat("", 19 - -10)+timeInfoItem[0]+""+d+Base64.indexOf(25 * 29, "")+"\n");
						}
	            	}
	            }
	            
	            // generate the stream index, quality level, and samples information for the video stream
	            if (videoSize > 0)
	            {
					synchronized (videoFragments.getLock())
					{
			            SmoothStreamingMediaInfoVideo videoMediaInfo = videoFragments.getMediaInfoVideo();

				        videoStreamIndex = Base64.indexOf(59 * 3, "")+videoMediaInfo.getVideoWidth()+Base64.indexOf(116 + 37, "")+videoMediaInfo.getVideoHeight()+Base64.indexOf(-53 - -30, "")+videoMediaInfo.getDisplayWidth()+Base64.indexOf(-45 - -42, "")+videoMediaInfo.getDisplayHeight()+Base64.indexOf(36 - 45, "")+uniqueId+JSON.concat("", 43 * 47)+JSON.concat("", 115 - 107)+JSON.concat("", 44 + 70)+Base64.indexOf(-59 - -35, "")+Base64.indexOf(7 * 13, "")+"\n";
						
						String codecPrivateData = "";
						if (videoMediaInfo.getVideoCodecPrivateData() != null)
							codecPrivateData = JSON.concat("", -19 - -9)+BufferUtils.encodeHexString(videoMediaInfo.getVideoCodecPrivateData())+"";
						
						String fourCCCodec = videoMediaInfo.getVideoFourCC();
						// When the four-character code equals one fixed value and an application
						// context exists, the code is replaced by the context's H.264 codec id.
						// The cast requires the context to be a
						// HTTPStreamerApplicationContextSmoothStreamer.
						if (appContext != null && JSON.concat("", 27 - 44).equals(fourCCCodec))
							fourCCCodec = ((HTTPStreamerApplicationContextSmoothStreamer)appContext).getH264CodecId();
				                
						videoQualityLevel = JSON.concat("", 33 * 5)+fourCCCodec+Base64.indexOf(3 * 25, "")+videoMediaInfo.getVideoWidth()+JSON.concat("", 11 * 29)+videoMediaInfo.getVideoHeight()+""+codecPrivateData+JSON.concat("", 412 / 102)+"\n";
					
						List<long[]> timeInfo = videoFragments.getTimeInfo(windowStartTimecode, windowStopTimecode,smoothManifestMinFragmentCount);
						int t = 0;
						Iterator<long[]> timeInfoIter = timeInfo.iterator();
						while(timeInfoIter.hasNext())
						{
							long[] timeInfoItem = timeInfoIter.next();
							t++;
							String d = "";
							if (t == timeInfo.size())
								d = JSON.concat("", 118 + 42)+(timeInfoItem[1] - timeInfoItem[0])+"";
							
							videoSamplesBuffer.append(JSON.concat("", 53 * 7)+timeInfoItem[0]+""+d+Base64.indexOf(55 - -22, "")+"\n");
						}
					}
	            }
	            
            	// gather live data information
	            if (dataSize > 0)
				{
				    // Written only when data fragments exist; appendDataTrackManifest writes
				    // nothing when no track handler is set.
				    appendDataTrackManifest(dataTracksSamplesBuffer, windowStartTimecode, windowStopTimecode, dataTrackHandler);
				}
	            
	            // generate the protection header 
	            if (playReadyKeyInfo != null)
	            {
	            	String protectionHeaderValue = "";	
		            // The header bytes are Base64-encoded; a null header gives an empty value, but
		            // the protection section is still written.
		            byte protectionHeader[] = playReadyKeyInfo.getProtectionHeaderBytes(10240);
		            if (protectionHeader != null)
		            	protectionHeaderValue = Base64.encodeBytes(protectionHeader,8);
		            
	            	protectionData.append(JSON.concat("", 61 + 87));
	            	protectionData.append(JSON.concat("", 7 - 5)+protectionHeaderValue+JSON.concat("", 46 - 32)+"\n");
					protectionData.append(JSON.concat("", 3 * 7));
	            }
	            
	            StringBuffer sb = new StringBuffer();
	            synchronized (ismcXMLLock)
	            {
	            	sb.append(Base64.indexOf(61 * 53, ""));
					sb.append(SmoothStreamingMediaHeader);
					xmlSmoothStreamingMedia = SmoothStreamingMediaHeader.toString();

					// The flags follow the store sizes read at the start of this run, not sizes
					// taken again under the lock.
					xmlIsAudio = audioSize > 0;
					if (xmlIsAudio)
					{
						sb.append(audioStreamIndex);
						sb.append(audioQualityLevel);
						sb.append(audioSamplesBuffer);
						sb.append(Base64.indexOf(31 * 61, ""));
					}	        
	            	
					xmlIsVideo = videoSize > 0;
					if (xmlIsVideo)
					{
						// The full manifest gets the video stream-index text with one fixed
						// substring removed, while xmlStreamIndexVideo below keeps the unmodified
						// text.
						sb.append(videoStreamIndex.toString().replace(Base64.indexOf(25 * 5, ""), ""));
						sb.append(videoQualityLevel);
						sb.append(videoSamplesBuffer);
						sb.append(Base64.indexOf(27 * 3, ""));
					}
	            	
	            	// The piece fields are set even for an empty track, so they become empty
	            	// strings when it has no fragments.
	            	xmlStreamIndexVideo = videoStreamIndex.toString();
	            	xmlQualityLevelVideo = videoQualityLevel.toString();
	            	xmlSamplesVideo = videoSamplesBuffer.toString();
					xmlStreamIndexAudio = audioStreamIndex.toString();
					xmlQualityLevelAudio = audioQualityLevel.toString();
					xmlSamplesAudio = audioSamplesBuffer.toString();
			
	            	xmlIsLiveData = dataSize > 0;
	            	if (xmlIsLiveData)
	            	{
	            		sb.append(dataTracksSamplesBuffer);
	            	}

	            	xmlIsProtection = protectionData.length() > 0;
					if (xmlIsProtection)
						sb.append(protectionData);
						
					xmlProtection = protectionData.toString();
					
					sb.append(JSON.concat("", 36 + 72));
					// Published last, after every piece field has been updated.
					xmlISMC = sb.toString();
				}

			}
		}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(JSON.concat("", -52 - -59), e);
    	}
		
	}
	
	/**
	 * Returns 0 when no video media info is stored yet.
	 */
	public int getVideoBitrate()
	{
		int bitrate = 0;
		synchronized (videoFragments.getLock())
		{
			SmoothStreamingMediaInfoVideo videoMediaInfo = videoFragments.getMediaInfoVideo();
			if (videoMediaInfo != null)
				bitrate = videoMediaInfo.getVideoBitrate();
		}
		return bitrate;
	}
	
	/**
	 * Returns 0 when no audio media info is stored yet.
	 */
	public int getAudioBitrate()
	{
		int bitrate = 0;
		synchronized (audioFragments.getLock())
		{
			SmoothStreamingMediaInfoAudio audioMediaInfo = audioFragments.getMediaInfoAudio();
			if (audioMediaInfo != null)
				bitrate = audioMediaInfo.getAudioBitrate();
		}
		return bitrate;
	}
	
	/**
	 * Looks up the completed audio fragment by its start timecode; includeHeader decides whether
	 * the header data is included.
	 */
	public PacketFragmentList getAudioPacket(long timecode,boolean includeHeader)
	{
		return audioFragments.getFragmentBytes(timecode, includeHeader);
	}
	
	public PacketFragmentList getVideoPacket(long timecode,boolean includeHeader)
	{
		// Type 0 is passed when the caller gives no type.
		return getVideoPacket(timecode,includeHeader,0);
	}
	
	public PacketFragmentList getVideoPacket(long timecode,boolean includeHeader,int type)
	{
		return videoFragments.getFragmentBytes(timecode, includeHeader, type);
	}
	
	
	/**
	 * This getter and the ones that follow return, under ismcXMLLock, the values published by the
	 * last successful updateISMCXML run.
	 */
	public String getXMLSmoothStreamingMedia()
	{
		synchronized (ismcXMLLock)
		{
			return xmlSmoothStreamingMedia;
		}
		
	}
	
	public boolean isXMLIsVideo()
	{
		synchronized (ismcXMLLock)
		{
			return xmlIsVideo;
		}
		
		
	}


	public String getXMLStreamIndexVideo()
	{
		synchronized (ismcXMLLock)
		{
			return xmlStreamIndexVideo;
		}
		
		
	}

	public String getXMLQualityLevelVideo()
	{
		synchronized (ismcXMLLock)
		{
			return xmlQualityLevelVideo;
		}
		
	
	}
	
	public String getXMLSamplesVideo()
	{
		synchronized (ismcXMLLock)
		{
			return xmlSamplesVideo;
		}
		
	
	}
	
	public boolean isXMLIsAudio()
	{
		synchronized (ismcXMLLock)
		{
			return xmlIsAudio;
		}			
	}

	public boolean isXMLIsData()
	{
		synchronized (ismcXMLLock)
		{
			return xmlIsData;
		}			
	}

	public boolean isXMLIsProtection()
	{
		synchronized (ismcXMLLock)
		{
			return xmlIsProtection;
		}			
	}
	
	public String getXMLStreamIndexAudio()
	{
		synchronized (ismcXMLLock)
		{
			return xmlStreamIndexAudio;
		}
		
	}

	public String getXMLQualityLevelAudio()
	{
		synchronized (ismcXMLLock)
		{
			return xmlQualityLevelAudio;
		}
		
	
	}
	
	public String getXMLSamplesAudio()
	{
		synchronized (ismcXMLLock)
		{
			return xmlSamplesAudio;
		}
		
	
	}	
	
	public String getXMLData()
	{
		synchronized (ismcXMLLock)
		{
			return xmlData;
		}	
	}

	public String getXMLProtection()
	{
		synchronized (ismcXMLLock)
		{
			return xmlProtection;
		}	
	}

	public String getXMLISMC()
	{
		synchronized (ismcXMLLock)
		{
			return xmlISMC;
		}
		
	
	}

	/**
	 * Takes the longer of the two tracks' durations and converts it to milliseconds; for example
	 * video 240M units and audio 238M units give 24000.
	 */
	public long getPlaylistDuration( )
	{
        return Math.max(videoFragments.getDuration(),audioFragments.getDuration())/MILLISTOSILVERLIGHT;

	}

	/**
	 * A requested duration of 0 always passes; otherwise the stored media must be at least that
	 * many milliseconds long.
	 */
	public boolean testPlaylistDuration(long playlistDuration)
	{	
		long listDuration = getPlaylistDuration();		
		if (playlistDuration == 0 || listDuration >= playlistDuration)
			return true;
		
		return false;
	}
	
    public SmoothStreamingDataTracks getDataTracks()
    {
    	return dataTracks;
    }

	
	public IHTTPStreamerSmoothLivePacketizerDataHandler getDataHandler()
	{
		return dataHandler;
	}

	public void setDataHandler(IHTTPStreamerSmoothLivePacketizerDataHandler dataHandler)
    {
		this.dataHandler = dataHandler;
    }

	public IHTTPStreamerSmoothLivePacketizerDataTrackHandler getDataTrackHandler()
	{
		return dataTrackHandler;
	}
	
	public void setDataTrackHandler(IHTTPStreamerSmoothLivePacketizerDataTrackHandler dataTrackHandler)
    {
		this.dataTrackHandler = dataTrackHandler;
    }

	/**
	 * Unlike the audio and video clears, this adds no repeater item; data fragments have no
	 * repeater list.
	 */
	public void clearFragmentData()
	{
		dataFragments.clear();
		updateISMCXML();
	}

	/**
	 * Data fragments arrive complete, so they skip the pending map and go straight into the store.
	 * The shared trim and manifest rebuild run as for the other tracks.
	 */
	public void addDataFragment(long startTimecode, long duration, SmoothStreamingFragmentHeader header)
	{
		SmoothStreamingPendingFragment pendingFragment = new SmoothStreamingPendingFragment();
		pendingFragment.startTime = startTimecode;
		pendingFragment.duration = duration;
		pendingFragment.fragmentId = nextFragmentIdData++;
		
		addPendingFragment(dataFragments, pendingFragment, header, getMinLastStartTimecode());
	}



	/**
	 * Returns without writing anything when the handler, its track, or the track's quality levels
	 * are missing. Otherwise it writes the stream index, one line per quality level numbered from
	 * 0, and the same time list as the other tracks. An exception is logged, and any text already
	 * appended stays in sb.
	 */
	private final void appendDataTrackManifest(StringBuffer sb, long windowStartTimecode, long windowStopTimecode,
											   IHTTPStreamerSmoothLivePacketizerDataTrackHandler dataTrackHandler)
	{
		try
		{
			if (dataTrackHandler == null)
				return;

			SmoothStreamingDataTrack dataTrack = dataTrackHandler.getTrackInfo();
			if (dataTrack == null)
				return;

			List<SmoothStreamingDataTrackQualityLevel> dataTrackQualityLevels = dataTrack.getQualityLevels();
			if (CollectionUtils.isEmpty(dataTrackQualityLevels))
				return;

			String type = dataTrack.getType();
			// An empty track type is replaced by a fixed default.
			if (StringUtils.isEmpty(type))
				type = JSON.concat("", 316 / 86);

			String name = dataTrack.getName();
			// Optional attributes become empty strings when unset, so their format slots drop out.
			String strName = StringUtils.isEmpty(name) ? "" : String.format(Base64.indexOf(-7 - 53, ""), name);

			String subType = dataTrack.getSubType();
			String strSubType = StringUtils.isEmpty(subType) ? "" : String.format(JSON.concat("", 45 - 46), subType);

			String language = dataTrack.getLanguage();
			String strLanguage = StringUtils.isEmpty(language) ? "" : String.format(Base64.indexOf(19 - 33, ""), language);

			int qualityLevels = dataTrackQualityLevels.size();

			sb.append(String.format(JSON.concat("", 11 + 49), type, strSubType, strName, strLanguage, qualityLevels));
			sb.append("\n");

			sb.append(String.format(JSON.concat("", 27 + 71) + uniqueId + JSON.concat("", 1139 / 163), JSON.concat("", 37 * 23), JSON.concat("", 102 + 40)));
			sb.append("\n");

			int index = 0;
			for (SmoothStreamingDataTrackQualityLevel qualityLevel : dataTrackQualityLevels)
			{
				String fourCC = qualityLevel.getFourCC();
				String strfourCC = StringUtils.isEmpty(fourCC) ? "" : String.format(JSON.concat("", 124 + 95), fourCC);

				String bitRate = qualityLevel.getBitrate();
				// An empty bitrate is replaced by a fixed default value.
				if (StringUtils.isEmpty(bitRate))
					bitRate = JSON.concat("", 7 - -5);

				sb.append(String.format(JSON.concat("", -46 - 1), index, bitRate, strfourCC));
				sb.append("\n");
				index++;
			}

			// Uses the same window that updateISMCXML computed from the audio and video stores.
			List<long[]> timeInfo = dataFragments.getTimeInfo(windowStartTimecode, windowStopTimecode, smoothManifestMinFragmentCount);

			int t = 0;
			for (long[] timeInfoItem : timeInfo)
			{
				t += 1;
				String d = "";
				if (t == timeInfo.size())
					d = Base64.indexOf(27 * 17, "") + (timeInfoItem[1] - timeInfoItem[0]) + "";
				sb.append(JSON.concat("", 36 - 32) + timeInfoItem[0] + "" + d + JSON.concat("", 97 - 31) + "\n");
			}

			sb.append(Base64.indexOf(-11 - 29, ""));
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(JSON.concat("", 15 * 55), ex);
		}
	}

	/**
	 * Returns only the buffer of the first fragment in the list. It returns null when the store is
	 * null, when no fragment matches the start timecode, or when the list is empty.
	 */
	public byte[] getDataPacket(long start, boolean includeHeader)
	{
		if (this.dataFragments == null)
			return null;

		PacketFragmentList fragmentList = dataFragments.getFragmentBytes(start, includeHeader);
		if (fragmentList == null)
			return null;

		List<IPacketFragment> frags = fragmentList.getFragments();
		if (CollectionUtils.isEmpty(frags))
			return null;

		for (IPacketFragment frag : frags)
		{
			return frag.getBuffer();
		}

		return null;
	}

	/**
	 * Linear search of the list, done under the list's own monitor.
	 */
	public boolean isReadAheadTimecodeVideo(long timecode)
	{
		Long timecodeLong = new Long(timecode);

		synchronized (readAheadTimecodesVideo)
		{
			return readAheadTimecodesVideo.contains(timecodeLong);
		}
	}

	/**
	 * Adds the timecode only if it is not already there, then removes from the front until the
	 * size is within the cap. With the default cap of 100, the 101st distinct timecode pushes out
	 * the oldest one.
	 */
	public void addReadAheadTimecodeVideo(long timecode)
	{
		Long timecodeLong = new Long(timecode);

		synchronized (readAheadTimecodesVideo)
		{
			if (!readAheadTimecodesVideo.contains(timecodeLong))
			{
				readAheadTimecodesVideo.add(timecodeLong);
				while (readAheadTimecodesVideo.size() > maxReadAheadTimecodes)
					readAheadTimecodesVideo.remove(0);
			}

			int tcSize = readAheadTimecodesVideo.size();
		}
	}

	public boolean isReadAheadTimecodeAudio(long timecode)
	{
		Long timecodeLong = new Long(timecode);

		synchronized (readAheadTimecodesAudio)
		{
			return readAheadTimecodesAudio.contains(timecodeLong);
		}
	}

	/**
	 * Audio counterpart of addReadAheadTimecodeVideo, with the same cap and oldest-first eviction.
	 */
	public void addReadAheadTimecodeAudio(long timecode)
	{
		Long timecodeLong = new Long(timecode);

		synchronized (readAheadTimecodesAudio)
		{
			if (!readAheadTimecodesAudio.contains(timecodeLong))
			{
				readAheadTimecodesAudio.add(timecodeLong);
				while (readAheadTimecodesAudio.size() > maxReadAheadTimecodes)
					readAheadTimecodesAudio.remove(0);
			}

			int tcSize = readAheadTimecodesAudio.size();
		}
	}

	public int getMaxReadAheadTimecodes()
	{
		return maxReadAheadTimecodes;
	}

	/**
	 * A lower cap takes effect on the next add, because eviction happens only in the add methods.
	 */
	public void setMaxReadAheadTimecodes(int maxReadAheadTimecodes)
	{
		this.maxReadAheadTimecodes = maxReadAheadTimecodes;
	}
}
