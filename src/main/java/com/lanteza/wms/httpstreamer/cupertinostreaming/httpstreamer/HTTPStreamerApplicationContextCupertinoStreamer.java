/*
 * Holds the Cupertino (m3u8 playlist) streaming settings for one application and passes VOD
 * lifecycle events on to registered listeners. init loads most settings from the application
 * properties, falling back to each field's current value, then derives a few values from what it
 * read; the getters and setters expose the results afterwards. Some settings are tri-state ints
 * where 0 means unset, and the getters work out the effective value from extXVersion each time
 * they are called. VOD listeners live in a set guarded by its own lock; each notify method copies
 * the set under that lock, then calls the listeners outside it, logging and skipping any that
 * throw.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Adds Cupertino-specific playlist, caching and listener state on top of
 * HTTPStreamerApplicationContextBase; the accessors return whatever init loaded or a setter last
 * stored.
 */
public class HTTPStreamerApplicationContextCupertinoStreamer extends HTTPStreamerApplicationContextBase {
	
	/**
	 * Declared defaults; most are copied into the matching instance fields below, so changing one
	 * here also changes the fallback that init uses when a property is absent.
	 */
	public static final boolean DEFAULT_PACKETIZEALLSTREAMSASTS = false;
	public static final int DEFAULT_BITRATEADJUSTMENTFACTOR = 100;
	public static final int DEFAULT_MAXCALCULATEDAUDIOBITRATE = 0;
	public static final int DEFAULT_DEFAULTAUDIOBITRATE = 64000;
	public static final int DEFAULT_MAXCALCULATEDVIDEOBITRATE = 0;
	public static final int DEFAULT_DEFAULTVIDEOBITRATE = 250000;
	public static final boolean DEFAULT_AUTOCREATEMULTIBITRATEPLAYLIST = false;
	public static final String DEFAULT_CACHECONTROLPLAYLIST = "";
	public static final String DEFAULT_CACHECONTROLENCKEY = "";
	public static final String DEFAULT_CACHECONTROLMEDIACHUNK = "";
	public static final boolean DEFAULT_ENABLEDATAEVENTS = true;
	public static final boolean DEFAULT_CREATEKEYFRAMEONLYPLAYLIST = false;
	public static final boolean DEFAULT_USECALCULATEDVIDEOBITRATE = true;
	public static final boolean DEFAULT_USECALCULATEDAUDIOBITRATE = true;
	public static final boolean DEFAULT_CALCULATEPLAYLISTBITRATES = true;
	public static final boolean DEFAULT_CALCULATECODECS = true;
	public static final boolean DEFAULT_CALCULATERESOLUTION = true;
	public static final boolean DEFAULT_RELATIVEPLAYLISTPLAYLISTS = true;
	public static final boolean DEFAULT_RELATIVEPLAYLISTITEMS = true;
	public static final boolean DEFAULT_FLOATINGPOINTDURATIONS = false;
	public static final int DEFAULT_CUPERTINOCODECSTRINGFORMATID = 1;
	public static final boolean DEFAULT_SETPLAYLISTNAMETOSTREAMNAME = true;
	public static final boolean DEFAULT_ONCHUNKSTARTRESETCOUNTER = true;
	public static final boolean DEFAULT_ENABLEEXTXVERSIONINMASTERPLAYLIST = true;
	public static final boolean DEFAULT_ENABLEEXTXALLOWCACHE = true;
	public static final boolean DEFAULT_ENABLEAVERAGEBANDWIDTH = false;
	public static final boolean DEFAULT_ENABLEEXTXINDEPENDENTSEGMENTS = false;
	public static final boolean DEFAULT_RETURN_EMPTYPLAYLIST_ON_STREAM_NOT_FOUND = false;
	/**
	 * Default for httpStreamNotFoundReturnCode; 404 is the standard HTTP Not Found status.
	 */
	public static final int DEFAULT_STREAM_NOT_FOUND_HTTP_ERROR_CODE = 404;
	public static final boolean DEFAULT_ENABLEDISCONTINUITY = true;
	public static final boolean DEFAULT_ENABLEDISCONTINUITYSEQ = false;
	public static final boolean DEFAULT_ENABLEPROGRAMDATETIME = false;

	/**
	 * Values extXVersion is compared against: version 4 and above switches getCodecStringFormatId
	 * to format 2, and version 3 and above turns on floating-point durations when that setting is
	 * unset.
	 */
	public final static int EXTXVERSION3 = 3;
	public final static int EXTXVERSION4 = 4;
	public final static int EXTXVERSION5 = 5;
	public final static int EXTXVERSION6 = 6;
	public final static int EXTXVERSION7 = 7;
	
	/**
	 * With this default of 3, a context with neither setting configured reports floating-point
	 * durations as enabled and codec string format 1.
	 */
	public final static int EXTXVERSIONDEFAULT =  EXTXVERSION3;

	/**
	 * Instance settings start from the DEFAULT_ constants or literal values; init replaces them
	 * when the matching property exists, and setters may change them later.
	 */
	private boolean autoCreateMultibitratePlaylist = DEFAULT_AUTOCREATEMULTIBITRATEPLAYLIST;
	private boolean createKeyFrameOnlyPlaylist = DEFAULT_CREATEKEYFRAMEONLYPLAYLIST;
	private boolean useCalculatedVideoBitrate = DEFAULT_USECALCULATEDVIDEOBITRATE;
	private boolean useCalculatedAudioBitrate = DEFAULT_USECALCULATEDAUDIOBITRATE;
	private boolean calculatePlaylistBitrates = DEFAULT_CALCULATEPLAYLISTBITRATES;
	private boolean calculateCodecs = DEFAULT_CALCULATECODECS;
	private boolean calculateResolution = DEFAULT_CALCULATERESOLUTION;
	private boolean relativePlaylistPlaylists = DEFAULT_RELATIVEPLAYLISTPLAYLISTS;
	private boolean relativePlaylistItems = DEFAULT_RELATIVEPLAYLISTITEMS;
	/**
	 * Playlist protocol version; getCodecStringFormatId and isFloatingPointDurations read it on
	 * every call, so a later setExtXVersion still changes their results while their own settings
	 * are 0.
	 */
	private int extXVersion = EXTXVERSIONDEFAULT;
	private boolean enableDataEvents = DEFAULT_ENABLEDATAEVENTS;
	private boolean onChunkStartResetCounter = DEFAULT_ONCHUNKSTARTRESETCOUNTER;
	private int defaultVideoBitrate = DEFAULT_DEFAULTVIDEOBITRATE;
	private int defaultAudioBitrate = DEFAULT_DEFAULTAUDIOBITRATE;
	private int maxCalculatedAudioBitrate = DEFAULT_MAXCALCULATEDAUDIOBITRATE;
	private int maxCalculatedVideoBitrate = DEFAULT_MAXCALCULATEDVIDEOBITRATE;
	private int bitrateAdjustmentFactor = DEFAULT_BITRATEADJUSTMENTFACTOR;
	private String playlistHostDomain = null;
	private String playlistHostProtocol = Base64.indexOf(100 + 56, "");
	private String cacheControlPlaylist = JSON.concat("", 1102 / 228);
	private String cacheControlEncKey = Base64.indexOf(25 * 43, "");
	private String cacheControlMediaChunk = Base64.indexOf(108 + 121, "");
	private String chunklistName = Base64.indexOf(292 / 67, "");
	private String subtitleListName = JSON.concat("", 49 - 34);
	private String subtitleChunkListName = Base64.indexOf(51 * 63, "");
	private String subtitleGroupName = Base64.indexOf(60 + 113, "");
	/**
	 * Stays null unless init or a setter supplies a value; the playlist type strings below behave
	 * the same way and are passed through without validation.
	 */
	private String closedCaptionValue = null;
	private String dvrPlaylistType = null;
	private String livePlaylistType = null;
	private String vodPlaylistType = null;
	/**
	 * enableOnEncKey starts false and preciseStartValue starts true; init can override both.
	 */
	private boolean enableOnEncKey = false;
	private boolean preciseStartValue = true;
	/**
	 * Tri-state: 0 means not configured, a positive value forces floating-point durations on and a
	 * negative value forces them off; isFloatingPointDurations resolves 0 against extXVersion.
	 */
	private int floatingPointDurations = 0;
	/**
	 * 0 means not configured, and getCodecStringFormatId then derives 1 or 2 from extXVersion; any
	 * other value is returned as stored.
	 */
	private int codecStringFormatId = 0;
	private boolean packetizeAllStreamsAsTS = DEFAULT_PACKETIZEALLSTREAMSASTS;
	/**
	 * Tri-state set by init: 0 when the property is absent, 1 for true, -1 for false;
	 * getVODPlaylistAllowCaching returns the raw int.
	 */
	private int vodPlaylistAllowCaching = 0;
	private boolean setPlaylistNameToStreamName = DEFAULT_SETPLAYLISTNAMETOSTREAMNAME;
	/**
	 * -1 unless a property or setPlaylistProgramId supplies another value.
	 */
	private int playlistProgramId = -1;
	private boolean enableExtXVersionInMasterPlaylist = DEFAULT_ENABLEEXTXVERSIONINMASTERPLAYLIST;
	private boolean enableExtXAllowCache = DEFAULT_ENABLEEXTXALLOWCACHE;
	private boolean enableAverageBandwidth = DEFAULT_ENABLEAVERAGEBANDWIDTH;
	private boolean enableExtXIndependentSegments = DEFAULT_ENABLEEXTXINDEPENDENTSEGMENTS;
	private boolean returnEmptyPlaylistOnStreamNotFound = DEFAULT_RETURN_EMPTYPLAYLIST_ON_STREAM_NOT_FOUND;
	/**
	 * Public, unlike the other settings, so it can be read or assigned directly as well as through
	 * its accessors.
	 */
	public int httpStreamNotFoundReturnCode = DEFAULT_STREAM_NOT_FOUND_HTTP_ERROR_CODE;
	private boolean enableDiscontinuity = DEFAULT_ENABLEDISCONTINUITY;
	/**
	 * Zero unless configured; stored and returned as is, with no unit applied in this class.
	 */
	private int firstChunkRequestDelay = 0;
	private boolean enableDiscontinuitySeq = DEFAULT_ENABLEDISCONTINUITYSEQ;
	private boolean enableProgramDateTime = DEFAULT_ENABLEPROGRAMDATETIME;
	
	/**
	 * Registered VOD listeners; every access synchronizes on this set. Because it is a HashSet,
	 * duplicate registrations collapse into one entry and notification order is unspecified.
	 */
	private Set<IHTTPStreamerCupertinoVODActionNotify> vodActionListeners = new HashSet<IHTTPStreamerCupertinoVODActionNotify>();

	/**
	 * Loads the configuration after the base init. Each read passes the field's current value as
	 * its fallback, so an absent key leaves the declared default in place; the order of reads
	 * matters only for the values derived at the end.
	 */
	public void init(IApplicationInstance appInstance, HTTPStreamerItem streamerItem)
	{
		// Runs before any property is read, so the inherited fields used as fallbacks below hold
		// the values left by the base init.
		super.init(appInstance, streamerItem);

		WMSProperties wmsProperties = getProperties();

		// Replaces the inherited HTTP-sessions-per-TCP-session limit only when the property is
		// present.
		super.maxHTTPSessionsPerTCPSession = wmsProperties.getPropertyInt(Base64.indexOf(78 + 101, ""), super.maxHTTPSessionsPerTCPSession);

		// Bitrate defaults and caps; without properties these stay at 250000 and 64000 for the
		// video and audio default bitrates and at 0 for both caps.
		defaultVideoBitrate = wmsProperties.getPropertyInt(Base64.indexOf(33 * 45, ""), defaultVideoBitrate);
		maxCalculatedVideoBitrate = wmsProperties.getPropertyInt(Base64.indexOf(122 - 42, ""), maxCalculatedVideoBitrate);
		defaultAudioBitrate = wmsProperties.getPropertyInt(Base64.indexOf(17 + 117, ""), defaultAudioBitrate);
		maxCalculatedAudioBitrate = wmsProperties.getPropertyInt(JSON.concat("", 63 * 17), maxCalculatedAudioBitrate);
		// The adjustment factor stays at 100 when unset.
		bitrateAdjustmentFactor = wmsProperties.getPropertyInt(Base64.indexOf(17 * 27, ""), bitrateAdjustmentFactor);
		autoCreateMultibitratePlaylist = wmsProperties.getPropertyBoolean(Base64.indexOf(87 + 105, ""), autoCreateMultibitratePlaylist);
		createKeyFrameOnlyPlaylist = wmsProperties.getPropertyBoolean(JSON.concat("", 396 / 108), createKeyFrameOnlyPlaylist);
		useCalculatedVideoBitrate = wmsProperties.getPropertyBoolean(Base64.indexOf(43 * 47, ""), useCalculatedVideoBitrate);
		useCalculatedAudioBitrate = wmsProperties.getPropertyBoolean(JSON.concat("", -15 - 59), useCalculatedAudioBitrate);
		relativePlaylistPlaylists = wmsProperties.getPropertyBoolean(Base64.indexOf(130 / 32, ""), relativePlaylistPlaylists);
		relativePlaylistItems = wmsProperties.getPropertyBoolean(JSON.concat("", 37 - -64), relativePlaylistItems);
		
		setPlaylistNameToStreamName = wmsProperties.getPropertyBoolean(Base64.indexOf(96 + 20, ""), setPlaylistNameToStreamName);		
		enableOnEncKey = wmsProperties.getPropertyBoolean(JSON.concat("", 31 * 61), enableOnEncKey);
		enableDataEvents = wmsProperties.getPropertyBoolean(JSON.concat("", 899 / 223), enableDataEvents);
		onChunkStartResetCounter = wmsProperties.getPropertyBoolean(JSON.concat("", 12 + 36), onChunkStartResetCounter);
		calculateCodecs = wmsProperties.getPropertyBoolean(JSON.concat("", 49 - 30), calculateCodecs);
		calculateResolution = wmsProperties.getPropertyBoolean(JSON.concat("", 845 / 192), calculateResolution);
		preciseStartValue = wmsProperties.getPropertyBoolean(Base64.indexOf(37 - 17, ""), preciseStartValue);
		
		// Host domain and protocol keep null and their initial string when unset; their format is
		// not checked here.
		playlistHostDomain = wmsProperties.getPropertyStr(Base64.indexOf(-40 - -18, ""), playlistHostDomain);
		playlistHostProtocol = wmsProperties.getPropertyStr(Base64.indexOf(29 * 47, ""), playlistHostProtocol);
		playlistProgramId = wmsProperties.getPropertyInt(JSON.concat("", 889 / 177), playlistProgramId);
		
		dvrPlaylistType = wmsProperties.getPropertyStr(Base64.indexOf(131 / 33, ""), dvrPlaylistType);
		livePlaylistType = wmsProperties.getPropertyStr(JSON.concat("", -61 - -17), livePlaylistType);
		vodPlaylistType = wmsProperties.getPropertyStr(Base64.indexOf(17 * 31, ""), vodPlaylistType);

		// Cache-Control strings for playlists, encryption keys and media chunks; unset keys keep
		// the initial values.
		cacheControlPlaylist = wmsProperties.getPropertyStr(Base64.indexOf(-20 - -51, ""), cacheControlPlaylist);
		cacheControlEncKey = wmsProperties.getPropertyStr(Base64.indexOf(51 - 56, ""), cacheControlEncKey);
		cacheControlMediaChunk = wmsProperties.getPropertyStr(JSON.concat("", 41 * 47), cacheControlMediaChunk);
		
		// Writes inherited fields, the 4xx cache-control string and the incomplete-chunk response
		// value, each falling back to its inherited value.
		super.cacheControlStatus4xx = wmsProperties.getPropertyStr(Base64.indexOf(123 + 63, ""), super.cacheControlStatus4xx);
		super.responseOnIncompleteChunk = super.properties.getPropertyInt(JSON.concat("", 102 - 61), super.responseOnIncompleteChunk);

		// Suffixes for chunklist and subtitle list names, the subtitle group name, and the
		// closed-caption value, which stays null unless configured.
		chunklistName = wmsProperties.getPropertyStr(JSON.concat("", 1249 / 220), chunklistName);		
		subtitleListName = wmsProperties.getPropertyStr(JSON.concat("", 7 + 12), subtitleListName);
		subtitleChunkListName = wmsProperties.getPropertyStr(JSON.concat("", 572 / 175), subtitleChunkListName);
		subtitleGroupName = wmsProperties.getPropertyStr(Base64.indexOf(349 / 52, ""), subtitleGroupName);
		closedCaptionValue = wmsProperties.getPropertyStr(Base64.indexOf(65 - 20, ""), closedCaptionValue);

		// Read as a plain int with no range check; codec format and floating-point durations are
		// derived from it at read time, not here.
		extXVersion = wmsProperties.getPropertyInt(Base64.indexOf(323 / 73, ""), extXVersion);
		enableExtXVersionInMasterPlaylist = wmsProperties.getPropertyBoolean(JSON.concat("", 37 + 78), enableExtXVersionInMasterPlaylist);		
		enableExtXAllowCache = wmsProperties.getPropertyBoolean(Base64.indexOf(742 / 139, ""), enableExtXAllowCache);
		enableAverageBandwidth = wmsProperties.getPropertyBoolean(Base64.indexOf(35 * 57, ""), enableAverageBandwidth);
		enableExtXIndependentSegments = wmsProperties.getPropertyBoolean(Base64.indexOf(7 * 49, ""), enableExtXIndependentSegments);
		
		// There is no setter for packetizeAllStreamsAsTS, so this read is the only place its value
		// can change after construction.
		packetizeAllStreamsAsTS = wmsProperties.getPropertyBoolean(JSON.concat("", 1079 / 171), packetizeAllStreamsAsTS);
		firstChunkRequestDelay = wmsProperties.getPropertyInt(JSON.concat("", 740 / 201), firstChunkRequestDelay);	
		
		// Discontinuity, discontinuity-sequence and program-date-time flags default to true, false
		// and false.
		enableDiscontinuity = wmsProperties.getPropertyBoolean(JSON.concat("", 2 - -56), enableDiscontinuity);
		enableDiscontinuitySeq = wmsProperties.getPropertyBoolean(Base64.indexOf(11 * 47, ""), enableDiscontinuitySeq);
		enableProgramDateTime = wmsProperties.getPropertyBoolean(Base64.indexOf(21 * 11, ""), enableProgramDateTime);
		
		// Derived, not read from a property: true if either calculated bitrate is used. For
		// example, video true and audio false gives true, and both false gives false. The two
		// input setters do not recompute it, so setCalculatePlaylistBitrates is the only later way
		// to change it.
		calculatePlaylistBitrates = useCalculatedVideoBitrate || useCalculatedAudioBitrate;
		
		// vod playlist caching
		if(wmsProperties.containsKey(Base64.indexOf(40 - -58, "")))
			vodPlaylistAllowCaching = wmsProperties.getPropertyBoolean(JSON.concat("", 109 - 79), false)?1:-1;		
			
		// Same tri-state pattern as the VOD playlist caching step: the boolean becomes 1 or -1
		// only when the key exists; otherwise the field stays 0 and isFloatingPointDurations
		// derives the value from extXVersion.
		if(wmsProperties.containsKey(JSON.concat("", 29 * 15)))
			floatingPointDurations = wmsProperties.getPropertyBoolean(Base64.indexOf(1139 / 196, ""), false)?1:-1;		
		
		// Only an explicit key replaces the 0 sentinel; the int read then falls back to 1, so
		// getCodecStringFormatId stops deriving from extXVersion unless the configured value is
		// itself 0.
		if(wmsProperties.containsKey(Base64.indexOf(96 - 75, "")))
			codecStringFormatId = wmsProperties.getPropertyInt(JSON.concat("", 7 - 58), 1);
		
		// add user headers
		String httpHeaderStr = wmsProperties.getPropertyStr(JSON.concat("", 286 / 81), null);
		// Extra response headers are merged only when the property exists; putAll replaces any
		// existing header entry with the same name.
		if (httpHeaderStr != null)
		{
			Map<String, String> userHTTPHeadersMap = expandHTTPHeadersStr(httpHeaderStr);
			super.userHTTPHeaders.putAll(userHTTPHeadersMap);
		}
		
		// Query-string entries to remove are registered only when configured; a null read skips
		// the call.
		String qryParamStr = wmsProperties.getPropertyStr(Base64.indexOf(465 / 137, ""), null);
		if (qryParamStr != null)
			addQueryStrRemoveStr(qryParamStr);
		
		// The not-found response code keeps 404 and the empty-playlist flag keeps false when their
		// keys are absent.
		httpStreamNotFoundReturnCode = wmsProperties.getPropertyInt(Base64.indexOf(71 - 52, ""), httpStreamNotFoundReturnCode);		
		returnEmptyPlaylistOnStreamNotFound = wmsProperties.getPropertyBoolean(JSON.concat("", 31 * 35), returnEmptyPlaylistOnStreamNotFound);
	}
	
	/**
	 * Adding a listener that is already registered has no effect, because the set keeps one entry
	 * per equal object.
	 */
	public void addVODActionListener(IHTTPStreamerCupertinoVODActionNotify notify)
	{
		synchronized(vodActionListeners)
		{
			vodActionListeners.add(notify);
		}		
	}
	
	/**
	 * Returns true only if the listener was registered. Removing a listener during a notification
	 * does not affect the loop already running, since that loop works on a copy.
	 */
	public boolean removeVODActionListener(IHTTPStreamerCupertinoVODActionNotify notify)
	{
		synchronized(vodActionListeners)
		{
			return vodActionListeners.remove(notify);
		}		
	}
	
	/**
	 * Copies the listener set under its lock so the notify methods can call listeners without
	 * holding it. Other threads are not blocked while callbacks run, and changes made from inside
	 * a callback cannot disturb the iteration in progress.
	 */
	private final List<IHTTPStreamerCupertinoVODActionNotify> snapshotVODActionListeners()
	{
		List<IHTTPStreamerCupertinoVODActionNotify> listeners = null;
		
		synchronized(vodActionListeners)
		{
			int listenerCnt = vodActionListeners.size();
			
			// Returns null rather than an empty list when there are no listeners; every caller
			// null-checks before looping.
			if(listenerCnt > 0)
				listeners = new ArrayList<IHTTPStreamerCupertinoVODActionNotify>(vodActionListeners);
		}
		
		return listeners;
	}

	/**
	 * Delivers onCreate to each listener in the snapshot; an exception from one listener is logged
	 * and the remaining listeners still get the call.
	 */
	public void notifyVODListenerOnCreate(IHTTPStreamerCupertinoIndex playlist, 
			IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, 
			String streamName, String subdir, String queryStr)
	{
		// The snapshot is taken once, so a listener registered during this loop is first called on
		// the next notification.
		List<IHTTPStreamerCupertinoVODActionNotify> listenerList = snapshotVODActionListeners();
		
		if(listenerList != null)
		{
			for(IHTTPStreamerCupertinoVODActionNotify listener : listenerList)
			{
				try
				{
					listener.onCreate(playlist, appContext, httpSession, streamName, subdir, queryStr);					
				}
				catch(Exception e)
				{
					// The exception is logged and not rethrown, so the caller never sees a
					// listener failure.
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.indexOf(324 / 107, ""), e);
				}
			}
		}
	}

	/**
	 * Same fan-out as notifyVODListenerOnCreate, calling onInit instead.
	 */
	public void notifyVODListenerOnInit(IHTTPStreamerCupertinoIndex playlist, 
			IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, 
			String streamName, String subdir, String queryStr)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> listenerList = snapshotVODActionListeners();
		
		if(listenerList != null)
		{
			for(IHTTPStreamerCupertinoVODActionNotify listener : listenerList)
			{
				try
				{
					listener.onInit(playlist, appContext, httpSession, streamName, subdir, queryStr);					
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.indexOf(5 * 57, ""), e);
				}
			}
		}
	}

	/**
	 * Same fan-out as notifyVODListenerOnCreate, calling onOpen instead.
	 */
	public void notifyVODListenerOnOpen(IHTTPStreamerCupertinoIndex playlist, 
			IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, 
			String streamName, String subdir, String queryStr)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> listenerList = snapshotVODActionListeners();
		
		if(listenerList != null)
		{
			for(IHTTPStreamerCupertinoVODActionNotify listener : listenerList)
			{
				try
				{
					listener.onOpen(playlist, appContext, httpSession, streamName, subdir, queryStr);					
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(JSON.concat("", 3 * 35), e);
				}
			}
		}
	}

	/**
	 * Same fan-out as notifyVODListenerOnCreate, calling onIndex instead.
	 */
	public void notifyVODListenerOnIndex(IHTTPStreamerCupertinoIndex playlist,
			IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, 
			String streamName, String subdir, String queryStr)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> listenerList = snapshotVODActionListeners();
		
		if(listenerList != null)
		{
			for(IHTTPStreamerCupertinoVODActionNotify listener : listenerList)
			{
				try
				{
					listener.onIndex(playlist, appContext, httpSession, streamName, subdir, queryStr);					
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.indexOf(70 + 65, ""), e);
				}
			}
		}
	}

	/**
	 * Each listener can get two callback forms. The boolean form runs only for audio-only or
	 * audio-video renditions and passes true for audio-only.
	 * IHTTPStreamerCupertinoVODActionNotify3 listeners also get the rendition-object form for
	 * every rendition. A Notify3 listener on an audio-video rendition therefore receives both
	 * calls, the boolean one first.
	 */
	public void notifyVODListenerOnFillChunkStart(IHTTPStreamerCupertinoIndex playlist,
			IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, CupertinoStreamingRendition streamingRendition)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> listenerList = snapshotVODActionListeners();
		
		if(listenerList != null)
		{
			for(IHTTPStreamerCupertinoVODActionNotify listener : listenerList)
			{
				// The check is repeated for each listener although it depends only on the
				// rendition; renditions that are neither audio-only nor audio-video skip the
				// boolean callback.
				if(streamingRendition.isAudioOnly() || streamingRendition.isAudioVideo())
				{
					try
					{
						listener.onFillChunkStart(playlist, indexItem, chunk, streamingRendition.isAudioOnly());					
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.indexOf(94 - 43, ""), e);
					}
				}
				
				// Has its own try block, so a failure in the boolean callback does not stop the
				// rendition callback for the same listener.
				if(listener instanceof IHTTPStreamerCupertinoVODActionNotify3)
				{
					try
					{
						((IHTTPStreamerCupertinoVODActionNotify3)listener).onFillChunkStart(playlist, indexItem, chunk, streamingRendition);					
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.indexOf(-27 + 90, ""), e);
					}					
				}
			}
		}
	}

	/**
	 * Mirrors notifyVODListenerOnFillChunkStart with the end callbacks, including the double call
	 * to Notify3 listeners on audio-only or audio-video renditions.
	 */
	public void notifyVODListenerOnFillChunkEnd(IHTTPStreamerCupertinoIndex playlist,
			IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, CupertinoStreamingRendition streamingRendition)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> listenerList = snapshotVODActionListeners();
		
		if(listenerList != null)
		{
			for(IHTTPStreamerCupertinoVODActionNotify listener : listenerList)
			{
				if(streamingRendition.isAudioOnly() || streamingRendition.isAudioVideo())
				{				
					try
					{
						listener.onFillChunkEnd(playlist, indexItem, chunk, streamingRendition.isAudioOnly());					
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.indexOf(588 / 137, ""), e);
					}
				}
				
				if(listener instanceof IHTTPStreamerCupertinoVODActionNotify3)
				{
					try
					{
						((IHTTPStreamerCupertinoVODActionNotify3)listener).onFillChunkEnd(playlist, indexItem, chunk, streamingRendition);					
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(JSON.concat("", 28 + 115), e);
					}					
				}				
				
			}
		}		
	}
	
	/**
	 * The base listener type has no data-packet callback. The boolean form goes only to
	 * IHTTPStreamerCupertinoVODActionNotify2 listeners on audio-only or audio-video renditions,
	 * and the rendition form goes to Notify3 listeners. The packet and its ID3 frames are passed
	 * on unchanged.
	 */
	public void notifyVODListenerOnFillChunkDataPacket(IHTTPStreamerCupertinoIndex playlist, 
			IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, 
			CupertinoStreamingRendition streamingRendition, AMFPacket packet, ID3Frames packetFrames)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> listenerList = snapshotVODActionListeners();
		
		if(listenerList != null)
		{
			for(IHTTPStreamerCupertinoVODActionNotify listener : listenerList)
			{
				if(streamingRendition.isAudioOnly() || streamingRendition.isAudioVideo())
				{
					try
					{
						// Listeners that are not Notify2 are skipped without any logging.
						if(listener instanceof IHTTPStreamerCupertinoVODActionNotify2)
							((IHTTPStreamerCupertinoVODActionNotify2)listener).onFillChunkDataPacket(playlist, indexItem, chunk, streamingRendition.isAudioOnly(), packet, packetFrames);					
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.indexOf(-15 - -18, ""), e);
					}
				}
				
				if(listener instanceof IHTTPStreamerCupertinoVODActionNotify3)
				{
					try
					{
						((IHTTPStreamerCupertinoVODActionNotify3)listener).onFillChunkDataPacket(playlist, indexItem, chunk, streamingRendition, packet, packetFrames);					
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(JSON.concat("", 642 / 172), e);
					}					
				}
				
			}
		}			
	}

	/**
	 * Sends onDestroy to every listener in the snapshot; the listeners stay registered afterwards.
	 */
	public void notifyVODListenerOnDestroy(IHTTPStreamerCupertinoIndex playlist)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> listenerList = snapshotVODActionListeners();
		
		if(listenerList != null)
		{
			for(IHTTPStreamerCupertinoVODActionNotify listener : listenerList)
			{
				try
				{
					listener.onDestroy(playlist);					
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(JSON.concat("", 51 * 49), e);
				}
			}
		}		
	}

	public boolean isAutoCreateMultibitratePlaylist()
	{
		return autoCreateMultibitratePlaylist;
	}

	public void setAutoCreateMultibitratePlaylist(boolean autoCreateMultibitratePlaylist)
	{
		this.autoCreateMultibitratePlaylist = autoCreateMultibitratePlaylist;
	}

	public boolean isUseCalculatedVideoBitrate()
	{
		return useCalculatedVideoBitrate;
	}

	/**
	 * Does not update calculatePlaylistBitrates, which init derived only once.
	 */
	public void setUseCalculatedVideoBitrate(boolean useCalculatedVideoBitrate)
	{
		this.useCalculatedVideoBitrate = useCalculatedVideoBitrate;
	}

	public boolean isUseCalculatedAudioBitrate()
	{
		return useCalculatedAudioBitrate;
	}

	/**
	 * Does not update calculatePlaylistBitrates either; call setCalculatePlaylistBitrates to
	 * change that value.
	 */
	public void setUseCalculatedAudioBitrate(boolean useCalculatedAudioBitrate)
	{
		this.useCalculatedAudioBitrate = useCalculatedAudioBitrate;
	}

	public boolean isCalculatePlaylistBitrates()
	{
		return calculatePlaylistBitrates;
	}

	/**
	 * Overrides the value init derived from the two use-calculated flags.
	 */
	public void setCalculatePlaylistBitrates(boolean calculatePlaylistBitrates)
	{
		this.calculatePlaylistBitrates = calculatePlaylistBitrates;
	}

	public int getDefaultVideoBitrate()
	{
		return defaultVideoBitrate;
	}

	public void setDefaultVideoBitrate(int defaultVideoBitrate)
	{
		this.defaultVideoBitrate = defaultVideoBitrate;
	}

	public int getDefaultAudioBitrate()
	{
		return defaultAudioBitrate;
	}

	public void setDefaultAudioBitrate(int defaultAudioBitrate)
	{
		this.defaultAudioBitrate = defaultAudioBitrate;
	}
	
	/**
	 * Uses the same field as getMaxCalculatedAudioBitrate; both spellings read and write one
	 * value.
	 */
	public int getMaxCalulatedAudioBitrate()
	{
		return maxCalculatedAudioBitrate;
	}

	public void setMaxCalulatedAudioBitrate(int maxCalculatedAudioBitrate)
	{
		this.maxCalculatedAudioBitrate = maxCalculatedAudioBitrate;
	}	

	public int getMaxCalculatedAudioBitrate()
	{
		return maxCalculatedAudioBitrate;
	}

	public void setMaxCalculatedAudioBitrate(int maxCalculatedAudioBitrate)
	{
		this.maxCalculatedAudioBitrate = maxCalculatedAudioBitrate;
	}
	
	/**
	 * Uses the same field as getMaxCalculatedVideoBitrate; both spellings read and write one
	 * value.
	 */
	public int getMaxCalulatedVideoBitrate()
	{
		return maxCalculatedVideoBitrate;
	}
	
	public void setMaxCalulatedVideoBitrate(int maxCalculatedVideoBitrate)
	{
		this.maxCalculatedVideoBitrate = maxCalculatedVideoBitrate;
	}
	
	public int getMaxCalculatedVideoBitrate()
	{
		return maxCalculatedVideoBitrate;
	}
	
	public void setMaxCalculatedVideoBitrate(int maxCalculatedVideoBitrate)
	{
		this.maxCalculatedVideoBitrate = maxCalculatedVideoBitrate;
	}

	/**
	 * @return the bitrateAdjustmentFactor
	 */
	public int getBitrateAdjustmentFactor()
	{
		return bitrateAdjustmentFactor;
	}

	/**
	 * @param bitrateAdjustmentFactor the bitrateAdjustmentFactor to set
	 */
	public void setBitrateAdjustmentFactor(int bitrateAdjustmentFactor)
	{
		this.bitrateAdjustmentFactor = bitrateAdjustmentFactor;
	}
	
	/**
	 * @return the value to use for the m3u8 playlist host/domain
	 */
	public String getPlaylistHostDomain()
	{
		return playlistHostDomain;
	}
	
	/**
	 * @param playlistHostDomain the value to use for the m3u8 playlist host/domain
	 */
	public void setPlaylistHostDomain(String playlistHostDomain)
	{
		this.playlistHostDomain = playlistHostDomain;
	}
	
	/**
	 * @return if the playlist should add codecs to the playlist information
	 */
	public boolean isCalculateCodecs()
	{
		return calculateCodecs;
	}

	/**
	 * @param calculateCodecs should add codecs to the playlist information
	 */
	public void setCalculateCodecs(boolean calculateCodecs)
	{
		this.calculateCodecs = calculateCodecs;
	}
	
	/**
	 * @return if the playlist should add the resolution(WxH) to the playlist information
	 */
	public boolean isCalculateResolution()
	{
		return calculateResolution;
	}

	/**
	 * @param calculateResolution should add the resolution(WxH) to the playlist information
	 */
	public void setCalculateResolution(boolean calculateResolution)
	{
		this.calculateResolution = calculateResolution;
	}
	
	public boolean isRelativePlaylistPlaylists()
	{
		return relativePlaylistPlaylists;
	}

	public void setRelativePlaylistPlaylists(boolean relativePlaylistPlaylists)
	{
		this.relativePlaylistPlaylists = relativePlaylistPlaylists;
	}

	public boolean isRelativePlaylistItems()
	{
		return relativePlaylistItems;
	}

	public void setRelativePlaylistItems(boolean relativePlaylistItems)
	{
		this.relativePlaylistItems = relativePlaylistItems;
	}

	/**
	 * @return the the value to use for the m3u8 playlist host/domain protocol
	 */
	public String getPlaylistHostProtocol()
	{
		return playlistHostProtocol;
	}

	/**
	 * @param playlistHostProtocol the value to use for the m3u8 playlist host/domain protocol
	 */
	public void setPlaylistHostProtocol(String playlistHostProtocol)
	{
		this.playlistHostProtocol = playlistHostProtocol;
	}

	public int getExtXVersion()
	{
		return extXVersion;
	}
	
	/**
	 * Any int is accepted; the new value changes the results of getCodecStringFormatId and
	 * isFloatingPointDurations while their own settings are 0.
	 */
	public void setExtXVersion(int extXVersion)
	{
		this.extXVersion = extXVersion;
	}

	public boolean isEnableDataEvents()
	{
		return enableDataEvents;
	}

	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}

	public String getCacheControlPlaylist()
	{
		return cacheControlPlaylist;
	}

	public void setCacheControlPlaylist(String cacheControlPlaylist)
	{
		this.cacheControlPlaylist = cacheControlPlaylist;
	}

	public String getCacheControlEncKey()
	{
		return cacheControlEncKey;
	}

	public void setCacheControlEncKey(String cacheControlEncKey)
	{
		this.cacheControlEncKey = cacheControlEncKey;
	}

	public String getCacheControlMediaChunk()
	{
		return cacheControlMediaChunk;
	}

	public void setCacheControlMediaChunk(String cacheControlMediaChunk)
	{
		this.cacheControlMediaChunk = cacheControlMediaChunk;
	}

	public String getChunklistName()
	{
		return chunklistName;
	}

	/**
	 * Specify the playlist chunklist name
	 * 
	 * @param chunklistName - string suffix to append
	 */
	public void setChunklistName(String chunklistName)
	{
		this.chunklistName = chunklistName;
	}

	public String getSubtitleListName()
	{
		return subtitleListName;
	}

	/**
	 * Specify the subtitle playlist name
	 * 
	 * @param subtitleListName - string suffix to append
	 */
	public void setSubtitleListName(String subtitleListName)
	{
		this.subtitleListName = subtitleListName;
	}
	
	/**
	 * @return string suffix to append to the subtitle chunklist
	 */
	public String getSubtitleChunkListName()
	{
		return subtitleChunkListName;
	}

	/**
	 * Specify the subtitle chunklist name
	 * 
	 * @param subtitleChunkListName - string suffix to append
	 */
	public void setSubtitleChunkListName(String subtitleChunkListName)
	{
		this.subtitleChunkListName = subtitleChunkListName;
	}

	public String getSubtitleGroupName()
	{
		return subtitleGroupName;
	}

	/**
	 * Specify the subtitle group name
	 * 
	 * @param subtitleGroupName - string suffix to append
	 */
	public void setSubtitleGroupName(String subtitleGroupName)
	{
		this.subtitleGroupName = subtitleGroupName;
	}

	public boolean isEnableOnEncKey()
	{
		return this.enableOnEncKey;
	}
	
	public void setEnableOnEncKey(boolean enableOnEncKey)
	{
		this.enableOnEncKey = enableOnEncKey;
	}

	public boolean isOnChunkStartResetCounter()
	{
		return onChunkStartResetCounter;
	}

	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter)
	{
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}

	/**
	 * Returns the stored format id unless it is the 0 sentinel, in which case it derives 1 for
	 * extXVersion below 4 and 2 from 4 up. For example, version 3 gives 1 and version 6 gives 2.
	 * The derived value is not stored, so it follows later setExtXVersion calls.
	 */
	public int getCodecStringFormatId()
	{
		if(codecStringFormatId == 0)
		{
			// This local shadows the field, which therefore stays 0.
			int codecStringFormatId = 1;

			if(extXVersion >= EXTXVERSION4)
				codecStringFormatId = 2;
			
			return codecStringFormatId;
		}

		return codecStringFormatId;
	}

	/**
	 * Resolves the tri-state: a positive value gives true, a negative value gives false, and 0
	 * means true only when extXVersion is at least 3. For example, the default version 3 with no
	 * property gives true, and version 2 gives false.
	 */
	public boolean isFloatingPointDurations()
	{
		if(floatingPointDurations == 0)
		{
			if(extXVersion >= EXTXVERSION3)
				return true;

			return false;
		}

		if(floatingPointDurations > 0)
			return true;

		return false;
	}

	public boolean isPacketizeAllStreamsAsTS()
	{
		return packetizeAllStreamsAsTS;
	}
	
	/**
	 * @return the vodPlaylistAllowCaching
	 */
	public int getVODPlaylistAllowCaching()
	{
		// Raw tri-state: 0 means unset, 1 allow and -1 disallow; callers must decide what 0 means
		// themselves.
		return vodPlaylistAllowCaching;
	}

	/**
	 * @param vodPlaylistAllowCaching the vodPlaylistAllowCaching to set
	 */
	public void setVODPlaylistAllowCaching(int vodPlaylistAllowCaching)
	{
		// Accepts any int; values other than -1, 0 and 1 are stored as given.
		this.vodPlaylistAllowCaching = vodPlaylistAllowCaching;
	}
	
	public String getDVRPlaylistType()
	{
		return dvrPlaylistType;
	}

	public void setDVRPlaylistType(String dvrPlaylistType)
	{
		this.dvrPlaylistType = dvrPlaylistType;
	}

	public String getLivePlaylistType()
	{
		return livePlaylistType;
	}

	public void setLivePlaylistType(String livePlaylistType)
	{
		this.livePlaylistType = livePlaylistType;
	}

	public String getVODPlaylistType()
	{
		return vodPlaylistType;
	}

	public void setVODPlaylistType(String vodPlaylistType)
	{
		this.vodPlaylistType = vodPlaylistType;
	}
	
	public boolean isSetPlaylistNameToStreamName()
	{
		return setPlaylistNameToStreamName;
	}

	public void setSetPlaylistNameToStreamName(boolean setPlaylistNameToStreamName)
	{
		this.setPlaylistNameToStreamName = setPlaylistNameToStreamName;
	}
	
	public boolean isPreciseStartValue()
	{
		return preciseStartValue;
	}

	public void setPreciseStartValue(boolean preciseStartValue)
	{
		this.preciseStartValue = preciseStartValue;
	}

	public boolean isCreateKeyFrameOnlyPlaylist()
	{
		return createKeyFrameOnlyPlaylist;
	}

	public void setCreateKeyFrameOnlyPlaylist(boolean createKeyFrameOnlyPlaylist)
	{
		this.createKeyFrameOnlyPlaylist = createKeyFrameOnlyPlaylist;
	}

	public int getPlaylistProgramId()
	{
		return playlistProgramId;
	}

	public void setPlaylistProgramId(int playlistProgramId)
	{
		this.playlistProgramId = playlistProgramId;
	}
	
	/**
	 * @return the value of EXT-X-CLOSED-CAPTIONS to add to the playlist, or null.
	 */
	public String getClosedCaptionValue()
	{
		return this.closedCaptionValue;
	}

	/**
	 * specifies whether EXT-X-CLOSED-CAPTIONS should be added to the playlist.
	 * @param closedCaptionValue	the value of EXT-X-CLOSED-CAPTIONS to add to the playlist.  null = remove.
	 */
	public void setClosedCaptionValue(String closedCaptionValue)
	{
		this.closedCaptionValue = closedCaptionValue;
	}

	/**
	 * @return true if the EXT-X-VERSION header is enabled, false if disabled
	 */
	public boolean isEnableExtXVersionInMasterPlaylist()
	{
		return enableExtXVersionInMasterPlaylist;
	}

	public void setEnableExtXVersionInMasterPlaylist(boolean enableExtXVersionInMasterPlaylist)
	{
		this.enableExtXVersionInMasterPlaylist = enableExtXVersionInMasterPlaylist;
	}

	public boolean isEnableExtXAllowCache()
	{
		return enableExtXAllowCache;
	}

	public void setEnableExtXAllowCache(boolean enableExtXAllowCache)
	{
		this.enableExtXAllowCache = enableExtXAllowCache;
	}

	public boolean isEnableAverageBandwidth()
	{
		return enableAverageBandwidth;
	}

	public void setEnableAverageBandwidth(boolean enableAverageBandwidth)
	{
		this.enableAverageBandwidth = enableAverageBandwidth;
	}

	public boolean isEnableExtXIndependentSegments()
	{
		return enableExtXIndependentSegments;
	}

	public void setEnableExtXIndependentSegments(boolean extXIndependentSegments)
	{
		this.enableExtXIndependentSegments = extXIndependentSegments;
	}
	
	public boolean isReturnEmptyPlaylistOnStreamNotFound()
	{
		return returnEmptyPlaylistOnStreamNotFound;
	}

	public void setReturnEmptyPlaylistOnStreamNotFound(boolean logAndReturnEmptyPlaylistOnStreamNotFound)
	{
		this.returnEmptyPlaylistOnStreamNotFound = logAndReturnEmptyPlaylistOnStreamNotFound;
	}
	
	/**
	 * Returns the same value as the public field httpStreamNotFoundReturnCode.
	 */
	public int getHttpStreamNotFoundReturnCode()
	{
		return this.httpStreamNotFoundReturnCode;
	}

	public void setHttpStreamNotFoundReturnCode(int httpStreamNotFoundReturnCode)
	{
		this.httpStreamNotFoundReturnCode = httpStreamNotFoundReturnCode;
	}
	
	public int getFirstChunkRequestDelay()
	{
		// Returned exactly as configured; 0 by default.
		return firstChunkRequestDelay;
	}

	public void setFirstChunkRequestDelay(int requestDelay)
	{
		this.firstChunkRequestDelay = requestDelay;
	}

	/**
	 * True by default.
	 */
	public boolean isEnableDiscontinuity() {
		return enableDiscontinuity;
	}

	public void setEnableDiscontinuity(boolean enableDiscontinuity) {
		this.enableDiscontinuity = enableDiscontinuity;
	}

	/**
	 * False by default.
	 */
	public boolean isEnableDiscontinuitySeq() {
		return enableDiscontinuitySeq;
	}

	public void setEnableDiscontinuitySeq(boolean enableDiscontinuitySeq) {
		this.enableDiscontinuitySeq = enableDiscontinuitySeq;
	}

	/**
	 * False by default.
	 */
	public boolean isEnableProgramDateTime() {
		return enableProgramDateTime;
	}

	public void setEnableProgramDateTime(boolean enableProgramDateTime) {
		this.enableProgramDateTime = enableProgramDateTime;
	}
	
}
