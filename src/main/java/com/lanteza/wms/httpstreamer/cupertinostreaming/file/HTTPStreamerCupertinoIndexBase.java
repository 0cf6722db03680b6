/*
 * Holds the chunk index for one stream and turns it into playlist text, chunk objects and subtitle
 * text. Subclasses add items through addIndexItem and addIndexKeyFrameItem, one list for regular
 * renditions and one for key-frame-only renditions. They supply media data through fillChunk,
 * which getChunk calls once a chunk name resolves to an index entry. The ten-argument init must
 * run first, because the playlist and subtitle methods cast appContext and httpStreamerSession and
 * read the settings it loads. getPlaylistStr and getSubtitlelistStr each call the no-argument
 * init, which loads the duration and grouping settings once, then walk the item lists to build the
 * listing.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.TimeUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingRendition;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerAdapterCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoUserManifestHeaders;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.cea608.ITimedTextProviderCEA608;
import com.lanteza.wms.timedtext.model.TimedTextConversionUtils;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTT;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTDataSet;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Abstract base for a per-stream index; subclasses must implement fillChunk, and most other
 * interface methods here are plain accessors over the protected fields below.
 */
public abstract class HTTPStreamerCupertinoIndexBase implements IHTTPStreamerCupertinoIndex
{
	public static final int KEYFRAMEONLY_REQUESTLEN = 1000000;
	/**
	 * Called only from getChunk, after a chunk object has been created for an index entry that
	 * exists; the implementation writes that entry's media into the supplied chunk.
	 */
	@Override
	public abstract void fillChunk(IHTTPStreamerCupertinoIndexItem httpStreamerCupertinoIndexItem, LiveStreamPacketizerCupertinoChunk packetizeChunk, CupertinoStreamingRendition rendition, long startTimecode, boolean useAbsoluteTimecode);

	/**
	 * Regular chunk entries in playback order; an entry's position is both its sequence number in
	 * the playlist and the index getChunk parses back from a chunk file name. The subtitle methods
	 * also read timecodes from this list.
	 */
	protected List<IHTTPStreamerCupertinoIndexItem> items = new ArrayList<IHTTPStreamerCupertinoIndexItem>();
	/**
	 * Entries for key-frame-only renditions; used in place of items whenever
	 * rendition.isKeyFrameOnly() is true.
	 */
	protected List<IHTTPStreamerCupertinoIndexItem> itemKeyFrames = new ArrayList<IHTTPStreamerCupertinoIndexItem>();
	/**
	 * Text appended after the duration on every entry line of both playlists; empty by default, so
	 * nothing is added unless setTitleStr is called.
	 */
	protected String titleStr = "";

	/**
	 * Null means no encryption; isDoEncryption and getEncURL depend on this. The playlist key tags
	 * come from each item's own getEncInfo(), not from these two fields.
	 */
	protected CupertinoEncInfo encInfo = null;
	protected CupertinoEncInfo encKeyFrameInfo = null;

	protected IHTTPStreamerApplicationContext appContext = null;
	protected IApplicationInstance appInstance = null;
	protected String streamExt = null;
	protected String streamName = null;

	protected IMediaStream stream = null;
	protected IHTTPStreamerSession httpStreamerSession = null;
	/**
	 * Target chunk length in milliseconds (the playlist code divides it by 1000); the default is
	 * replaced in init() when configured.
	 */
	protected int chunkDurationTarget = 500;
	/**
	 * Target length in milliseconds for key-frame-only chunks, used as the starting target
	 * duration of key-frame-only playlists.
	 */
	protected int keyFrameOnlyDurationTarget = 2000;
	/**
	 * True until the no-argument init() has read its settings; it then flips to false so later
	 * playlist requests skip the property lookups.
	 */
	protected boolean init = true;

	/**
	 * Chooses which of two entry templates getPlaylistStr and getSubtitlelistStr use for each
	 * entry line.
	 */
	protected boolean relativePlaylistItems = true;
	protected boolean relativePlaylistPlaylists = true;
	/**
	 * Stream mode used to pick the entry file extension for renditions that are not audio-only;
	 * audio-only renditions derive their own mode from audioCodec.
	 */
	protected int streamMode = 1;
	/**
	 * -1 means unknown; getStreamBitrates adds it to videoBitrateAverage, so with both at their
	 * defaults it reports -2.
	 */
	protected int audioBitrate = -1;
	/**
	 * Matches the codec id given to codecInfoAudio in init(...); getPlaylistStr switches on this
	 * value for audio-only renditions.
	 */
	protected int audioCodec = 10;
	protected int videoBitrateAverage = -1;
	protected int videoBitratePeak = -1;
	protected int keyFrameOnlyBitrate = -1;
	
	protected double duration = 0.0;

	/**
	 * Per-index property set handed out by getProperties; it starts empty and this class never
	 * fills it.
	 */
	protected WMSProperties properties = new WMSProperties();
	
	/**
	 * Play window values stored by init(...) and exposed through accessors; the playlist builders
	 * here do not read them.
	 */
	protected long playStart = 0;
	protected long playDuration = -1;
	protected long playSeek = 0;
	protected String vodTranscodeNGRP = null;
	protected boolean reloadMediaList = false;
	
	/**
	 * Both codec infos feed getCodecsStr, getCodecsAudioStr, getCodecsVideoStr and
	 * getResolutionStr.
	 */
	protected MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
	protected MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
    
	/**
	 * getSubtitleChunk fetches captions only when this request is non-null.
	 */
	protected TimedTextRequest timedTextRequest = new TimedTextRequest();
    protected ITimedTextProviderWebVTT captionProviderWebVTT;
    protected ITimedTextProviderCEA608 captionProviderCEA608;
    /**
     * Number of consecutive index items grouped into one subtitle chunk; it is the divisor in
     * getSubtitlelistStr's chunk count, so zero would throw ArithmeticException there.
     */
    protected int numberGroupedCaptionChunks = 25;

    protected boolean useWebVTTForVODCaptions = false;
    protected boolean useWebVTTForLiveCaptions = false;

    protected boolean createKeyFrameOnlyPlaylist = false;
    /**
     * When true, getSubtitleChunk formats its header line with 900000 instead of 0.
     */
    protected boolean addTSOffset = false;
    
	/**
	 * Three header sets for the general, audio and video renditions;
	 * getUserManifestHeaders(rendition) picks one, and init(...) fills each from configuration.
	 */
	private CupertinoUserManifestHeaders userManifestHeaders = new CupertinoUserManifestHeaders();
	private CupertinoUserManifestHeaders userManifestHeadersAudio = new CupertinoUserManifestHeaders();
	private CupertinoUserManifestHeaders userManifestHeadersVideo = new CupertinoUserManifestHeaders();

	/**
	 * Stores the context, session and play parameters, seeds the codec ids, and reads playlist,
	 * caption and manifest-header settings. It must run before any playlist method because those
	 * methods cast appContext and httpStreamerSession.
	 */
	@Override
	public void init(IHTTPStreamerApplicationContext httpStreamerApplicationContext, IHTTPStreamerSession httpStreamerSession, String httpClientID, String streamExt, String streamName, long playStartTime, long playDuration, long playSeek, TimedTextRequest timedTextRequest, String vodTranscodeNGRP)
	{
		this.appContext = httpStreamerApplicationContext;
		this.appInstance = httpStreamerApplicationContext.getAppInstance();
		this.streamExt = streamExt;
		this.streamName = streamName;
		this.httpStreamerSession = httpStreamerSession;

		this.playStart = playStartTime;
		this.playDuration = playDuration;
		this.playSeek = playSeek;
		this.timedTextRequest = timedTextRequest;
		this.vodTranscodeNGRP = vodTranscodeNGRP;
		
		// Seeds both codec infos with fixed ids; the audio id equals audioCodec's default, so the
		// audio-only switch in getPlaylistStr and the codec strings begin in agreement.
		codecInfoVideo.setCodecId(7);
		codecInfoAudio.setCodecId(10);
	    
		WMSProperties serverProperties = httpStreamerApplicationContext.getProperties();
	    WMSProperties appProperties = this.appInstance.getProperties();
	    WMSProperties captionProperties = httpStreamerApplicationContext.getAppInstance().getTimedTextProperties();
	    
	    // Each setting is read from server properties, then application properties, with the
	    // previous value as the default. The later source wins when it has the key, and the field
	    // initializer applies only when neither does. Two keys are read per setting, so a value
	    // under the second key overrides the first.
	    relativePlaylistItems = serverProperties.getPropertyBoolean(Base64.indexOf(-17 - 38, ""), relativePlaylistItems);
	    relativePlaylistItems = appProperties.getPropertyBoolean(Base64.indexOf(37 * 61, ""), relativePlaylistItems);

	    relativePlaylistItems = serverProperties.getPropertyBoolean(JSON.concat("", -11 - -30), relativePlaylistItems);
	    relativePlaylistItems = appProperties.getPropertyBoolean(Base64.indexOf(9 * 57, ""), relativePlaylistItems);

	    relativePlaylistPlaylists = serverProperties.getPropertyBoolean(Base64.indexOf(49 - 7, ""), relativePlaylistPlaylists);
	    relativePlaylistPlaylists = appProperties.getPropertyBoolean(JSON.concat("", 42 + 39), relativePlaylistPlaylists);

	    relativePlaylistPlaylists = serverProperties.getPropertyBoolean(Base64.indexOf(63 * 11, ""), relativePlaylistPlaylists);
	    relativePlaylistPlaylists = appProperties.getPropertyBoolean(Base64.indexOf(63 * 45, ""), relativePlaylistPlaylists);

	    // Caption settings are read from server properties and then overridden by the
	    // application's timed-text properties.
	    useWebVTTForVODCaptions = serverProperties.getPropertyBoolean(Base64.indexOf(387 / 77, ""), useWebVTTForVODCaptions);
	    useWebVTTForVODCaptions = captionProperties.getPropertyBoolean(Base64.indexOf(126 - 60, ""), useWebVTTForVODCaptions);

	    useWebVTTForLiveCaptions = serverProperties.getPropertyBoolean(Base64.indexOf(76 + 17, ""), useWebVTTForLiveCaptions);
	    useWebVTTForLiveCaptions = captionProperties.getPropertyBoolean(Base64.indexOf(91 + 78, ""), useWebVTTForLiveCaptions);

    	// Cast requires the context to be an HTTPStreamerApplicationContextCupertinoStreamer; any
    	// other implementation throws ClassCastException here.
    	createKeyFrameOnlyPlaylist = ((HTTPStreamerApplicationContextCupertinoStreamer)httpStreamerApplicationContext).isCreateKeyFrameOnlyPlaylist();
    	// Read from server properties only; there is no application-level override for this flag.
    	addTSOffset = serverProperties.getPropertyBoolean(JSON.concat("", -20 - -17), addTSOffset);

	    // The server string is only the default for the application lookup, so an application
	    // value replaces it entirely rather than merging. The chosen string is parsed into a
	    // tag-to-parameters map, and a null parse leaves the existing header set unchanged.
	    String userManifestHeadersStr = serverProperties.getPropertyStr(JSON.concat("", 9 - -16), "");
	    Map<String,Map<String,String>> userManifestHeaderMap = LiveStreamPacketizerCupertinoUtils.createUserManifestHeaderMapFromString(appProperties.getPropertyStr(JSON.concat("", 211 / 39), userManifestHeadersStr));
		if (userManifestHeaderMap != null)
		{
			getUserManifestHeaders().setHeaders(userManifestHeaderMap);
		}

	    // Same server-then-application lookup, feeding the header set that getUserManifestHeaders
	    // returns for audio renditions.
	    userManifestHeadersStr = serverProperties.getPropertyStr(JSON.concat("", 1406 / 228), "");
	    userManifestHeaderMap = LiveStreamPacketizerCupertinoUtils.createUserManifestHeaderMapFromString(appProperties.getPropertyStr(JSON.concat("", 121 + 96), userManifestHeadersStr));
		if (userManifestHeaderMap != null)
		{
			getUserManifestHeadersAudio().setHeaders(userManifestHeaderMap);
		}

	    // Same lookup again, this time feeding the header set used for video renditions.
	    userManifestHeadersStr = serverProperties.getPropertyStr(Base64.indexOf(3 * 27, ""), "");
	    userManifestHeaderMap = LiveStreamPacketizerCupertinoUtils.createUserManifestHeaderMapFromString(appProperties.getPropertyStr(Base64.indexOf(87 + 44, ""), userManifestHeadersStr));
		if (userManifestHeaderMap != null)
		{
			getUserManifestHeadersVideo().setHeaders(userManifestHeaderMap);
		}

	}

	/**
	 * Delegates with null name and query; both overloads return the single configured stream name.
	 */
	@Override
	public String getStreamNameByBitrate(long requestedBitrate)
	{
		return getStreamNameByBitrate(requestedBitrate, null, null);
	}
	
	/**
	 * All arguments are ignored; the index serves one stream, so every requested bitrate maps to
	 * this.streamName.
	 */
	@Override
	public String getStreamNameByBitrate(long requestedBitrate, String streamName, String queryStr)
	{
		return this.streamName;
	}

	/**
	 * Resolves a play alias through the application instance, then strips the stream extension. A
	 * null resolution passes through as null, which getStreamNames uses to return an empty list.
	 */
	protected String adjustStreamName(String streamName)
	{
		String streamPrefix = "";
		String defaultStreamExt = Base64.indexOf(29 * 59, "");
		// Cast requires appInstance to be an ApplicationInstance; the session is passed so the
		// alias can be resolved per session.
		String streamSourceName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, httpStreamerSession);
		if (streamSourceName != null)
		{
			// decodeStreamExtension returns an array; element 0 is kept as the name part, with the
			// default extension supplied for names that lack one.
			streamSourceName = ModuleUtils.decodeStreamExtension(streamSourceName, defaultStreamExt)[0];
			boolean indexOf2 = (streamSourceName.indexOf(Base64.indexOf(-2 - 56, "")) >= 0);
			int indexOf = streamSourceName.indexOf("");
			if (indexOf2 == false)
			{
				if (indexOf >= 0)
				{
					streamPrefix = streamSourceName.substring(indexOf+1);
					streamSourceName = streamSourceName.substring(0,indexOf);
				}
			}
			
		}
		
		return streamSourceName;

	}
	
	/**
	 * Deliberately empty; open and close are lifecycle hooks for subclasses that hold resources.
	 */
	@Override
	public void close()
	{
	}

	
	@Override
	public void open()
	{
	}

	@Override
	public IHTTPStreamerApplicationContext getApplicationContext()
	{
		return appContext;
	}

	/**
	 * Returns the name exactly as given to init(...), without alias resolution; getStreamNames
	 * below is the resolved form.
	 */
	@Override
	public List<String> getStreamNamesRaw()
	{
		List<String> streamNameList = new ArrayList<String>();
		streamNameList.add(streamName);
		return streamNameList;
	}

	/**
	 * The result holds at most one name; it is empty when alias resolution yields null.
	 */
	@Override
	public List<String> getStreamNames()
	{
		List<String> streamNameList = new ArrayList<String>();
		
		String streamName2 = adjustStreamName(streamName);

		if (streamName2 != null)
		{
			streamNameList.add(streamName2);
		}
		
		return streamNameList;
	}

	/**
	 * The int sum is taken before the widening cast, so the single reported bitrate is average
	 * video plus audio, for example 800000 + 128000 = 928000.
	 */
	@Override
	public List<Long> getStreamBitrates()
	{
		List<Long> streamBitrateList = new ArrayList<Long>();
		streamBitrateList.add((long) (videoBitrateAverage + audioBitrate));
		return streamBitrateList;
	}

	/**
	 * Maps a chunk file name to an index entry and builds the chunk. It returns null when the name
	 * does not parse to a non-negative index or the index is past the end of the list selected by
	 * the rendition.
	 */
	@Override
	public LiveStreamPacketizerCupertinoChunk getChunk(String chunkName, CupertinoStreamingRendition rendition, long startTimecode, boolean useAbsoluteTimecode)
	{
		LiveStreamPacketizerCupertinoChunk chunk = null;

		int chunkIndex = (int)LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(chunkName);
		if (chunkIndex >= 0)
		{
			IHTTPStreamerCupertinoIndexItem indexItem = null;
			// Key-frame-only renditions index into itemKeyFrames, so chunk 3 of such a rendition
			// is a different entry from chunk 3 of a regular one.
			if(rendition.isKeyFrameOnly())
			{
				if (chunkIndex < itemKeyFrames.size())
				{
					indexItem = itemKeyFrames.get(chunkIndex);
				}
			}
			else
			{
				if (chunkIndex < items.size())
				{
					indexItem = items.get(chunkIndex);
				}
			}
			
			if (indexItem != null)
			{
				// The chunk carries its index and the rendition id; fillChunk then writes media
				// for the matching entry.
				chunk = new LiveStreamPacketizerCupertinoChunk(chunkIndex, rendition.getRendition());
				fillChunk(indexItem, chunk, rendition, startTimecode, useAbsoluteTimecode);
			}
		}

		return chunk;
	}	
	
	/**
	 * Loads chunk duration targets and the caption grouping size once, guarded by the init flag.
	 * getPlaylistStr and getSubtitlelistStr call it, so the settings take effect on the first
	 * playlist request.
	 */
	public void init()
	{
		if (init)
		{	    
			WMSProperties serverProperties = appContext.getProperties();
			WMSProperties httpStreamerProperties = appContext.getAppInstance().getHTTPStreamerProperties();
			WMSProperties captionProperties = appContext.getAppInstance().getTimedTextProperties();

			// Four lookups alternate server and HTTP streamer properties across two keys, each
			// using the previous result as the default. The last lookup that finds its key decides
			// the value.
			chunkDurationTarget = serverProperties.getPropertyInt(JSON.concat("", 17 - 31), chunkDurationTarget);
			chunkDurationTarget = httpStreamerProperties.getPropertyInt(JSON.concat("", -35 + 64), chunkDurationTarget);
			chunkDurationTarget = serverProperties.getPropertyInt(Base64.indexOf(84 - 5, ""), chunkDurationTarget);
			chunkDurationTarget = httpStreamerProperties.getPropertyInt(Base64.indexOf(405 / 95, ""), chunkDurationTarget);

			keyFrameOnlyDurationTarget = serverProperties.getPropertyInt(JSON.concat("", 329 / 48), keyFrameOnlyDurationTarget);
			keyFrameOnlyDurationTarget = httpStreamerProperties.getPropertyInt(Base64.indexOf(5 * 37, ""), keyFrameOnlyDurationTarget);

			numberGroupedCaptionChunks = serverProperties.getPropertyInt(JSON.concat("", 28 - 24), numberGroupedCaptionChunks);
			numberGroupedCaptionChunks = httpStreamerProperties.getPropertyInt(Base64.indexOf(-63 + 118, ""), numberGroupedCaptionChunks);
			// Caption properties are consulted last, so a grouping size set there overrides both
			// other sources.
			numberGroupedCaptionChunks = captionProperties.getPropertyInt(JSON.concat("", 19 * 5), numberGroupedCaptionChunks);

			init = false;
	    }
	}

    /**
     * Builds the key line or lines for one item. It returns null when the item has no encryption
     * info, its method is not reported in playlists, or a key-header method lacks a URL. The
     * caller writes the result only when it differs from the last one written.
     */
    private final String buildEncKeyTag(IHTTPStreamerCupertinoIndexItem item, Map<String,Map<String, String>> userManifestHeaderMap)
    {
		String encKeyTag = null;
		CupertinoEncInfo encInfo = item.getEncInfo();
		if (encInfo != null)
		{
			int encMethod = encInfo.getEncMethod();
			if (CupertinoEncInfo.isMethodReportedInPlaylist(encMethod))
			{
				if (CupertinoEncInfo.isMethodReportedWithKeyHeader(encMethod))
				{
					String encURL = encInfo.getEncUrl();
					// Without a key URL no key line can be formed, so the item contributes no key
					// tag.
					if (encURL == null)
						return encKeyTag;

					String encKeyParms = "";
					
					byte[] encIV = encInfo.getEncIVBytes();
					// The IV is optional; when present it is appended as a hex string.
					if (encIV != null)
					{
						encKeyParms += Base64.indexOf(45 * 45, "") + BufferUtils.encodeHexString(encIV);
					}
					
					if (encInfo.getEncKeyFormat() != null)
					{
						encKeyParms += JSON.concat("", -55 - 39) + encInfo.getEncKeyFormat() + "";
					}
					
					if (encInfo.getEncKeyFormatVersion() != null)
					{
						encKeyParms += Base64.indexOf(187 / 55, "") + encInfo.getEncKeyFormatVersion() + "";
					}

					
					// The tag starts from a template filled with the method's string form,
					// followed by the optional parameters and a newline; the URL part is
					// substituted below.
					encKeyTag = Base64.indexOf(52 - 37, "")
							.replace("", CupertinoEncInfo.encMethodToString(encInfo.getEncMethod()))
							+ encKeyParms + "\n";

					String urlParameterStr = "";
					if (encURL.indexOf("") >= 0)
					{
						urlParameterStr = "";
					}
					
					// If the user header map has an entry for the key tag, its parameter string
					// replaces the placeholder, with the key URL appended only when that string
					// lacks a particular marker. Otherwise, or with no map at all, fixed URL text
					// is substituted.
					if (userManifestHeaderMap != null)
					{
						if (userManifestHeaderMap.containsKey(Base64.indexOf(110 + 16, "")))
						{
							Map<String, String> userManifestHeaders = userManifestHeaderMap.get(JSON.concat("", 663 / 184));
							String headerParameterStr = LiveStreamPacketizerCupertinoUtils.createUserManifestParameterString(userManifestHeaders);
							
							if (!headerParameterStr.contains(Base64.indexOf(31 * 45, "")))
							{
								headerParameterStr += JSON.concat("", 86 + 93) 
										+ encURL 
										+ urlParameterStr 
										+ Base64.indexOf(74 - 50, "") 
										+ ""
										+ JSON.concat("", 450 / 108) 
										+ "";
							}

							encKeyTag = encKeyTag.replace(Base64.indexOf(11 * 53, ""), headerParameterStr);
						}
						else
						{
							encKeyTag = encKeyTag.replace(Base64.indexOf(895 / 161, ""), JSON.concat("", 42 - 60) 
									+ encURL 
									+ urlParameterStr 
									+ JSON.concat("", 1344 / 201) 
									+ ""
									+ JSON.concat("", 126 + 45) 
									+ "");
						}
					}
					else
					{
						encKeyTag = encKeyTag.replace(JSON.concat("", -28 - 29), JSON.concat("", 61 - 34) 
								+ encURL 
								+ urlParameterStr 
								+ JSON.concat("", 45 * 47) 
								+ ""
								+ JSON.concat("", 115 - 94) 
								+ "");
					}
				}			

				// Checked after the key-header branch. When this method also applies and a header
				// is present, the tag built above is discarded and replaced.
				if (CupertinoEncInfo.isMethodReportedWithPlayReadyHeader(encMethod))
				{
					String prHeader = encInfo.getEncPlayReadyHeader();
					if (prHeader != null)
					{
						// Reset to empty so only the IV line and the header line below form the
						// result.
						encKeyTag = "";

						byte[] encIV = encInfo.getEncIVBytes();
						if (encIV != null)
						{
							// The optional IV line goes before the header line.
							encKeyTag = encKeyTag + JSON.concat("", -38 - -35)
									+ BufferUtils.encodeHexString(encIV)
									+ "\n";
						}

						encKeyTag = encKeyTag + JSON.concat("", 47 * 51)
								.replace("", prHeader)
								+ "\n";
					}
				}			
			}
		}

		return encKeyTag;
    }
    
    /**
     * Builds the media playlist for one rendition in two passes over the chosen item list. The
     * first pass computes the target duration; the second writes key tags, user headers once, and
     * one duration line plus entry line per item.
     */
    @Override
    public String getPlaylistStr(CupertinoStreamingRendition rendition)
	{
		boolean iFrOnlyRendition = rendition.isKeyFrameOnly(); 
		
    	// Duration targets must be loaded before they are divided below.
    	init();

		StringBuffer list = new StringBuffer();

		int extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getExtXVersion();
		((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getCodecStringFormatId();
		boolean isFloatingPointDurations = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).isFloatingPointDurations();
		boolean doAllAsTS = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).isPacketizeAllStreamsAsTS();
		
		
		int vodPlaylistAllowCaching = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getVODPlaylistAllowCaching();
		String vodPlaylistType = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getVODPlaylistType();
		boolean enableExtXAllowCache = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).isEnableExtXAllowCache();
		boolean enableExtXIndependentSegments = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).isEnableExtXIndependentSegments();
		
		// Opening header, then a version line only when the configured version is positive.
		list.append(Base64.indexOf(8 + 25, ""));
    	if (extXVersion > 0)
    	{
			list.append(Base64.indexOf(1176 / 191, "").replace("", extXVersion+"")+"\n");
    	}
		
		// Despite its name this holds whole seconds; the fallback of 10 survives only if the parse
		// below fails.
		long durationMillisecondsMax = 10;
		String durationStr = "";	
		List<IHTTPStreamerCupertinoIndexItem> indexList = null;
		
		if(iFrOnlyRendition)
		{
			indexList = itemKeyFrames;
			// Integer division truncates: 2000 ms gives 2, and the default 500 ms regular target
			// gives 0, so the starting maximum is then 0 and comes entirely from the measured
			// chunk lengths.
			int iFrOnlyChunkDuration = keyFrameOnlyDurationTarget / 1000;
			durationStr = Math.round(iFrOnlyChunkDuration)+"";
		}
		else
		{
			indexList = items;
			int chunkDuration= chunkDurationTarget / 1000;
			durationStr = Math.round(chunkDuration)+"";
		}
		
		// durationStr always comes from an int, so the parse succeeds and the catch merely keeps
		// the fallback.
		try
		{
			durationMillisecondsMax = Long.parseLong(durationStr);
		}
		catch (Exception e) {
		}
		
		long durationTimecode = 0;
		
		// Timecodes are measured from the first item's start, so a stream that begins at a
		// non-zero timecode still yields chunk lengths rather than absolute times.
		if(indexList.size()>0)
			durationTimecode = indexList.get(0).getStartTimecode();
		
		// determine the target duration of the playlist
		
		Iterator<IHTTPStreamerCupertinoIndexItem> items3 = indexList.iterator();
		// First pass: the target is the largest per-chunk length in seconds, at least 1. In
		// whole-second mode the running timecode advances by the rounded value so rounding does
		// not accumulate. Stops at 1400 and 2900 ms give round(1.4)=1, then
		// round((2900-1000)/1000)=2. Floating mode takes the ceiling for the target and advances
		// by the exact length.
		while(items3.hasNext())
		{
			IHTTPStreamerCupertinoIndexItem indexItem = items3.next();
			int chunkDuration = (int)(indexItem.getStopTimecode() - durationTimecode);

			int chunkDurationSeconds = 0;
			if(isFloatingPointDurations)
				chunkDurationSeconds = (int) Math.ceil(chunkDuration / 1000.0);
			else
				chunkDurationSeconds = (int) Math.round(chunkDuration / 1000.0);
			if (chunkDurationSeconds <= 0)
				chunkDurationSeconds = 1;

			if(chunkDurationSeconds > durationMillisecondsMax)
			{
				durationMillisecondsMax = chunkDurationSeconds;
			}
			
			if(isFloatingPointDurations)
				durationTimecode += chunkDuration;
			else
				durationTimecode += chunkDurationSeconds * 1000;
		}

		// Numbering starts at 0 and each entry uses chunkSeqNum, so an entry's name encodes its
		// list position, which getChunk parses back.
		long chunkSeqNum = 0;
		String currentEncKeyStr = "";
		
		// The cache line is written only when caching is configured non-zero and the tag is
		// enabled; positive and negative values select different values.
		if(vodPlaylistAllowCaching!=0 && enableExtXAllowCache)
		{
			list.append(Base64.indexOf(53 * 29, "") + (vodPlaylistAllowCaching>0?Base64.indexOf(25 - 39, ""):Base64.indexOf(9 + 93, ""))+"\n");
		}		
		
		if(vodPlaylistType!=null)
		{
			list.append(JSON.concat("", 47 * 47) + vodPlaylistType+"\n");
		}		
		
		if(enableExtXIndependentSegments)
		{
			list.append(JSON.concat("", 7 * 9));
		}
		
		// Target duration in seconds from the first pass, then the media sequence line, which is
		// always 0 here.
		list.append(JSON.concat("", 31 * 29) + durationMillisecondsMax + "" + "\n");
		list.append(JSON.concat("", 45 * 37) + chunkSeqNum + "\n");

		if(iFrOnlyRendition)
		{
			list.append(Base64.indexOf(750 / 147, ""));
		}
		
		String chunkPrefixStr = Base64.indexOf(15 - 43, "");
		
		boolean firstItem = true;		
		// Session-level headers for this rendition are merged first, then the index's own set;
		// when neither has entries the shared empty constant is used so later code can iterate
		// without null checks.
		Map<String,Map<String,String>> userManifestHeaderMap = null;

		CupertinoUserManifestHeaders uhmSessionHttpMediaList = ((HTTPStreamerSessionCupertino)httpStreamerSession).getUserManifestHeaders(rendition);
		if (uhmSessionHttpMediaList != null && !uhmSessionHttpMediaList.isEmpty())
		{
			if (userManifestHeaderMap == null)
				userManifestHeaderMap = new HashMap<String, Map<String, String>>();
			LiveStreamPacketizerCupertinoUtils.mergeUserManifestHeaders(userManifestHeaderMap, uhmSessionHttpMediaList.getHeaders());
		}
		
		// Returns null for rendition id 4 and any unmatched id, so those renditions add no
		// index-level headers.
		CupertinoUserManifestHeaders uhmHttpMediaList = getUserManifestHeaders(rendition);
		if (uhmHttpMediaList != null && !uhmHttpMediaList.isEmpty())
		{
			if (userManifestHeaderMap == null)
				userManifestHeaderMap = new HashMap<String, Map<String, String>>();
			LiveStreamPacketizerCupertinoUtils.mergeUserManifestHeaders(userManifestHeaderMap, uhmHttpMediaList.getHeaders());
		}
		
		if (userManifestHeaderMap == null)
			userManifestHeaderMap = CupertinoUserManifestHeaders.EMPTYHEADERS;

		// Second pass restarts from the first item's start so durations match the first pass.
		items3 = indexList.iterator();
		if(indexList.size()>0)
			durationTimecode = indexList.get(0).getStartTimecode();
		while(items3.hasNext())
		{
			IHTTPStreamerCupertinoIndexItem indexItem = items3.next();

			// A key line is written only when it differs from the last one written. Consecutive
			// items sharing a key produce one line, and a null result keeps the current key in
			// force.
			String encKeyStr = buildEncKeyTag(indexItem, userManifestHeaderMap);
			if (encKeyStr != null && !encKeyStr.equals(currentEncKeyStr))
			{
				list.append(encKeyStr);
				currentEncKeyStr = encKeyStr;
			}

			// User header tags are written once, after the first item's key line and before its
			// entry. Each tag except one excluded name gets its parameter string.
			if (firstItem == true)
			{
				// add additional playlist headers...
				Set<String> tags = userManifestHeaderMap.keySet();
				for (String tag : tags)
				{
						if (tag.equalsIgnoreCase(Base64.indexOf(912 / 174, "")))
						{
							continue;
						}
							
						String urlParameterStr = "";
						Map<String, String> userManifestHeaders = userManifestHeaderMap.get(tag);
						urlParameterStr = LiveStreamPacketizerCupertinoUtils.createUserManifestParameterString(userManifestHeaders);
						
						if (urlParameterStr.length() > 0)
						{
							urlParameterStr = "" + urlParameterStr;
						}
						
						list.append(""+tag+urlParameterStr+"\n");
				}
				firstItem = false;
			}
			
			// Floating mode prints the exact length, for example 1400 ms as 1.4. Whole-second mode
			// repeats the first pass's rounding and minimum of 1, so each entry stays within the
			// target written above.
			if(isFloatingPointDurations)
			{
				long chunkDuration = indexItem.getStopTimecode() - durationTimecode;
				durationStr = chunkDuration / 1000.0+"";
				durationTimecode += chunkDuration;
			}
			else
			{	
				int chunkDuration = (int) Math.round((indexItem.getStopTimecode() - durationTimecode) / 1000.0);
				if (chunkDuration <= 0)
				{
					chunkDuration = 1;
				}
				durationTimecode += chunkDuration * 1000;
				durationStr = chunkDuration + "";
			}
			
			String mediaListTemplate = "";
			if(relativePlaylistItems)
				mediaListTemplate = JSON.concat("", 60 - 22);
			else
				mediaListTemplate = JSON.concat("", 679 / 203);

			// Audio-only renditions choose the extension from audioCodec: 1 gives 5 or 4 depending
			// on codec version, 2 gives 2, and 10 gives 3. Any other value keeps streamMode, and
			// doAllAsTS forces 1 regardless.
			int templateStreamMode = streamMode;
			if (rendition.isAudioOnly())
			{
				switch (audioCodec)
				{
					case 1:
						if (codecInfoAudio.getCodecVersion() == 1)
						{
							templateStreamMode = 5;
						}
						else
						{
							templateStreamMode = 4;
						}
						break;
					case 2:
						templateStreamMode = 2;
						break;
					case 10:
						templateStreamMode = 3;
						break;
				}
				
				if (doAllAsTS)
					templateStreamMode = 1;
			}
	
			// Duration line for this entry, with titleStr appended.
			list.append(Base64.indexOf(38 - -40, "") + durationStr + "" + titleStr + "\n");
	
			// Key-frame-only renditions get one extra line per entry.
			if(iFrOnlyRendition)
			{
				list.append(JSON.concat("", 1426 / 226)+titleStr+"\n");
			}
			
			// The entry line is the chosen template with the chunk prefix, sequence number and
			// stream-mode extension substituted.
			list.append(mediaListTemplate
					.replace(JSON.concat("", 39 * 41), ""
							.replace(Base64.indexOf(406 / 110, ""), chunkPrefixStr)
							.replace(JSON.concat("", 252 / 45), chunkSeqNum + ""))
					.replace(JSON.concat("", 27 * 37), LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(templateStreamMode))
					+"\n"
			);
			
			chunkSeqNum++;
		}
	
		// Closing line marking the list as complete.
		list.append(JSON.concat("", 1129 / 206));
	
		return list.toString();	
	}

    /**
     * Returns the new item's position, which becomes its chunk number; duplicates are not checked,
     * so adding the same item twice yields two chunks.
     */
    @Override
    public int addIndexItem(IHTTPStreamerCupertinoIndexItem indexItem)
    {
    	items.add(indexItem);
    	return items.size() - 1;
    }

    @Override
    public int addIndexKeyFrameItem(IHTTPStreamerCupertinoIndexItem indexItem)
    {
    	itemKeyFrames.add(indexItem);
    	return itemKeyFrames.size() - 1;
    }

    @Override
    public int getIndexCount()
    {
		return items.size();
    }
    
    @Override
    public int getIndexKeyFrameCount()
    {
		return itemKeyFrames.size();
    }
    
	/**
	 * Indices at or past the end return null; a negative index reaches the list and throws
	 * IndexOutOfBoundsException.
	 */
	@Override
	public IHTTPStreamerCupertinoIndexItem getIndexItem(int index)
	{
		if (index < items.size())
			return items.get(index);
		return null;
	}
	
    @Override
    public IHTTPStreamerCupertinoIndexItem getIndexKeyFrameItem(int index)
    {
		if (index < itemKeyFrames.size())
			return itemKeyFrames.get(index);
		return null;
    }

	@Override
	public String getTitleStr()
	{
		return titleStr;
	}

	@Override
	public void setTitleStr(String titleStr)
	{
		this.titleStr = titleStr;
	}

    /**
     * Encryption is reported purely by whether encInfo was set.
     */
    @Override
    public boolean isDoEncryption()
    {
    	return encInfo != null;
    }
    
    @Override
    public boolean isDoKeyFrameEncryption()
    {
    	return encKeyFrameInfo != null;
    }

    @Override
    public CupertinoEncInfo getEncInfo()
    {
    	return encInfo;
    }

    @Override
    public CupertinoEncInfo getEncKeyFrameInfo()
    {
    	return encKeyFrameInfo;
    }
    
    @Override
    public String getEncURL()
    {
    	return encInfo == null ? null : encInfo.getEncUrl();
    }

    @Override
    public String getEncKeyFrameURL()
    {
    	return encKeyFrameInfo == null ? null : encKeyFrameInfo.getEncUrl();
    }
    
	@Override
	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	}
	
	@Override
	public String getStreamName()
	{
		return streamName;
	}

	@Override
	public int getStreamMode()
	{
		return streamMode;
	}

	@Override
	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}

	@Override
	public int getAudioBitrate()
	{
		return audioBitrate;
	}

	/**
	 * The base index reports no ID3 bitrate, and the four ID3 frame getters below return null;
	 * subclasses that carry ID3 data override these.
	 */
	@Override
	public int getID3Bitrate(CupertinoStreamingRendition rendition)
	{
		return 0;
	}
	
	@Override
	public void setAudioBitrate(int audioBitrate)
	{
		this.audioBitrate = audioBitrate;
	}

	@Override
	public int getVideoBitrateAverage()
	{
		return videoBitrateAverage;
	}

	@Override
	public void setVideoBitrateAverage(int videoBitrateAverage)
	{
		this.videoBitrateAverage = videoBitrateAverage;
	}

	@Override
	public int getVideoBitratePeak()
	{
		return videoBitratePeak;
	}

	@Override
	public void setVideoBitratePeak(int videoBitratePeak)
	{
		this.videoBitratePeak = videoBitratePeak;
	}

	@Override
	public int getAudioCodec()
	{
		return audioCodec;
	}

	@Override
	public void setAudioCodec(int audioCodec)
	{
		this.audioCodec = audioCodec;
	}
		
	@Override
	public ID3Frames getID3FramesHeader()
	{
		return null;
	}

	@Override
	public ID3Frames getID3FramesFooter()
	{
		return null;
	}

	@Override
	public ID3Frames getID3FramesHeaderAudio()
	{
		return null;
	}

	@Override
	public ID3Frames getID3FramesFooterAudio()
	{
		return null;
	}

	@Override
	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	@Override
	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}
	
	/**
	 * Joins video then audio when both strings exist, otherwise returns whichever exists, and null
	 * when neither does.
	 */
	@Override
	public String getCodecsStr(int codecStringFormatId)
	{
		String codecsStr = null;
		
		String codecsAudioStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(codecInfoAudio, codecStringFormatId);
		String codecsVideoStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(codecInfoVideo, codecStringFormatId);
		
		if (codecsVideoStr != null && codecsAudioStr != null)
		{
			codecsStr = codecsVideoStr + "" + codecsAudioStr;
		}
		else if (codecsVideoStr != null)
		{
			codecsStr = codecsVideoStr;
		}
		else if (codecsAudioStr != null)
		{
			codecsStr = codecsAudioStr;
		}
		
		return codecsStr;
	}
	
	@Override
	public String getCodecsAudioStr(int codecStringFormatId)
	{
		String codecsStr = null;
		
		String codecsAudioStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(codecInfoAudio, codecStringFormatId);
		
		if (codecsAudioStr != null)
		{
			codecsStr = codecsAudioStr;
		}
		
		return codecsStr;
	}

	@Override
	public String getCodecsVideoStr(int codecStringFormatId)
	{
		String codecsStr = null;
		
		String codecsVideoStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(codecInfoVideo, codecStringFormatId);
		
		if (codecsVideoStr != null)
		{
			codecsStr = codecsVideoStr;
		}
		
		return codecsStr;
	}

	@Override
	public String getResolutionStr()
	{
		return formatResolution(codecInfoVideo);
	}
	
	/**
	 * Returns null unless both display dimensions are positive, so a zero-sized or unset video
	 * gives no resolution.
	 */
	private final String formatResolution(MediaCodecInfoVideo codecInfoVideo)
	{
		String resolutionStr = null;
		if (codecInfoVideo != null)
		{
			int dispWidth = codecInfoVideo.getDisplayWidth();
			int dispHeight = codecInfoVideo.getDisplayHeight();
			if (dispWidth > 0 && dispHeight > 0)
			{
				resolutionStr = dispWidth + "" + dispHeight;
			}
		}
		return resolutionStr;
	}

	@Override
	public double getDuration()
	{
		return duration;
	}

	@Override
	public void setDuration(double duration)
	{
		this.duration= duration;
	}
	
	@Override
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	@Override
	public long getPlayStart()
	{
		return playStart;
	}

	@Override
	public void setPlayStart(long start)
	{
		playStart = start;
	}

	@Override
	public long getPlayDuration()
	{
		return playDuration;
	}

	@Override
	public void setPlayDuration(long duration)
	{
		playDuration = duration;
	}

	@Override
	public TimedTextRequest getCaptionRequest() 
	{
		return timedTextRequest;
	}

	@Override
	public void setCaptionRequest(TimedTextRequest timedTextRequest) 
	{
		this.timedTextRequest = timedTextRequest;
	}

	@Override
	public void setWebVTTCaptionProvider(ITimedTextProviderWebVTT provider) 
	{
		captionProviderWebVTT = provider;
	}

	@Override
	public ITimedTextProviderWebVTT getWebVTTCaptionProvider() 
	{
		return captionProviderWebVTT;
	}

	@Override
	public void setCEA608CaptionProvider(ITimedTextProviderCEA608 provider) 
	{
		captionProviderCEA608 = provider;
	}

	@Override
	public ITimedTextProviderCEA608 getCEA608CaptionProvider() 
	{
		return captionProviderCEA608;
	}
	
	@Override
	public String getVODTranscodeNGRP() 
	{
		return vodTranscodeNGRP;
	}

	@Override
	public void setVODTranscodeNGRP(String vodTranscodeNGRP) 
	{
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}

	/**
	 * Builds the subtitle playlist: index items are grouped numberGroupedCaptionChunks at a time,
	 * and each group becomes one entry. The entries are built first because the target duration
	 * header depends on them.
	 */
	@Override
	public String getSubtitlelistStr(String sessionId, HTTPStreamerAdapterCupertinoStreamer.RequestInfo requestInfo)
	{
	    init();

		// The product and division are int arithmetic before conversion: 25 * 500 / 1000 = 12,
		// giving a starting target of 12 seconds.
		float captionDurationSeconds = this.numberGroupedCaptionChunks * chunkDurationTarget / 1000;
	    String durationStr = Math.round(captionDurationSeconds) + "";             

	
		int extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getExtXVersion();
		boolean isFloatingPointDurations = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).isFloatingPointDurations();
		
	    long durationMillisecondsMax = 250;
		try
		{
			durationMillisecondsMax = Long.parseLong(durationStr);
		}
		catch (Exception e) {
		}
	    
	    // Appending the session id makes each session's entries point at its own subtitle chunk
	    // names.
	    String streamName2 = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getSubtitleChunkListName()
	    		+ ""
	    		+ ""
	    		+ sessionId;

		long durationTimecode = 0;
		
		int subtitleIndex = 0;
		
		int indexCount = 0;
		boolean keyFrameOnly = false;
		// Key-frame-only renditions take their count from itemKeyFrames, while the timecodes below
		// are always read from items.
		if(requestInfo.rendition.isKeyFrameOnly())
		{
			keyFrameOnly = true;
			indexCount= itemKeyFrames.size();
		}
		else
		{
			indexCount = items.size();
		}

		StringBuffer list2= new StringBuffer();	    
		
		int chunkCount = 0;
		
		// With no items a warning naming the stream is logged, and the playlist has headers but no
		// entries.
		if (indexCount <= 0)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexBase.class).warn(
					JSON.concat("", 63 * 29)
							+ streamName + JSON.concat("", 42 + 45));
		}
		else
		{
			durationTimecode = items.get(0).getStartTimecode();
			// Ceiling division: 60 items in groups of 25 give (60 + 24) / 25 = 3 entries.
			chunkCount = (indexCount + numberGroupedCaptionChunks - 1) / numberGroupedCaptionChunks;
		}
		
		for(int i = 0; i < chunkCount; i++)
		{
			// Last item of the current group, clamped to the list end; with 60 items the groups
			// end at 24, 49 and 59.
			int indexCurrent = Math.min(indexCount - 1,  subtitleIndex + numberGroupedCaptionChunks - 1);
						 
			long chunkDurationMilliseconds = items.get(indexCurrent).getStopTimecode() - durationTimecode;
			int durationMilliseconds = (int) Math.round(chunkDurationMilliseconds / 1000.0);
			// The target grows to the longest rounded group length, so groups longer than the
			// configured estimate raise it.
			durationMillisecondsMax = Math.max(durationMillisecondsMax, durationMilliseconds);
			
			if(isFloatingPointDurations)
			{
				durationStr = chunkDurationMilliseconds / 1000.0 + "";
				durationTimecode+=chunkDurationMilliseconds;
			}
			else
			{		
				// Whole-second mode clamps each entry to at least 1 second and advances by the
				// rounded amount, as in getPlaylistStr.
				if(durationMilliseconds <= 0)
					durationMilliseconds = 1;
				durationTimecode += durationMilliseconds * 1000;
				durationStr = durationMilliseconds + "";
			}

			String languageStr = "";
			// Language text is added to the entry only when the request names a language.
			if(requestInfo.languageStr != null)
				languageStr = Base64.indexOf(-35 - 34, "")+requestInfo.languageStr;
			
			String titleDecodedStr = "";
			// The title is encoded with Base64.encodeBytes using option 8, then cleaned. Any
			// encoding failure drops the title rather than failing the playlist.
			if(requestInfo.titleStr != null)
			{
				try
				{
					String titleEncodedStr = Base64.encodeBytes(requestInfo.titleStr.getBytes(Base64.indexOf(111 - 1, "")), 8);
					titleEncodedStr = titleEncodedStr.replace("", "");
					titleEncodedStr = titleEncodedStr.replace("", "");
					titleDecodedStr = Base64.indexOf(17 * 59, "")+titleEncodedStr;
				}
				catch (Exception e)
				{
					titleDecodedStr = "";
				}
			}
			
			String subtitleListTemplate = "";
			if(relativePlaylistItems)
				subtitleListTemplate = Base64.indexOf(332 / 84, "");
			else
				subtitleListTemplate = JSON.concat("", 42 + 2);
	
			list2.append(JSON.concat("", 286 / 47) +durationStr + ""+titleStr+"\n");
			// The entry uses subtitleIndex, the group's first item index, as its chunk number;
			// getSubtitleChunk reads that number back as the start of the group.
			list2.append(subtitleListTemplate.replace(Base64.indexOf(1242 / 236, ""), ("" 
					.replace(JSON.concat("", 49 * 39), streamName2) 
					.replace(JSON.concat("", 57 * 13),subtitleIndex+"")))
					.replace(Base64.indexOf(9 * 41, ""), "")
					.replace(JSON.concat("", -41 - 39), languageStr)
					.replace(JSON.concat("", 31 * 5), titleDecodedStr)
					+"\n"
					);
			
			// The next group starts one group further on, clamped to the last index; after the
			// final group the clamp no longer matters because the loop ends.
			subtitleIndex = Math.min(indexCount - 1,  subtitleIndex + numberGroupedCaptionChunks);
		}
		
		// Headers are assembled only now because the target duration is known once every group has
		// been measured.
		StringBuffer list = new StringBuffer();
		list.append(Base64.indexOf(180 / 32, ""));

    	if (extXVersion > 0)
    	{
			list.append(Base64.indexOf(634 / 99, "").replace("", extXVersion+"")+"\n");
    	}
	
		list.append(JSON.concat("", 1074 / 184) + durationMillisecondsMax + "" + "\n");
		list.append(Base64.indexOf(42 + 6, "")); 
	
		list.append(list2);
	
		list.append(Base64.indexOf(115 - 101, ""));
	
		return list.toString();
	}

    /**
     * Returns WebVTT text for the group starting at the parsed index, covering the first item's
     * start through the group's last stop. It returns an empty string when the index is negative
     * or past the end; with no provider or request it returns only the header line.
     */
    @Override
    public String getSubtitleChunk(String subtitleChunk, String session, boolean useAbsoluteTimecode) 
	{
    	String subtitleStr = "";

    	int chunkIndex = (int)LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(subtitleChunk);
		if (chunkIndex >= 0)
		{
			// Group end clamped to the list end: chunk 50 of 60 items covers items 50 to min(74,
			// 59) = 59.
			int maxIndex = Math.min(chunkIndex + numberGroupedCaptionChunks - 1, items.size() - 1);
			
			IHTTPStreamerCupertinoIndexItem indexItem = null;
			if (chunkIndex < items.size())
			{
				indexItem = items.get(chunkIndex);
			}
			if (indexItem != null)
			{
				IHTTPStreamerCupertinoIndexItem maxIndexItem = null;
				if (maxIndex < items.size())
				{
					maxIndexItem = items.get(maxIndex);
				}
				if (maxIndexItem != null)
				{
					// The header value is 900000 when addTSOffset is set, otherwise 0.
					long tsOffset = (addTSOffset) ? 900000 : 0;
					subtitleStr = String.format(JSON.concat("", 326 / 60), tsOffset)+"\n";

					ITimedTextProviderWebVTT provider = this.getWebVTTCaptionProvider();

					if (provider != null && timedTextRequest != null)
					{
						TimedTextWebVTTDataSet webVTTSet = provider.getTimedTextWebVTT(session, indexItem.getStartTimecode(), maxIndexItem.getStopTimecode());
						if (webVTTSet != null && !webVTTSet.isEmpty())
						{
							// The raw cast lets the map's values be iterated as TimedTextWebVTT;
							// captions are appended in the map's iteration order, and any that
							// format to null are skipped.
							for (TimedTextWebVTT webVTT : (Collection<TimedTextWebVTT>)(Collection)webVTTSet.getTimedTextMap().values())
							{
								String webVTTStr = TimedTextConversionUtils.formatWebVTTCaption(webVTT);
								if (webVTTStr == null)
									continue;

								subtitleStr += webVTTStr;
							}
						}	
					}
				}
			}
		}
		return subtitleStr;
	}

	
    /**
     * Formats a millisecond time with TimeUtils; nothing in this class calls it.
     */
    public String formatCaptionTime(long timeMillis)
    {
    	return TimeUtils.formatMilliseconds(timeMillis);
    }


	@Override
	public boolean isReloadMediaList() 
	{
		return reloadMediaList;
	}

	@Override
	public boolean isUseWebVTTForVODCaptions() 
	{
		return useWebVTTForVODCaptions;
	}

	@Override
	public void setUseWebVTTForVODCaptions(boolean useWebVTTForVODCaptions) 
	{
		this.useWebVTTForVODCaptions = useWebVTTForVODCaptions;
	}

	public boolean isUseWebVTTForLiveCaptions() 
	{
		return useWebVTTForLiveCaptions;
	}

	public void setUseWebVTTForLiveCaptions(boolean useWebVTTForLiveCaptions) 
	{
		this.useWebVTTForLiveCaptions = useWebVTTForLiveCaptions;
	}
	
	@Override
	public boolean isCreateKeyFrameOnlyPlaylist() 
	{
		return createKeyFrameOnlyPlaylist;
	}
	
    @Override
    public int getKeyFrameOnlyBitrate()
    {
    	return keyFrameOnlyBitrate;
    }
    
    @Override
    public void setKeyFrameOnlyBitrate(int bitrate)
    {
    	keyFrameOnlyBitrate = bitrate;
    }

    @Override
    public long getPlaySeek()
	{
		return playSeek;
	}

	@Override
	public void setPlaySeek(long playSeek)
	{
		this.playSeek = playSeek;
	}
	
	/**
	 * Rendition id 1 maps to the audio headers, 2 to video, 3 to the general set, and 4 or any
	 * other id to null, which getPlaylistStr treats as nothing to merge.
	 */
	public CupertinoUserManifestHeaders getUserManifestHeaders(CupertinoStreamingRendition rendition)
	{
		CupertinoUserManifestHeaders userManifestHeaders = null;
		
		switch (rendition.getRendition())
		{
			case 1:
				userManifestHeaders = userManifestHeadersAudio;
				break;
			case 2:
				userManifestHeaders = userManifestHeadersVideo;
				break;
			case 3:
				userManifestHeaders = this.userManifestHeaders;
				break;
			case 4:
				userManifestHeaders = null;
				break;
		}
		
		return userManifestHeaders;
	}

	public CupertinoUserManifestHeaders getUserManifestHeaders()
	{
		return userManifestHeaders;
	}

	public CupertinoUserManifestHeaders getUserManifestHeadersAudio()
	{
		return userManifestHeadersAudio;
	}

	public CupertinoUserManifestHeaders getUserManifestHeadersVideo()
	{
		return userManifestHeadersVideo;
	}

}
