/*
 * Feeds a publisher's stream from a media file, pacing reads against the wall clock. The
 * constructor splits the stream name into a name, an extension and query parameters, opens an
 * IMediaReader for that extension and, when a stream property enables it, registers one caption
 * provider per language. Each play() call works out a target media timecode from elapsed real
 * time, asks the reader for packets up to it, merges in caption packets for the same window, and
 * hands audio, video and data to the Publisher. seek() moves the reader and resets timecodeOffset
 * and lastTimecode, which play() uses to rebase packet timecodes and to window caption lookups;
 * close() detaches the reader.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.util.FLVUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.model.IVODTimedTextDelegate;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;
import com.lanteza.wms.timedtext.vod.model.VODTimedTextDelegateFactory;
import com.lanteza.wms.util.ModuleUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

public class PublishingProviderMediaReader extends PublishingProviderBase implements IPublishingProvider
{
    /**
     * Logger key used for every message this class writes; LOG_PREFIX is prepended to each message
     * text.
     */
    private static final Class<PublishingProviderMediaReader> LOG_CLASS = PublishingProviderMediaReader.class;
    private static final Object LOG_PREFIX;

    static {
        int seed = PlaylistItem$1.equals();
        LOG_PREFIX = PlaylistItem$1.equals(seed * 3 % seed == 0 ? ""
                : PublishingProviderBase$1.replace(68, ""), 141 / 40);
    }

    /**
     * Bit flags for onMetadataFilter: filterMetadata tests the DURATION bit with a mask, and
     * play() skips filtering entirely when the value equals NONE.
     */
    public static final long ONMETADATA_FILTER_NONE = 0;
    public static final long ONMETADATA_FILTER_DURATION = 1;

    /**
     * Replaced in the constructor by the extension decoded from the stream name; openMediaReader
     * lowercases it to pick a reader.
     */
    private String streamExt = MediaStream.BASE_STREAM_EXT;
    /**
     * -1 means the clock is not anchored yet; the first play() call stores the current time unless
     * setRealTimeStartTime supplied one.
     */
    private long realTimeStartTime = -1;
    /**
     * Media timecode that play() treats as time zero: it is added to elapsed time to get the read
     * target and subtracted from each packet's absolute timecode before publishing.
     */
    private long timecodeOffset = 0;
    private IMediaReader mediaReader = null;
    private PlaylistCursor playlistCursor = null;
    /**
     * The same eight-slot array is passed to every writePackets call on the reader.
     */
    private long[] writeState = null;
    private long duration = 0; // plays until duration reached or entire file is read
    private boolean firstPacket = true;
    /**
     * Multiplier on elapsed wall time: at 2.0, 1000 ms of real time advances the read target by
     * 2000 ms of media.
     */
    private double speed = 1;
    private long onMetadataFilter = ONMETADATA_FILTER_DURATION;

    /**
     * One holder per caption language that has an AMF-capable provider, filled only by
     * getTimeTextedReader.
     */
    private List<TimedTextProviderHolder> timedTextProviders = new ArrayList<TimedTextProviderHolder>();
    private String captionLanguageQueryParameter;
    private String captionFilenameQueryParameter;
    private String captionLanguageStr = null;
    private String captionFilenameStr = null;
    /**
     * Start of the next caption lookup window; play() advances it, seek() resets it to the seek
     * result.
     */
    private long lastTimecode = 0;
    private String timedTextEventName;
    private boolean timedTextEnabled = false;


    private boolean ready = true;

	/**
	 * Construction never throws: any failure while decoding the name or opening the reader is
	 * logged, leaving mediaReader as whatever was assigned before the failure.
	 */
	public PublishingProviderMediaReader(Publisher publisher, long inTimecode, long outTimecode, String streamName) {
		super(publisher, inTimecode, outTimecode, streamName);
		int seed = PlaylistItem$1.equals();
		captionLanguageQueryParameter = PlaylistItem$1.equals(seed * 2 % seed == 0 ? ""
				: PublishingProviderBase$1.replace(7, ""), 1027 / 224);
		int seed1 = PlaylistItem$1.equals();
		captionFilenameQueryParameter = PlaylistItem$1.equals(seed1 * 2 % seed1 == 0 ? ""
				: PublishingProviderBase$1.replace(27, ""), 15 + 15);
		int seed2 = PlaylistItem$1.equals();
		timedTextEventName = PlaylistItem$1.equals(seed2 * 3 % seed2 == 0 ? ""
				: PublishingProviderBase$1.replace(24, ""), 35 - 33);
		try{
			String streamNameStr = "";
			// The decoded array holds the bare name at index 0 and the extension at index 1.
			String[] streamNameArr = ModuleUtils.decodeStreamExtension(streamName, MediaStream.BASE_STREAM_EXT);
			streamNameStr = streamNameArr[0];
			streamExt = streamNameArr[1];
			int seed3 = PlaylistItem$1.equals();
			boolean hasMarker = streamNameStr.indexOf(PlaylistItem$1.equals(seed3 * 3 % seed3 != 0
					? PublishingProviderBase$1.replace(93, "") : "", 60 - 7)) >= 0;
			String paramStr = "";
			// When the marker is absent and the separator is found, the text after the separator
			// is kept as the query string for caption parameters and the name is cut before it.
			int paramIdx = streamNameStr.indexOf("");
			if (!hasMarker && paramIdx >= 0) {
				paramStr = streamNameStr.substring(paramIdx + 1);
				streamNameStr = streamNameStr.substring(0, paramIdx);
			}
			
			// Must be set before openMediaReader, which passes the streamName field to the
			// reader's init and open.
			this.streamName = streamNameStr;

			
			IApplicationInstance appInstance = publisher.getAppInstance();
			IMediaStream mediaStreamObj = this.publisher.getStream();
			mediaReader = openMediaReader(appInstance);
			this.playlistCursor = new PlaylistCursor();
			this.writeState = new long[8];
	
			WMSProperties props = mediaStreamObj.getProperties();
			int seed4 = PlaylistItem$1.equals();
			// The stream property defaults to the field's current value, so timed text stays off
			// unless the property enables it.
			this.timedTextEnabled = props.getPropertyBoolean(PlaylistItem$1.equals(seed4 * 4 % seed4 == 0
					? "" : PublishingProviderBase$1.replace(119, ""), 1011 / 254), this.timedTextEnabled);
			if(this.timedTextEnabled)
				getTimeTextedReader(mediaReader, appInstance, streamNameStr, streamExt, paramStr, mediaStreamObj);

		}catch(Exception e){
			int seed3 = PlaylistItem$1.equals();
			WMSLoggerFactory.getLogger(LOG_CLASS).error(LOG_PREFIX + PlaylistItem$1.equals(seed3 * 2 % seed3 != 0
					? PlaylistItem$1.equals("", 91) : "", 210 / 55), e);
		}
	}
	
	
    /**
     * Builds a caption request from the query string, obtains a delegate for the provider type,
     * indexes the caption files, then keeps one holder per language whose provider is AMF-capable.
     * Any exception is logged and leaves whatever holders were already added.
     */
    public void getTimeTextedReader(IMediaReader mediaReader, IApplicationInstance appInstance, String streamNameStr, String streamExt, String paramStr, IMediaStream mediaStreamObj ){
    	try{

        	// create the vod providers
        	int seed = PlaylistItem$1.equals();
        	String contextName = PlaylistItem$1.equals(seed * 3 % seed == 0 ? ""
        			: PlaylistItem$1.equals("", 42), 25 - -40);

        	int seed1 = PlaylistItem$1.equals();
            String timedTextProviderType = PlaylistItem$1.equals(seed1 * 2 % seed1 != 0
            		? PublishingProviderBase$1.replace(109, "") : "", 111 - 61);
            String streamFileStoragePath = appInstance.getStreamStoragePath();

            // buildCaptionRequest reads the caption default and query-parameter fields as they are
            // at this moment, which during construction means their initial values.
            TimedTextRequest timedTextRequest = buildCaptionRequest(HTTPUtils.splitQueryStr(paramStr));

            // create the timed text providers (that read the caption files)
            IVODTimedTextDelegate vodTimedTextDelegate = VODTimedTextDelegateFactory.createInstance(
                    mediaReader, new TimedTextMediaReaderContext(mediaReader, contextName, appInstance,
                            streamFileStoragePath, streamNameStr, streamExt, mediaStreamObj, timedTextRequest),
                    timedTextProviderType);

			// no delegate for this provider type
            if (vodTimedTextDelegate == null) {
                int seed2 = PlaylistItem$1.equals();
                WMSLoggerFactory.getLogger(LOG_CLASS).warn(String.format(PlaylistItem$1.equals(seed2 * 2 % seed2 == 0
                        ? "" : PlaylistItem$1.equals("", 91), 25 * 63), LOG_PREFIX, timedTextProviderType));
                return;
            }

            // Indexing comes before determineCaptionLanguages so that the languages can be
            // resolved from the indexed files.
            vodTimedTextDelegate.indexTimedText();
            // Map contains the caption language/provider mapping
            Map<String,IVODTimedTextProvider> timedTextProviderMap = vodTimedTextDelegate.determineCaptionLanguages(timedTextRequest,ITimedTextProviderAMF.class);
            if (timedTextProviderMap == null || timedTextProviderMap.isEmpty())
                return;


            // add to the collection of timed text providers
            Set<String> languageSet = timedTextProviderMap.keySet();

            String language = "";
            // Pre-incremented below, so track IDs start at 1 and only AMF providers consume one:
            // for eng (AMF), fra (other), spa (AMF) in iteration order, eng gets 1 and spa gets 2.
            int trackId = 0;
            
            for (String lang : languageSet) {

	            IVODTimedTextProvider ivodTimedTextProvider = timedTextProviderMap.get(lang);

                if (ivodTimedTextProvider instanceof ITimedTextProviderAMF)
                {
        			TimedTextProviderHolder ttph = new TimedTextProviderHolder();
	        		ttph.timedTextProvider = ivodTimedTextProvider;
	        		ttph.language = lang;
	        		ttph.trackId = ++trackId;
                	
                    // Accumulates the accepted languages only for the summary log line after the
                    // loop.
                    if (language.length() > 0)
                        language = language + "";
                    language = language + lang;

                    if (isDebugLog) {
                    	int seed2 = PlaylistItem$1.equals();
                    	int seed3 = PlaylistItem$1.equals();
                    	WMSLoggerFactory.getLogger(LOG_CLASS).info(LOG_PREFIX
                    			+ PlaylistItem$1.equals(seed2 * 5 % seed2 == 0 ? "" : PlaylistItem$1.equals("", 106), 51 * 7)
                    			+ mediaStreamObj.getContextStr()
                    			+ PlaylistItem$1.equals(seed3 * 5 % seed3 == 0 ? "" : PublishingProviderBase$1.replace(104, ""), -40 - 18)
                    			+ ttph.language);
                    }
        			
            		timedTextProviders.add(ttph);
                }
            }

            if (language.length() > 0) {
                int seed2 = PlaylistItem$1.equals();
                int seed3 = PlaylistItem$1.equals();
                WMSLoggerFactory.getLogger(LOG_CLASS).info(LOG_PREFIX
                		+ PlaylistItem$1.equals(seed2 * 3 % seed2 == 0 ? "" : PublishingProviderBase$1.replace(48, ""), 758 / 250)
                		+ mediaStreamObj.getContextStr()
                		+ PlaylistItem$1.equals(seed3 * 3 % seed3 != 0 ? PlaylistItem$1.equals("", 25) : "", -27 - -38)
                		+ language);
            }
    	}catch(Exception e){
    		int seed = PlaylistItem$1.equals();
    		WMSLoggerFactory.getLogger(LOG_CLASS).error(LOG_PREFIX + PlaylistItem$1.equals(seed * 5 % seed == 0 ? ""
    				: PlaylistItem$1.equals("", 125), 6 + 19), e);
    	}
    }

    /**
     * Query parameters override the configured defaults for both the caption language and the
     * caption file name. An empty value leaves that part of the request unset, and a language that
     * fails to parse is logged without stopping the file-name step.
     */
    private final TimedTextRequest buildCaptionRequest(Map<String, String> appRequestParameters) {

    	TimedTextRequest captionRequest = new TimedTextRequest();

        try {

            // Check if any of the request params refer to a language
            String languageStr = captionLanguageStr;
            // The query parameter wins over captionLanguageStr even when its value is empty, which
            // then leaves the language unset.
            if (appRequestParameters.containsKey(captionLanguageQueryParameter)) {
            	languageStr = appRequestParameters.get(captionLanguageQueryParameter);
            }

            // If we're passed a language in the query string we need to validate it
            if (StringUtils.isNotEmpty(languageStr)) {
            	// Lowercased before parsing, so a query value of "EN" is stored and requested as
            	// "en".
            	languageStr = languageStr.toLowerCase();
            	try {
                    List<String> languageIDs = TimedTextRequest.parseTimedTextLanguageIDs(languageStr);
                    captionRequest.setLanguageURLRequestName(captionLanguageQueryParameter);
                    captionRequest.setLanguageRequestStr(languageStr);
                    captionRequest.setLanguageIDs(languageIDs);

                } catch (Exception exc) {
                	int seed = PlaylistItem$1.equals();
            		WMSLoggerFactory.getLogger(LOG_CLASS).error(LOG_PREFIX + PlaylistItem$1.equals(seed * 2 % seed != 0
            				? PlaylistItem$1.equals("", 74) : "", 958 / 175), exc);
                }
            }

            // Now see we're passed a filename in the query string
            String filenameForCaptionFile = captionFilenameStr;
            // Same override rule as the language: a present query parameter replaces
            // captionFilenameStr.
            if (appRequestParameters.containsKey(captionFilenameQueryParameter))
            	filenameForCaptionFile = appRequestParameters.get(captionFilenameQueryParameter);


            // A passed filename overrides the default caption file name
            if (StringUtils.isNotEmpty(filenameForCaptionFile)) {
            	captionRequest.setFilenameQueryParam(captionFilenameQueryParameter);
            	captionRequest.setFilename(filenameForCaptionFile);
            }

    	} catch (Exception exc2) {
    		int seed = PlaylistItem$1.equals();
    		WMSLoggerFactory.getLogger(LOG_CLASS).error(LOG_PREFIX + PlaylistItem$1.equals(seed * 4 % seed == 0 ? ""
    				: PlaylistItem$1.equals("", 49), 56 - -57), exc2);
        }

        return captionRequest;
    }




    /**
     * Looks up a reader for the lowercased extension among the virtual host's configured readers,
     * then initialises it and opens it at the application's stream storage path. It returns null
     * when the factory has no reader for the extension.
     */
    private final IMediaReader openMediaReader(IApplicationInstance appInstance) {
		IMediaReader mediaReader = null;
        String ext = streamExt.toLowerCase();
        
        mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), ext);
        
        if (mediaReader != null) {
            String srcPath = appInstance.getStreamStoragePath();

            mediaReader.init(appInstance, publisher.getStream(), streamExt, srcPath, streamName);
            mediaReader.open(srcPath, streamName);
        }
        
        return mediaReader;
	}
	
    /**
     * Seeks with seek type 3; if the seek raises PublishingProviderMediaReader$IOException, false
     * is returned instead.
     */
    @Override
    public boolean seek(long timecode) {
    	try {
    		return seek(timecode, 3);
    	} catch(PublishingProviderMediaReader$IOException e) {
    		return false;
    	}
    }

	@Override
	public boolean seek(long timecode, int seekType) {
		boolean ret = false;

		if (mediaReader.isOpen())
        {
			// A null seek result leaves the reader position and both offsets unchanged.
			PlaylistSeekResult seekResult = mediaReader.seek(timecode,seekType);
			if(seekResult != null)
			{
				// reset the offset
				long resultantTimecode = 0;
				int mediaType = 1;

				switch(mediaType)
				{
					case 1:
						{

				            // When the result carries a valid video position, playback resumes
				            // from the video position and its timecode; otherwise from the general
				            // position and result timecode.
				            if(seekResult.getVideoStreamPos() != null && seekResult.getVideoStreamPos().isValid())
				            {
				            	resultantTimecode =  seekResult.getResultVideoTimecode();
								mediaReader.setStreamPosition(seekResult.getVideoStreamPos());
				            }
				            else
				            {
				            	resultantTimecode =  seekResult.getResultTimecode();
								mediaReader.setStreamPosition(seekResult.getStreamPos());
				            }
						}
						break;
					case 3:
					case 4:
						{
            				resultantTimecode = seekResult.getResultTimecode();
							mediaReader.setStreamPosition(seekResult.getStreamPos());
						}
						break;
					default:
						break;
				}
				
				// Rebases the play clock: after seeking to 10000 and landing on 9800, play()
				// targets 9800 plus scaled elapsed time, and a packet at 9800 is published at
				// timecode 0. lastTimecode moves with it so caption lookup starts at the new
				// point.
				this.timecodeOffset = resultantTimecode;
				lastTimecode = resultantTimecode;
			}
        }
		return ret;
	}

	/**
	 * Parses an AMF data message, optionally drops a leading name entry, and when the handler name
	 * matches and the next item is an object or ECMA array (type 3 or 8), removes one property if
	 * the DURATION bit is set and reserializes. Any parse failure or other shape returns the input
	 * array unchanged.
	 */
	public byte[] filterMetadata(byte[] metadata)
	{
		byte[] dataBuffer = null;
		try
		{
			int index = 0;
			// A single leading zero byte is skipped before parsing.
			if (metadata[index] == 0) index++;
			AMFDataList dataList = new AMFDataList(metadata, index, metadata.length - index);
			
			if (dataList.size() > 1 && dataList.get(0).getType() == 2) {
				String firstName = dataList.getString(0);
				int seed = PublishingProviderBase$1.replace();
				if (firstName.equals(PublishingProviderBase$1.replace(125 - 17,
						seed * 3 % seed != 0 ? PlaylistItem$1.equals("", 17) : "")))
					dataList.remove(0);

				if (dataList.size() > 1 && dataList.get(0).getType() == 2) {
					String handlerName = dataList.getString(0);
					int seed1 = PublishingProviderBase$1.replace();
					if (handlerName.equalsIgnoreCase(PublishingProviderBase$1.replace(21 * 11,
							seed1 * 5 % seed1 != 0 ? PublishingProviderBase$1.replace(2, "") : ""))) {
						int type = dataList.get(1).getType();
						if (type == 3 || type == 8) {
							AMFDataObj amfObj = dataList.getObject(1);
							
							if (amfObj != null) {
								if ((onMetadataFilter & ONMETADATA_FILTER_DURATION) == ONMETADATA_FILTER_DURATION) {
									int seed2 = PublishingProviderBase$1.replace();
									amfObj.remove(PublishingProviderBase$1.replace(4 + 37,
											seed2 * 4 % seed2 == 0 ? "" : PublishingProviderBase$1.replace(56, "")));
								}
								
								// Reserialization happens whenever the object is found, even if
								// the filter bit removed nothing.
								dataBuffer = dataList.serialize();
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			dataBuffer = null;
		}
		
		// Covers the exception path, a non-matching message and a null object alike.
		if (dataBuffer == null)
			dataBuffer = metadata;
		
		return dataBuffer;
	}

    /**
     * Collects caption entries from every provider in [startTimecode, endTimecode] and turns each
     * into a type-18 data packet whose body is the event name followed by an object holding the
     * text, language and trackId. Packets are keyed by entry start time in a TreeMap, so languages
     * sharing a start time end up in one list. Returns null when there are no providers or no
     * entries, which play() checks.
     */
    private final SortedMap<Long, List<AMFPacket>> getTimedTextPackets(long startTimecode, long endTimecode) {

        SortedMap<Long, List<AMFPacket>> tcMap = null;

        // Check to see are we fronting any providers
        if (timedTextProviders.size() > 0) {

            for (TimedTextProviderHolder timedTextProviderHolder : timedTextProviders) {

                List<TimedTextEntry> entryList = timedTextProviderHolder.timedTextProvider.getLanguageRendition(timedTextProviderHolder.language).getTimedText(startTimecode, endTimecode);
                if (entryList != null && entryList.size() > 0) {
					for (TimedTextEntry entry : entryList) {

            			AMFDataObj onTextDataObj = new AMFDataObj();
            			int seed = PublishingProviderBase$1.replace();
            			onTextDataObj.put(PublishingProviderBase$1.replace(1030 / 167,
            					seed * 4 % seed != 0 ? PlaylistItem$1.equals("", 91) : ""),
            					new AMFDataItem(entry.getText()));
            			int seed1 = PublishingProviderBase$1.replace();
            			onTextDataObj.put(PublishingProviderBase$1.replace(273 / 89,
            					seed1 * 5 % seed1 != 0 ? PlaylistItem$1.equals("", 119) : ""),
            					new AMFDataItem(timedTextProviderHolder.language));
            			int seed2 = PublishingProviderBase$1.replace();
            			onTextDataObj.put(PublishingProviderBase$1.replace(45 - 52,
            					seed2 * 5 % seed2 != 0 ? PublishingProviderBase$1.replace(46, "") : ""),
            					new AMFDataItem(timedTextProviderHolder.trackId));

						AMFDataList metaDataList = new AMFDataList();
						metaDataList.add(new AMFDataItem(timedTextEventName));
						metaDataList.add(onTextDataObj);
						byte[] dataBuffer = metaDataList.serialize();

    		    		if (dataBuffer != null) {

                            // create a new packet
							AMFPacket amfPacket = new AMFPacket();
    							// Type 18 is published through the data branch of play(), and its
    							// absolute timecode is the caption's start time so mergePackets
    							// can order it among media packets.
    							amfPacket.setType(18);
    							amfPacket.setAbsTimecode(entry.getStartTime());
    							amfPacket.setDataBuffer(dataBuffer);



    						Long key = new Long(entry.getStartTime());

    						// Create the time map on first use
    						if (tcMap == null)
    							tcMap = new TreeMap<Long, List<AMFPacket>>();

                            List<AMFPacket> tcList = tcMap.get(key);
                            if (tcList == null) {
	    					// Otherwise create a new list and push it into the time map for later
                                tcList = new ArrayList<AMFPacket>();
                                tcMap.put(key, tcList);
                            }

                            tcList.add(amfPacket);
                        }
                    }
                }
            }
        }
        return tcMap;
    }

    /**
     * Two-way merge by timecode that empties both inputs; it relies on the media list already
     * being in ascending order and on the map's sorted keys. Ties go to the media packet, and each
     * map key releases all its packets at once: media at 0, 40, 80 with captions at 40 yields 0,
     * 40 (media), 40 (caption), 80.
     */
    private final List<AMFPacket> mergePackets(List<AMFPacket> packets, SortedMap<Long, List<AMFPacket>> timedTextTimeMap) {

        List<AMFPacket> orderedPackets = new ArrayList<AMFPacket>();

        int normalSize = packets.size();
        int textSize = timedTextTimeMap.size();

        while (normalSize > 0 || textSize > 0) {

            // We make the comparison safe by assuming the largest possible value if the respective caches are empty.
            long normalTC = (normalSize > 0) ? packets.get(0).getAbsTimecode() : Long.MAX_VALUE;
            // Each map entry counts as one unit in textSize, not one packet, which is why addAll
            // below decrements it once.
            long textTC = (textSize > 0) ? timedTextTimeMap.firstKey() : Long.MAX_VALUE;




            if (normalSize > 0 && normalTC <= textTC) {
                // normal packet has the smaller timecode
                orderedPackets.add(packets.remove(0));
                normalSize--;
            } else if (textSize > 0) {
                // text packet has the smaller timecode
                orderedPackets.addAll(timedTextTimeMap.remove(timedTextTimeMap.firstKey()));
                textSize--;
            } else if (normalSize > 0) {
                // only normal packets remain
                orderedPackets.add(packets.remove(0));
                normalSize--;
            } else {
                // Every cache has been emptied.
                return orderedPackets;
            }
        }
        return orderedPackets;
    }


    /**
     * Called repeatedly; each call publishes everything up to the current target timecode. It
     * returns false when the reader hit the end, the duration limit was reached or the reader is
     * not open, and true otherwise. Exceptions are logged and the value set so far is returned.
     */
    @Override
    public boolean play(Publisher publisher)
	{
    	boolean ret = true;

		if (this.realTimeStartTime == -1)
			this.realTimeStartTime = System.currentTimeMillis();

		try{
			
			long currentTimecode = System.currentTimeMillis();
	        // With offset 5000, 2000 ms elapsed and speed 1.5, the target is 5000 + round(3000) =
	        // 8000.
	        long timecode = timecodeOffset + Math.round((currentTimecode - this.realTimeStartTime) * speed);
			if (mediaReader.isOpen()) {
	
				PlaylistWriteControl writeControl = playlistCursor.getWriteControl();
				PlaylistReaderWriteResults writeResults = playlistCursor.getWriteResults();

                SortedMap<Long, List<AMFPacket>> timedTextTimeMap = getTimedTextPackets(lastTimecode, timecode);
                // The next window starts one past this target, so consecutive windows do not
                // overlap.
                lastTimecode = timecode + 1;

				// Caps this call's read at the target so media is not published ahead of real
				// time.
				writeControl.setMaxTC(timecode);
	
				List<AMFPacket> packets = new ArrayList<AMFPacket>();
				mediaReader.writePackets(packets, playlistCursor, writeControl, writeResults, writeState, null);


                if (timedTextTimeMap != null && timedTextTimeMap.size() > 0)
                    packets = mergePackets(packets, timedTextTimeMap);

                // Hitting the end still lets this batch be published; the caller sees false
                // afterwards.
                ret = !writeResults.isHitEnd();

				for (int i=0; i < packets.size(); i++) {
					AMFPacket packet = packets.get(i);
				
					// Packets before the seek point come out negative and are skipped.
					long timecodeDelta = packet.getAbsTimecode() - timecodeOffset;
					
					// first we don't deliver negative timecodes  or anything greater the playlist duration, but we do deliver anything until the duration arrives
                    if(timecodeDelta < 0)
                        continue;
    				
				    // The per-track offsets change only the published timecode; the duration check
				    // below still uses the unshifted delta.
				    long packetTC = timecodeDelta;
				    if (packet.isAudio()) {
				    	packetTC += audioOffset;
				    }
				    else if (packet.isVideo()) {
				    	packetTC += videoOffset;
				    }
				    else {
				    	packetTC += dataOffset;
				    }
					
					// close at first packet where the real time packet position is >= the duration.
                    if(duration > 0 && timecodeDelta >= duration) {                        
                        ret = false;
                        break;
                    }    	
					
					// A codec config packet is skipped when its bytes equal the config the stream
					// already returns for that timecode, so repeated configs are not republished.
					if (FLVUtils.isVideoCodecConfig(packet) || FLVUtils.isAudioCodecConfig(packet)) {
		            	// only add config if it is different
						AMFPacket codecPacket = null;
						if (packet.isVideo())
							codecPacket = publisher.getStream().getVideoCodecConfigPacket(packetTC);
						else
							codecPacket = publisher.getStream().getAudioCodecConfigPacket(packetTC);
						
		            	if (codecPacket != null)
		            	{
		            		byte[] codecBytes1 = codecPacket.getData();
		            		byte[] codecBytes2 = packet.getData();

		            		if (Arrays.equals(codecBytes1, codecBytes2))
		            			continue;
		            	}
					}
					else {
						// Non-config audio goes through alignTracks with the publisher's last gap
						// audio timecode; while tracksAreAligned is false, audio is dropped and
						// its absolute timecode recorded in previousSkippedTimecode.
						if (packet.isAudio())
						{
							long last = publisher.getLastGapAudioTimecode();
							
							packetTC = alignTracks(packetTC, packet.getAbsTimecode(), last);
							
							if (!tracksAreAligned)
							{
								previousSkippedTimecode = packet.getAbsTimecode();
								continue;
							}
						}
					}
					
					// Metadata goes out once, just before the first packet that survives the
					// filters, stamped with that packet's timecode. The flag is cleared even when
					// sendOnMetadata is false or reading metadata fails, so it is never retried.
					if (firstPacket)
					{
						if (sendOnMetadata) {
							try {
								List<ByteBuffer> dataItems = mediaReader.getMetadata();
								for(ByteBuffer dataItem : dataItems) {
									byte[] dataItemBuffer = dataItem.array();
									if (dataItemBuffer == null) continue;
										
									if (onMetadataFilter != ONMETADATA_FILTER_NONE)
										dataItemBuffer = filterMetadata(dataItemBuffer);

									if (isDebugLog) {
										int seed = PublishingProviderBase$1.replace();
										WMSLoggerFactory.getLogger(LOG_CLASS).info(LOG_PREFIX + PublishingProviderBase$1.replace(1293 / 201,
												seed * 4 % seed == 0 ? "" : PlaylistItem$1.equals("", 34)) + packetTC);
									}

									publisher.addDataData(dataItemBuffer, dataItemBuffer.length, packetTC);
								}
							} catch (Exception e) {
								int seed = PublishingProviderBase$1.replace();
								WMSLoggerFactory.getLogger(LOG_CLASS).error(LOG_PREFIX + PublishingProviderBase$1.replace(29 - 30,
										seed * 5 % seed == 0 ? "" : PlaylistItem$1.equals("", 1)), e);
							}
						}
						firstPacket = false;
					}
	
	                // 8 is audio, 9 video, and 15 and 18 data messages; any other packet type is
	                // dropped without being published.
	                switch(packet.getType()) {
	                   	case 8:
	                   		if (isDebugLog) {
	                   			int seed = PublishingProviderBase$1.replace();
	    						WMSLoggerFactory.getLogger(LOG_CLASS).info(LOG_PREFIX + PublishingProviderBase$1.replace(-13 + 110,
	    								seed * 5 % seed != 0 ? PublishingProviderBase$1.replace(101, "") : "") + packetTC);
	                   		}
	    					publisher.addAudioData(packet.getData(), packet.getSize(), packetTC);
	                   		break;
	                   	case 9:
	                   		if (isDebugLog) {
	                   			int seed = PublishingProviderBase$1.replace();
	    						WMSLoggerFactory.getLogger(LOG_CLASS).info(LOG_PREFIX + PublishingProviderBase$1.replace(37 * 25,
	    								seed * 5 % seed != 0 ? PlaylistItem$1.equals("", 34) : "")
	    								+ (FLVUtils.isVideoKeyFrame(packet) ? "" : "") + "" + packetTC);
	                   		}
	    					publisher.addVideoData(packet.getData(), packet.getSize(), packetTC);
	                   		break;
	                   	case 15:
	                   	case 18:
	                   		if (isDebugLog) {
	                   			int seed = PublishingProviderBase$1.replace();
	    						WMSLoggerFactory.getLogger(LOG_CLASS).info(LOG_PREFIX + PublishingProviderBase$1.replace(13 - 41,
	    								seed * 4 % seed == 0 ? "" : PlaylistItem$1.equals("", 34)) + packetTC);
	                   		}
	    					publisher.addDataData(packet.getData(), packet.getSize(), packetTC);
	                   		break;
	                }
	
				}
			}
			else
				ret = false;
        
		}catch(Exception e){
			int seed = PublishingProviderBase$1.replace();
			WMSLoggerFactory.getLogger(LOG_CLASS).error(LOG_PREFIX + PublishingProviderBase$1.replace(37 * 33,
					seed * 2 % seed != 0 ? PlaylistItem$1.equals("", 47) : ""), e);
		}

		return ret;
	}

	@Override
	public void close()
	{
		// The field is cleared before closing so it is null even if close throws; the error is
		// only logged.
		IMediaReader _mediaReader = mediaReader;
		mediaReader = null;
		
		try{
			if (_mediaReader != null)
			{
				_mediaReader.close();
			}
		}catch(Exception e){
			int seed = PlaylistItem$1.equals();
			WMSLoggerFactory.getLogger(LOG_CLASS).error(LOG_PREFIX + PlaylistItem$1.equals(seed * 3 % seed == 0 ? ""
					: PlaylistItem$1.equals("", 101), 18 + 115), e);
		}
	}

	public long getDuration() {
		return duration;
	}

	/**
	 * Set the duration in milliseconds.
	 * @param duration - Duration in milliseconds. Set to -1 to play until the entire file is read.
	 */
	@Override
	public void setDuration(long duration) {
		try{
			this.duration = duration;
		}catch(PublishingProviderMediaReader$IOException e){}
	}

	@Override
	public void setRealTimeStartTime(long realTimeStartTime) {
		try {
			this.realTimeStartTime = realTimeStartTime;
		} catch (PublishingProviderMediaReader$IOException e) {}
	}
	
	public double getSpeed()
	{
		return speed;
	}
	
	/**
	 * Applied to the whole interval since realTimeStartTime on each play() call, so changing it
	 * mid-play shifts the target: after 10 s at 1.0, switching to 2.0 jumps the target forward by
	 * 10 s.
	 */
	public void setSpeed(double speed)
	{
		try {
			this.speed = speed;
		} catch (PublishingProviderMediaReader$IOException e) {}
	}

    public long getOnMetadataFilter()
	{
    	return this.onMetadataFilter;
	}
    
    /**
     * A bit set tested against the ONMETADATA_FILTER_ constants; NONE turns filtering off.
     */
    public void setOnMetadataFilter(long onMetadataFilter)
	{
		try {
	    	this.onMetadataFilter = onMetadataFilter;
		} catch (PublishingProviderMediaReader$IOException e) {}
	}

    public String getCaptionLanguageQueryParameter() {
    	return captionLanguageQueryParameter;
    }

    /**
     * Read by buildCaptionRequest, which the constructor runs; a value set afterwards applies only
     * if getTimeTextedReader is called again.
     */
    public void setCaptionLanguageQueryParameter(String captionLanguageQueryParameter) {
    	try {
    		this.captionLanguageQueryParameter = captionLanguageQueryParameter;
    	} catch (PublishingProviderMediaReader$IOException e) {}
    }

    public String getCaptionFilenameQueryParameter() {
    	return captionFilenameQueryParameter;
    }

    /**
     * Same timing as the language parameter: it only affects caption requests built after the
     * change.
     */
    public void setCaptionFilenameQueryParameter(String captionFilenameQueryParameter) {
    	try {
    		this.captionFilenameQueryParameter = captionFilenameQueryParameter;
    	} catch (PublishingProviderMediaReader$IOException e) {}
    }

    public String getCaptionLanguageStr() {
    	return captionLanguageStr;
    }

    /**
     * Default language used when the query string names none; it takes effect only for requests
     * built afterwards.
     */
    public void setCaptionLanguageStr(String captionLanguageStr) {
    	try {
    		this.captionLanguageStr = captionLanguageStr;
    	} catch (PublishingProviderMediaReader$IOException e) {}
    }

    public String getCaptionFilenameStr() {
    	return captionFilenameStr;
    }

    /**
     * Default caption file name used when the query string names none; it takes effect only for
     * requests built afterwards.
     */
    public void setCaptionFilenameStr(String captionFilenameStr) {
    	try {
    		this.captionFilenameStr = captionFilenameStr;
    	} catch (PublishingProviderMediaReader$IOException e) {}
    }

    public String getTimedTextEventName() {
    	return timedTextEventName;
    }

    /**
     * Becomes the first item of each caption packet built by getTimedTextPackets, so it applies
     * from the next play() call.
     */
    public void setTimedTextEventName(String timedTextEventName) {
    	try {
    		this.timedTextEventName = timedTextEventName;
    	} catch (PublishingProviderMediaReader$IOException e) {}
    }

    public boolean isTimedTextEnabled() {
    	return timedTextEnabled;
    }

    /**
     * The flag is read only in the constructor; changing it later neither adds nor removes caption
     * providers.
     */
    public void setTimedTextEnabled(boolean timedTextEnabled) {
    	try {
    	this.timedTextEnabled = timedTextEnabled;
    	} catch (PublishingProviderMediaReader$IOException e) {}
    }

    /**
     * Pairs a caption provider with its language and the 1-based track ID that getTimeTextedReader
     * assigns; the defaults are replaced before a holder is added to the list.
     */
    class TimedTextProviderHolder
    {
    	IVODTimedTextProvider timedTextProvider = null;
    	String language = null;
    	int trackId = -1;
    }    
}
