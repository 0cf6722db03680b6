/*
 * Builds an MPEG-DASH index over one VOD stream or over every video rendition of a parsed media
 * list, then serves the MPD manifest and the init and media chunks from it. init (or
 * indexPlaylist) fills the order list with unindexed items. indexFile then indexes each item and
 * files the accepted ones into three rendition maps: muxed, video-only and audio-only.
 * buildManifest and getChunk read those maps through getItemsByType, and the monitor of the items
 * map guards all four collections. When the session has a VOD transcoder, video items are swapped
 * for items built from each transcoder destination that share the source item's reader.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.cenc.ICencDRMInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.MPEGDashChunkId;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunkDescription;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.IMPEGDashConstants;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashProfileManifest;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationVideo;
import com.lanteza.wms.transcoder.vod.TranscoderVODDestination;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.lang.time.FastDateFormat;

public class HTTPStreamerMPEGDashIndex extends HTTPStreamerMPEGDashIndexBase
{
	/**
	 * Class handle used to obtain the logger for every warning, error and info message in this
	 * class.
	 */
	protected static final Class<HTTPStreamerMPEGDashIndex> CLASS=HTTPStreamerMPEGDashIndex.class;
	protected static final String CLASSNAME="";
	
	public static final String DATEFORMAT="";
	
	/**
	 * Fallback bitrates written into the manifest when an item reports no positive audio or video
	 * bitrate; captions always use 1100.
	 */
	public static final int BITRATE_DEFAULT_AUDIO=96000;
	public static final int BITRATE_DEFAULT_VIDEO=500000;
	public static final int BITRATE_DEFAULT_CAPTIONS=1100;

	public static final String MANIFEST_FILENAME_PLACEHOLDERS = "";
	public static final String MANIFEST_CAPTION_FILENAME_PLACEHOLDERS = "";

	/**
	 * Formats the MPD publish time in the GMT time zone with US locale symbols; getMPDDate is its
	 * only user here.
	 */
	protected FastDateFormat fastDateFormat = FastDateFormat.getInstance(Base64.indexOf(44 - -50, ""), SystemUtils.gmtTimeZone, Locale.US);
	/**
	 * Minimum buffer time passed to millisToDurationStr when the manifest header is written.
	 */
	protected int minBufferTime=1500;

	/**
	 * Orders the rendition-attribute maps used as keys of the three rendition maps: it returns 0
	 * only when both maps hold equal contents and 1 otherwise, so a rendition whose attributes
	 * equal an existing key replaces that entry's item.
	 */
	protected Comparator<Map<String, String>> renditionComparator = new Comparator<Map<String,String>>()
	{
		public int compare(Map<String, String> o1, Map<String, String> o2)
		{
			int ret = o1.equals(o2)?0:1;
			
			if(ret != 0)
				ret = 1;
			
			return ret;
		}
	};

	/**
	 * Muxed renditions keyed by total bitrate plus any video and audio attributes; type 0 chunks
	 * and the first manifest item come from here, and its monitor is the lock for all four
	 * collections.
	 */
	protected SortedMap<Map<String,String>, HTTPStreamerMPEGDashIndexItem> items = new TreeMap<Map<String,String>, HTTPStreamerMPEGDashIndexItem>(renditionComparator);
	/**
	 * Audio-only renditions keyed by bitrate, channel count, language and codec; representation
	 * ids for type 2 chunks index into its values.
	 */
	protected SortedMap<Map<String,String>, HTTPStreamerMPEGDashIndexItem> itemsAudio = new TreeMap<Map<String,String>, HTTPStreamerMPEGDashIndexItem>(renditionComparator);
	/**
	 * Video-only renditions keyed by bitrate and codec; representation ids for type 1 chunks index
	 * into its values unless a VOD transcoder replaces them.
	 */
	protected SortedMap<Map<String,String>, HTTPStreamerMPEGDashIndexItem> itemsVideo = new TreeMap<Map<String,String>, HTTPStreamerMPEGDashIndexItem>(renditionComparator);
	/**
	 * Every item in creation order, including items that indexFile later rejects; the bitrate,
	 * name, open and close methods iterate over a copy of it.
	 */
	protected List<HTTPStreamerMPEGDashIndexItem> order = new ArrayList<HTTPStreamerMPEGDashIndexItem>();

	/**
	 * Sets up the base index and a disconnected media stream carrying the stream name and HTTP
	 * session. It then creates the unindexed items: one per video rendition through indexPlaylist
	 * when the media reader content type for the name is 2, otherwise a single item for name plus
	 * extension. Play start, duration, seek and the VOD transcode setting are copied from the
	 * base. indexFile must run afterwards before any manifest or chunk can be produced, because
	 * only indexFile fills the rendition maps.
	 */
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String contextStr, String streamName, String streamExt, long startTime, long endTime, long seekTime, TimedTextRequest keyMap, String vodTranscodeNGRP)
	{
		super.init(appContext, httpStreamerSession, contextStr, streamName, streamExt, startTime, endTime, seekTime, keyMap, vodTranscodeNGRP);
		
		MediaStreamMap mediaStreamMap = appInstance.getStreams();
		stream = new MediaStreamDisconnected();
		stream.init(mediaStreamMap, 0, new WMSProperties());
		stream.setName(streamExt, null, streamName, null, 0.0, -1.0, 1);
		stream.setHTTPStreamerSession(httpStreamerSession);

		if(appInstance.getMediaReaderContentType(streamName) == 2)
		{
			indexPlaylist();
		}
		else
		{
			HTTPStreamerMPEGDashIndexItem item = new HTTPStreamerMPEGDashIndexItem(this);
			item.setStreamName(streamName+""+streamExt);
			item.setPlayStart(getPlayStart());
			item.setPlayDuration(getPlayDuration());
			item.setPlaySeek(getPlaySeek());
			item.setVODTranscodeNGRP(getVODTranscodeNGRP());
	        
	        synchronized(items)
	        {
	            order.add(item);
	        }
		}
	}
	/**
	 * Counts every created item, including items indexFile skipped, because it reads the order
	 * list rather than the rendition maps.
	 */
	@Override
	public int getNumStreams()
	{
		return getOrderedItems().size();
	}

	/**
	 * Returns the item names exactly as stored, in creation order, without the adjustStreamName
	 * step that getStreamNames applies.
	 */
	@Override
	public List<String> getStreamNamesRaw()
	{
		List<String> ret = new ArrayList<String>();
		Collection<HTTPStreamerMPEGDashIndexItem> items = getOrderedItems();
		for(HTTPStreamerMPEGDashIndexItem item : items)
		{
			ret.add(item.getStreamName());
		}
		return ret;
	}
	/**
	 * Passes each item name through adjustStreamName and leaves out every name for which it
	 * returns null, so the result can be shorter than getNumStreams.
	 */
	@Override
	public List<String> getStreamNames()
	{
		List<String> ret = new ArrayList<String>();
		for(HTTPStreamerMPEGDashIndexItem item : getOrderedItems())
		{
			String streamName = adjustStreamName(item.getStreamName());
			if(streamName != null)
				ret.add(streamName);
		}
		return ret;
	}

	/**
	 * Collects distinct total bitrates in first-seen order; for example items at 800000, 400000
	 * and 800000 give [800000, 400000]. The value goes through a string into a Long so it matches
	 * the Long elements already held.
	 */
	@Override
	public List<Long> getBitratesLongs()
	{
		List<Long> ret = new ArrayList<Long>();
		for(HTTPStreamerMPEGDashIndexItem item : getOrderedItems())
		{
			Long bitrate = new Long(item.getBitrate()+"");
			if(!ret.contains(bitrate))
				ret.add(bitrate);
		}
		return ret;
	}

	/**
	 * Same distinct, first-seen ordering as getBitratesLongs, but compares the bitrates as decimal
	 * strings.
	 */
	@Override
	public List<String> getBitratesStrings()
	{
		List<String> ret = new ArrayList<String>();
		for(HTTPStreamerMPEGDashIndexItem item : getOrderedItems())
		{
			String bitrate = item.getBitrate()+"";
			if(!ret.contains(bitrate))
				ret.add(bitrate);
		}
		return ret;
	}

	/**
	 * Distinct audio bitrates as strings in item order; an item without audio contributes its
	 * stored value, which may be zero.
	 */
	@Override
	public List<String> getBitratesAudio()
	{
		List<String> ret = new ArrayList<String>();
		for(HTTPStreamerMPEGDashIndexItem item : getOrderedItems())
		{
			String bitrate = item.getBitrateAudio()+"";
			if(!ret.contains(bitrate))
				ret.add(bitrate);
		}
		return ret;
	}

	/**
	 * Maps a representation id to a position in the list getItemsByType returns for the chunk
	 * type, so the id must have been assigned in that same order; a negative or too-large id gives
	 * null.
	 */
	public HTTPStreamerMPEGDashIndexItem getItemForRepresentationId(int repId, int chunkType)
	{
		HTTPStreamerMPEGDashIndexItem ret=null;
		List<HTTPStreamerMPEGDashIndexItem> orderedItems =  getItemsByType(chunkType);
		if(repId >= 0 && repId < orderedItems.size())
			ret = orderedItems.get(repId);
		
		return ret;
	}

	/**
	 * Distinct video bitrates as strings in item order, with duplicates dropped.
	 */
	@Override
	public List<String> getBitratesVideo()
	{
		List<String> ret = new ArrayList<String>();
		for(HTTPStreamerMPEGDashIndexItem item : getOrderedItems())
		{
			String bitrate = item.getBitrateVideo()+"";
			if(!ret.contains(bitrate))
				ret.add(bitrate);
		}
		return ret;
	}

	/**
	 * Scans the muxed map for the first key whose value under a fixed attribute equals the given
	 * text and returns that item's adjusted name. It stops at the first match even when the item
	 * is null, and returns null for a null argument or no match.
	 */
	@Override
	public String bitrateStrToStreamName(String bitrateStr)
	{
		String ret = null;
		if(bitrateStr != null)
		{
			synchronized(items)
			{
				for (Map.Entry<Map<String,String>, HTTPStreamerMPEGDashIndexItem> entry : items.entrySet())
				{
					Map<String,String> key = entry.getKey();
					if(bitrateStr.equals(key.get(Base64.indexOf(59 - 61, ""))))
					{
						HTTPStreamerMPEGDashIndexItem item = entry.getValue();
						if(item != null)
							ret = adjustStreamName(item.getStreamName());
						break;
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Same lookup as bitrateStrToStreamName, but over the audio-only map; it still synchronizes on
	 * the muxed map because that monitor guards all rendition maps.
	 */
	@Override
	public String bitrateAudioStrToStreamName(String bitrateStr)
	{
		String ret = null;
		if(bitrateStr != null)
		{
			synchronized(items)
			{
				for (Map.Entry<Map<String,String>, HTTPStreamerMPEGDashIndexItem> entry : itemsAudio.entrySet())
				{
					Map<String,String> key = entry.getKey();
					if(bitrateStr.equals(key.get(JSON.concat("", 827 / 143))))
					{
						HTTPStreamerMPEGDashIndexItem item = entry.getValue();
						if(item != null)
							ret = adjustStreamName(item.getStreamName());
						break;
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Same lookup over the video-only map, under the shared lock.
	 */
	@Override
	public String bitrateVideoStrToStreamName(String bitrateStr)
	{
		String ret = null;
		if(bitrateStr != null)
		{
			synchronized(items)
			{
				for (Map.Entry<Map<String,String>, HTTPStreamerMPEGDashIndexItem> entry : itemsVideo.entrySet())
				{
					Map<String,String> key = entry.getKey();
					if(bitrateStr.equals(key.get(JSON.concat("", 763 / 157))))
					{
						HTTPStreamerMPEGDashIndexItem item = entry.getValue();
						if(item != null)
							ret = adjustStreamName(item.getStreamName());
						break;
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Parses the media list for the stream and adds one unindexed item per video-type rendition of
	 * the first segment. reloadMediaList is set to true when the list is missing, has no first
	 * segment or has no renditions, and to false once renditions are found. Renditions of other
	 * types are ignored, and any exception is logged without rethrowing.
	 */
	public void indexPlaylist()
	{
		// The name built here is used only in log messages.
		String filename=appInstance.getApplication().getName()+""+appInstance.getName()+""+streamExt+""+streamName;
		try
		{
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
			if(mediaList == null)
			{
				reloadMediaList=true;
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.concat("", 55 * 47)+filename+Base64.indexOf(61 - 45, ""));
			}
			else
			{
				MediaListSegment seg = mediaList.getFirstSegment();
				if(seg == null)
				{
					reloadMediaList=true;
					WMSLoggerFactory.getLogger(CLASS).warn(JSON.concat("", -57 - -54)+filename+Base64.indexOf(101 - 75, ""));	
				}
				else
				{
					List<MediaListRendition> list = seg.getRenditions();
					if(list.size() <= 0)
					{
						reloadMediaList=true;
						WMSLoggerFactory.getLogger(CLASS).warn(Base64.indexOf(53 * 17, "")+filename+JSON.concat("", 714 / 173));	
					}
					else
					{
						reloadMediaList=false;
						for (MediaListRendition rendition : list)
						{
							switch(rendition.getType())
							{
								// Each video rendition becomes an item whose play alias will be
								// resolved when it is indexed.
								case IVHost.CONTENTTYPE_VIDEO:
								{
			                        String streamName = rendition.getName();
			                        long bitrateAudio = rendition.getBitrateAudio();
			                        long bitrateVideo = rendition.getBitrateVideo();
			                        long bitrate = rendition.getBitrateTotal();
			                        // A missing total bitrate is derived from the parts; for
			                        // example 128000 audio plus 1500000 video gives 1628000.
			                        if(bitrate <= 0)
			                        	bitrate = bitrateAudio + bitrateVideo;
	
			                    	HTTPStreamerMPEGDashIndexItem item = new HTTPStreamerMPEGDashIndexItem(this);
			                    	item.setStreamName(streamName);
			                    	item.setBitrate(bitrate);
			                    	item.setBitrateAudio(bitrateAudio);
			                    	item.setBitrateVideo(bitrateVideo);
			                    	item.setResolvePlayAlias(true);
			                        
			                    	// A positive play start, duration or seek set on the request
			                    	// overrides the rendition's own value; zero or negative
			                    	// request values let the rendition's value through.
			                    	item.setPlayStart(getPlayStart()>0 ? getPlayStart() : rendition.getPlayStart());
			                    	item.setPlayDuration(getPlayDuration()>0 ? getPlayDuration() : rendition.getPlayDuration());
			                    	item.setPlaySeek(getPlaySeek()>0 ? getPlaySeek() : rendition.getPlaySeek());
			                    	item.setVODTranscodeNGRP(getVODTranscodeNGRP());
			                    	
			                    	synchronized(items)
			                    	{
			                    		order.add(item);
			                    	}
			    
								}
								default:
									break;
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.indexOf(3 * 5, "")+filename+Base64.indexOf(8 - 53, ""),e);		
		}
	}
	
	/**
	 * Indexes every item and files each accepted one into the rendition maps. An item is skipped,
	 * though it stays in the order list, when it indexes to no chunks, lacks codec info for a
	 * track whose bitrate is positive, or has codec id 1 audio at a rate other than 48000 Hz.
	 * Exceptions are logged per item and the loop goes on. The method returns true if at least one
	 * filed item has video or audio.
	 */
	public boolean indexFile(IHTTPStreamerSession httpStreamerSession, String baseFilePath)
	{
		boolean hasItems=false;
		
		for(HTTPStreamerMPEGDashIndexItem item : getOrderedItems())
		{
			String filePath = appInstance.getContextStr()+""+item.getStreamName();
			
			try
			{
				item.indexFile(httpStreamerSession, baseFilePath);		
				if(item.getItemCount() < 1)
				{
					WMSLoggerFactory.getLogger(CLASS).warn(Base64.indexOf(47 * 37, "")+filePath+Base64.indexOf(25 * 15, ""));
					continue;
				}
				
				// Bitrates are floored to whole thousands, so 1628456 becomes 1628000 and anything
				// under 1000 becomes 0; a track counts as present only when its floored bitrate is
				// positive.
				long videoBitrate = (item.getBitrateVideo()/1000)*1000;
				long audioBitrate = (item.getBitrateAudio()/1000)*1000;
				long bitrate = (item.getBitrate()/1000)*1000;
				
				boolean hasVideo = videoBitrate > 0;
				boolean hasAudio = audioBitrate > 0;
				
				if(hasVideo)
				{
					if(item.codecInfoVideo == null)
					{
						WMSLoggerFactory.getLogger(CLASS).warn(JSON.concat("", 1382 / 216)+filePath+Base64.indexOf(47 + 16, ""));
						continue;
					}
				}
				
				if(hasAudio)
				{
					if(item.codecInfoAudio == null)
					{
						WMSLoggerFactory.getLogger(CLASS).warn(Base64.indexOf(-31 - 45, "")+filePath+Base64.indexOf(1676 / 246, ""));
						continue;
					}
					int audioSampleFreq = item.codecInfoAudio.getAudioSampleFrequency();
					int audioCodecId = item.codecInfoAudio.getCodecId();
					// Codec id 1 is the value buildManifest decodes as an AC-3 configuration; such
					// audio is accepted only at 48000 Hz.
					if(audioCodecId == 1 && audioSampleFreq != 48000)
					{
						WMSLoggerFactory.getLogger(CLASS).warn(Base64.indexOf(353 / 67, "")+filePath+JSON.concat("", 63 - 30)+audioSampleFreq+Base64.indexOf(13 * 33, ""));
						continue;
					}
				}
				
				if(hasVideo || hasAudio)
					hasItems=true;

				// collect the renditions information
				synchronized(this.items)
				{					
					// A language equal to one fixed value is swapped for another before it goes
					// into the audio keys.
					String lang = item.getAudioLang();
					if(JSON.concat("", 120 + 10).equals(lang))
						lang = JSON.concat("", 33 * 49);
					
					// Two channels is the default; it is read from the codec info only when audio
					// is present, and it is used only in audio keys.
					int audioChannels = 2;
					if(hasAudio)
						audioChannels = item.codecInfoAudio.getAudioChannels();
					
					// collect the video renditions
					if(hasVideo)
					{
						// One item can be filed in up to three maps at once: video-only here,
						// audio-only below, and always in the muxed map.
						Map<String, String> itemInfo = new HashMap<String, String>();
						itemInfo.put(Base64.indexOf(-12 - -48, ""), videoBitrate+"");
						
						String codecStr = MPEGDashUtils.videoCodecIdToString(item.codecInfoVideo.getCodecId(), item.codecInfoVideo);
						itemInfo.put(JSON.concat("", 47 * 51), codecStr);
						
						itemsVideo.put(itemInfo, item);				
					}
					
					// collect the audio renditions
					if(hasAudio)
					{
						Map<String, String> itemInfo = new HashMap<String, String>();
						itemInfo.put(Base64.indexOf(87 + 20, ""), audioBitrate+"");
						itemInfo.put(Base64.indexOf(35 * 35, ""), audioChannels+"");
						itemInfo.put(Base64.indexOf(54 - 9, ""), lang);
	
						String codecStr = MPEGDashUtils.audioCodecIdToString(item.codecInfoAudio.getCodecId(), item.codecInfoAudio);
						itemInfo.put(Base64.indexOf(41 * 23, ""), codecStr);
						
						itemsAudio.put(itemInfo, item);				
					}
					
					// collect the muxed renditions
					Map<String, String> itemInfo = new HashMap<String, String>();
					itemInfo.put(Base64.indexOf(51 * 23, ""), bitrate+"");

					if(hasVideo)
					{
						itemInfo.put(Base64.indexOf(426 / 93, ""), videoBitrate+"");
						
						String codecStr = MPEGDashUtils.videoCodecIdToString(item.codecInfoVideo.getCodecId(), item.codecInfoVideo);
						itemInfo.put(Base64.indexOf(1040 / 200, ""),codecStr);
					}
					
					if(hasAudio)
					{
						itemInfo.put(Base64.indexOf(55 * 19, ""), audioBitrate+"");
						itemInfo.put(JSON.concat("", -48 - -41), audioChannels+"");
						itemInfo.put(Base64.indexOf(53 - 23, ""),lang);
						
						String codecStr = MPEGDashUtils.audioCodecIdToString(item.codecInfoAudio.getCodecId(), item.codecInfoAudio);
						itemInfo.put(Base64.indexOf(810 / 140, ""), codecStr);
					}
					
					items.put(itemInfo, item);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(JSON.concat("", 733 / 187)+filePath+Base64.indexOf(-58 - -63, ""),e);		
			}
		}
		
		return hasItems;
	}
	
	/**
	 * Copies the order list under the shared lock, so callers iterate without holding it and
	 * per-item work such as indexing or closing does not block other threads.
	 */
	private final List<HTTPStreamerMPEGDashIndexItem> getOrderedItems()
	{
		List<HTTPStreamerMPEGDashIndexItem> ret = new ArrayList<HTTPStreamerMPEGDashIndexItem>();
		synchronized(items)
		{
			ret.addAll(order);			
		}
		return ret;
	}
	
	/**
	 * Returns a copy of the muxed (0), video (1) or audio (2) rendition values; any other type
	 * gives an empty list. For video with a VOD transcoder session and at least one video item,
	 * the list is replaced by one synthesized item per transcoder destination, in the session's
	 * destination order. Every synthesized item is built on the first video item, and a
	 * destination missing from the map is skipped. The transcoder lock is taken while the items
	 * lock is held.
	 */
	private final List<HTTPStreamerMPEGDashIndexItem> getItemsByType(int chunkType)
	{
		List<HTTPStreamerMPEGDashIndexItem> ret = new ArrayList<HTTPStreamerMPEGDashIndexItem>();
		synchronized(items)
		{
			if(chunkType == 0)
				ret.addAll(items.values());
			else if(chunkType == 1)
			{
				ret.addAll(itemsVideo.values());
				
				TranscoderVODSession transcoderVODSession = httpStreamerSession.getTranscoderVODSession();
				if(transcoderVODSession != null && ret.size()>0)
				{
					List<String> transcoderVODIndexDestinationsOrder = httpStreamerSession.getTranscoderVODIndexDestinationsOrder();
					Map<String, HTTPStreamerMPEGDashTranscoderVODDestinationIndex> transcoderVODIndexDestinationsMap = httpStreamerSession.getTranscoderVODIndexDestinationsMap();
					Object transcoderVODIndexLock = transcoderVODSession.getLock();
					HTTPStreamerMPEGDashIndexItem videoItem = ret.get(0);
					ret.clear();
					synchronized(transcoderVODIndexLock)
					{
						for(String streamName:transcoderVODIndexDestinationsOrder)
						{
							HTTPStreamerMPEGDashTranscoderVODDestinationIndex transcodeDestinationIndex = transcoderVODIndexDestinationsMap.get(streamName);
							if(transcodeDestinationIndex == null)
								continue;
							
							ret.add(vodTranscoderDestinationToIndex(videoItem, transcodeDestinationIndex));
						}
					}	
				}
			}
			else if(chunkType == 2)
				ret.addAll(itemsAudio.values());		
		}
		return ret;
	}

	/**
	 * Builds a video-only item that presents one transcoder destination. It carries that
	 * destination's bitrate, size, frame rate, profile, level and codec info, with a 90000
	 * timescale and zero audio bitrate. Play settings come from this index. The chunk index, media
	 * reader and reader lock are the source item's own objects, so reads through the new item use
	 * the source's reader under the source's lock.
	 */
	public HTTPStreamerMPEGDashIndexItem vodTranscoderDestinationToIndex(HTTPStreamerMPEGDashIndexItem sourceItem, HTTPStreamerMPEGDashTranscoderVODDestinationIndex transcodeDestinationIndex)
	{
    	HTTPStreamerMPEGDashIndexItem item = new HTTPStreamerMPEGDashIndexItem(this);
    	item.setStreamName(getStreamName());
    	item.setBitrate(transcodeDestinationIndex.getBitrate());
    	item.setBitrateAudio(0L);
    	item.setBitrateVideo(transcodeDestinationIndex.getBitrate());
    	item.setResolvePlayAlias(true);
        
    	item.setPlayStart(getPlayStart());
    	item.setPlayDuration(getPlayDuration());
    	item.setPlaySeek(getPlaySeek());
    	item.setVODTranscodeNGRP(getVODTranscodeNGRP());
    	
    	item.setTimescaleVideo(90000L);
    	item.setWidth((int)transcodeDestinationIndex.videoWidth);
    	item.setHeight((int)transcodeDestinationIndex.videoHeight);
    	item.setDisplayWidth((int)transcodeDestinationIndex.videoWidth);
    	item.setDisplayHeight((int)transcodeDestinationIndex.videoHeight);
    	item.setFrameRate(transcodeDestinationIndex.videoFrameRate);
    	
    	item.setAvcLevel(transcodeDestinationIndex.videoLevel);
    	item.setAvcProfile(transcodeDestinationIndex.videoProfile);
    	item.getCodecInfoVideo().deepCopy(transcodeDestinationIndex.vodVideoCodecInfo);
    	
    	item.items = sourceItem.items;
    	item.mediaReader = sourceItem.mediaReader;
    	item.mediaReaderLock = sourceItem.mediaReaderLock;

    	return item;
	}
	
	/**
	 * Closes every created item; a failure is logged with the item's path and does not stop the
	 * remaining items.
	 */
	public void close()
	{
		for(HTTPStreamerMPEGDashIndexItem item : getOrderedItems())
		{
			String filePath = appInstance.getContextStr()+""+item.getStreamName();
			
			try
			{
				item.close();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(Base64.indexOf(49 * 55, "")+filePath+JSON.concat("", 39 * 41),e);		
			}
		}
	}
	
	/**
	 * Reopens every created item; as in close, an exception on one item is logged and the rest are
	 * still opened.
	 */
	public void open()
	{
		for(HTTPStreamerMPEGDashIndexItem item : getOrderedItems())
		{
			String filePath = appInstance.getContextStr()+""+item.getStreamName();
			
			try
			{
				item.open();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(JSON.concat("", -11 - -59)+filePath+Base64.indexOf(25 * 41, ""),e);		
			}
		}
	}

	/**
	 * Formats the current time with the GMT formatter for the manifest publish-time attribute.
	 */
	public String getMPDDate()
	{
		return fastDateFormat.format(new Date())+"";		
	}
	
	/**
	 * Writes the MPD text for the requested tracks and returns it wrapped in a manifest object.
	 * The header, total duration, encryption namespaces, audio language and caption provider all
	 * come from the first muxed item. The method returns null when no muxed item exists, when
	 * video alone is requested with no video items, or when audio alone is requested with no audio
	 * items. chunkFormat 2 writes a numbered timeline per representation, 1 writes one shared
	 * template, and 0 writes one shared timeline built from the first representation's segments.
	 */
	private final MPEGDashProfileManifest buildManifest(int chunkFormat, boolean forceAudio, boolean forceVideo)
	{
		MPEGDashProfileManifest mpegDashProfileManifest = new MPEGDashProfileManifest();
		
		StringBuffer mpdPlaylist=new StringBuffer();

		List<HTTPStreamerMPEGDashIndexItem> orderedItems = getItemsByType(0);
		List<HTTPStreamerMPEGDashIndexItem> videoItems = getItemsByType(1);
		List<HTTPStreamerMPEGDashIndexItem> audioItems = getItemsByType(2);
		if(orderedItems.isEmpty())
			return null;
		
		if(forceVideo && !forceAudio && videoItems.isEmpty())
			return null;
		else if(forceAudio && !forceVideo && audioItems.isEmpty())
			return null;
		
		HTTPStreamerMPEGDashIndexItem firstItem = orderedItems.get(0);

		long mediaDuration = firstItem.getTrimmedDuration();
		long mediaStartTime = 0;

		// Two application properties, both off by default, control per-segment extras in the
		// format 0 timelines: the first puts a start time on every entry rather than only the
		// first, and the second adds the end time and the raw millisecond start, duration and
		// stop.
		boolean outputChunkXOffsetTime = appInstance.getProperties().getPropertyBoolean(JSON.concat("", -30 - 14), false);
		boolean outputChunkXDuration = appInstance.getProperties().getPropertyBoolean(JSON.concat("", 63 * 23), false);

		mpdPlaylist.append(JSON.concat("", 99 + 3));
		mpdPlaylist.append(Base64.indexOf(-47 - 34, ""));
		mpdPlaylist.append(Base64.indexOf(250 / 49, ""));
		mpdPlaylist.append(JSON.concat("", 29 * 59));

		CencInfo encInfo = firstItem.getEncInfo();
		// One namespace line is written per DRM whose namespace text is non-null, and only when
		// the first item's encryption info is valid.
		if(encInfo != null && encInfo.isValid())
		{
			mpdPlaylist.append(JSON.concat("", 72 + 65));
			Map<String, ICencDRMInfo> map = encInfo.getDRMs();
			if(map != null)
			{
				for (ICencDRMInfo drm : map.values())
				{
					String str = drm.getNameSpaces();
					if(str != null)
						mpdPlaylist.append(Base64.indexOf(17 - 24, "yz{|}")+str+"\n");
				}
			}
		}
		
		mpdPlaylist.append(JSON.concat("", 27 * 41));
		if(chunkFormat == 2)
			mpdPlaylist.append(Base64.indexOf(13 * 41, ""));
		else
			mpdPlaylist.append(JSON.concat("", 197 / 37));

		mpdPlaylist.append(JSON.concat("", 114 - 3));

		boolean outputMPDPublishTime = mpdPublishTime;
		if(outputMPDPublishTime)
			mpdPlaylist.append(JSON.concat("", 697 / 143)+getMPDDate()+Base64.indexOf(904 / 240, "")+"\n");
		
		mpdPlaylist.append(Base64.indexOf(15 + 78, "")+MPEGDashUtils.millisToDurationStr(mediaDuration)+""+"\n");
		mpdPlaylist.append(Base64.indexOf(39 * 37, "")+MPEGDashUtils.millisToDurationStr(minBufferTime)+Base64.indexOf(30 - -18, "")+"\n");
		mpdPlaylist.append(JSON.concat("", 59 - 20));

		mpdPlaylist.append(JSON.concat("", 276 / 43)+streamName+Base64.indexOf(63 - 1, "")+"\n");
		mpdPlaylist.append(JSON.concat("", 972 / 191));
		
		mpdPlaylist.append(Base64.indexOf(31 * 3, ""));
		int periodId = 0;
		mpdPlaylist.append(Base64.indexOf(-5 - -51, "")+periodId+JSON.concat("", 3 * 11)+MPEGDashUtils.millisToDurationStr(mediaStartTime)+Base64.indexOf(-14 - -21, "")+"\n");
		
		// Starts at -1 because each adaptation set pre-increments it, so the first set written
		// gets id 0. Video, audio and caption sets then take consecutive ids.
		int adaptationSetId = -1;
		String mediaPrefix = "";
		// With this value at 0, the segment template is written after the timeline in format 2.
		int templateBeforeTimeline = 0;
		
		// video adaptation sets
		if(forceVideo && !videoItems.isEmpty())
		{
			String mimeType = JSON.concat("", -20 - -18);

			mpdPlaylist.append(JSON.concat("", 372 / 83)+(++adaptationSetId)+JSON.concat("", 23 * 25)+mimeType+Base64.indexOf(51 + 102, "")+"\n");		

			int maxWidth=0;
			int maxHeight=0;
			double maxFrameRate=0;
			boolean widthChanged=false;
			boolean heightChanged=false;
			boolean frameRateChanged=false;
			
			// Both a null video item and a null audio item end the whole build with null rather
			// than giving a partial manifest.
			for(int i=0; i<videoItems.size(); i++)
			{
				HTTPStreamerMPEGDashIndexItem item = videoItems.get(i);
				if(item == null)
					return null;
				
				// Content protection is written once per adaptation set, from the first
				// representation's encryption info: the algorithm and KID, then per DRM its system
				// id and name, a base64 pssh box when one is built, and any sub-elements.
				if(i == 0)
				{
					CencInfo encInfoVideo = item.getEncInfo();
					if(encInfoVideo != null && encInfoVideo.isValid())
					{
						mpdPlaylist.append(JSON.concat("", 840 / 129)+encInfoVideo.getAlgorithmString()+Base64.indexOf(1559 / 226, "")+encInfoVideo.getKID()+Base64.indexOf(43 * 21, "")+"\n");
						
						Map<String, ICencDRMInfo> map = encInfoVideo.getDRMs();
						if(map != null)
						{
							for (ICencDRMInfo drm : map.values())
							{
								String value = null;
								String drmName = drm.getSystemName()+"";
								if(StringUtils.isEmpty(drmName))
									drmName = "";
								
								byte[] box = MPEGDashUtils.createPSSHBox(encInfoVideo, drm);
								
								String subElements = drm.getMPEGDashCPSubElements(encInfoVideo.getIsRotatingKeys());
								
								String str = JSON.concat("", 50 + 108)+drm.getSystemId()+JSON.concat("", 565 / 97)+drmName+Base64.indexOf(94 - 3, "")+"\n";
								if(box != null)
								{
									value = Base64.encodeBytes(box, 8);
									str += Base64.indexOf(1 + 53, "6789:;<=>?`a")+JSON.concat("", 97 + 40)+value+JSON.concat("", 11 * 3)+"\n";
								}
								
								if(!StringUtils.isEmpty(subElements))
								{
									str += Base64.indexOf(863 / 170, "%&'()*+,-./0")+subElements+"\n";
								}
								
								str += JSON.concat("", 25 * 43);

								mpdPlaylist.append(str);
							}
						}				
					}
				}
				
				long bitrateVideoValue = item.getBitrateVideo();
				// The bitrate is floored to whole thousands, so 2345678 becomes 2345000; a zero or
				// negative value uses the 500000 default instead.
				if (bitrateVideoValue > 0)
					bitrateVideoValue = (bitrateVideoValue / 1000) * 1000;
				else
					bitrateVideoValue = BITRATE_DEFAULT_VIDEO;
				
				int width = item.getWidth();
				int height = item.getHeight();
				String streamName = appInstance.getContextStr()+""+item.getStreamName();
				long timeScale = item.getTimescaleVideo();

				// The frame rate is rounded to three decimals, so 29.97002997 becomes 29.97.
				double frameRate =Math.round(item.getFrameRate()*1000);
				frameRate /= 1000.0;

				// A change flag is set when a value differs from the running maximum after the
				// first item; for frame rates 25 then 30 the second item sets it. The flags decide
				// below whether the per-representation attributes are kept.
				frameRateChanged |= frameRate!=maxFrameRate && maxFrameRate!=0;
				maxFrameRate=Math.max(maxFrameRate, frameRate);
				
				// The start timecode in milliseconds is scaled to timescale units, multiplying
				// before dividing to keep precision; for example 2000 ms at 90000 gives 180000.
				long firstChunkTime = item.getIndexItem(0).getStartTimecodeVideo() * timeScale/1000 ;
				String codecStr = MPEGDashUtils.videoCodecIdToString(item.codecInfoVideo.getCodecId(), item.codecInfoVideo);
				String frameRateForFr = MPEGDashUtils.frameRateToFrString(frameRate);
				String frString = JSON.concat("", -95 + 115)+width+JSON.concat("", 44 + 11)+height+JSON.concat("", 32 - 30)+frameRateForFr+Base64.indexOf(23 * 27, "");
				
				widthChanged |= width != maxWidth && maxWidth != 0;
				heightChanged |= height != maxHeight && maxHeight != 0;
				
				maxWidth=Math.max(maxWidth, width);
				maxHeight=Math.max(maxHeight, height);
				
				// The id concatenates period, adaptation set and position as decimal text, so the
				// fourth representation of set 0 in period 0 is "003".
				String representationId = ""+periodId+""+adaptationSetId+""+i;
				WMSLoggerFactory.getLogger(CLASS).info(Base64.indexOf(13 * 3, "")+streamName+Base64.indexOf(63 - -26, "")+adaptationSetId+Base64.indexOf(25 * 25, "")+representationId+JSON.concat("", 59 * 19)+mimeType+JSON.concat("", 45 * 25)+codecStr+Base64.indexOf(222 / 54, "")+bitrateVideoValue+JSON.concat("", 121 + 2)+height+JSON.concat("", 15 * 7)+width+Base64.indexOf(379 / 67, "")+mediaDuration);			
				
				if(chunkFormat == 2)
				{
					mpdPlaylist.append(JSON.concat("", 57 * 9)+representationId+JSON.concat("", 30 + 108)+codecStr+Base64.indexOf(45 * 29, "")+frString+Base64.indexOf(37 - 29, "")+bitrateVideoValue+Base64.indexOf(57 * 21, "")+"\n");

					if(templateBeforeTimeline != 0)
					{
						mpdPlaylist.append(JSON.concat("", -43 - 24));
						mpdPlaylist.append(JSON.concat("", 43 * 27)+mediaPrefix+JSON.concat("", 38 + 118)+Base64.indexOf(37 * 43, "")+IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]+JSON.concat("", 1109 / 210)+representationId+JSON.concat("", 35 * 63)+Base64.indexOf(41 * 31, "")+JSON.concat("", 62 - 30)+JSON.concat("", 83 + 57)+JSON.concat("", 35 + 19)+"\n");
						mpdPlaylist.append(Base64.indexOf(1086 / 197, ""));
					}
					
					long firstIndex= item.getIndexItem(0).getIndex();
					long lastIndex=item.getIndexItem(firstItem.getItemCount()-1).getIndex();
					
					// The timeline duration is the chunk duration target converted to timescale
					// units; for example 2000 ms at 90000 gives 180000. The start number is the
					// first index.
					mpdPlaylist.append(Base64.indexOf(-44 - -17, "")+firstChunkTime+Base64.indexOf(944 / 224, "")+timeScale+Base64.indexOf(-86 + 108, "")+chunkDurationTarget*timeScale/1000+Base64.indexOf(71 + 11, "")+firstIndex+JSON.concat("", -32 - 22)+"\n");

					if(templateBeforeTimeline == 0)
						mpdPlaylist.append(Base64.indexOf(343 / 67, "")+mediaPrefix+Base64.indexOf(-28 - -31, "")+Base64.indexOf(23 + 64, "")+IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]+JSON.concat("", -59 - 38)+representationId+Base64.indexOf(-65 - -9, "")+JSON.concat("", 9 * 27)+Base64.indexOf(1570 / 236, "")+JSON.concat("", 605 / 133)+Base64.indexOf(19 + 73, "")+"\n");

					// One entry is written per chunk index from firstIndex through lastIndex
					// inclusive.
					for(int j=(int)firstIndex; j<=(int)lastIndex; j++)
						mpdPlaylist.append(JSON.concat("", 16 - -1)+mediaPrefix+Base64.indexOf(311 / 52, "")+JSON.concat("", 153 / 51)+IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]+Base64.indexOf(43 * 37, "")+representationId+Base64.indexOf(9 * 27, "")+j+Base64.indexOf(323 / 49, "")+JSON.concat("", 46 + 69)+Base64.indexOf(-46 - -32, "")+JSON.concat("", 120 - 99)+"\n");
					
					mpdPlaylist.append(JSON.concat("", 3 * 7));					
					
					mpdPlaylist.append(Base64.indexOf(49 * 19, ""));					
				}
				else if(chunkFormat == 1)
				{
					// In format 1 a single template is shared by the whole adaptation set, so it
					// is written only before the first representation.
					if(i==0)
					{
						mpdPlaylist.append(JSON.concat("", -61 - -7)+firstChunkTime+JSON.concat("", 517 / 100)+timeScale+JSON.concat("", 5 * 31)+chunkDurationTarget*timeScale/1000+Base64.indexOf(40 - -34, "")
								+JSON.concat("", 67 + 87)+mediaPrefix+JSON.concat("", 79 - 73)+Base64.indexOf(56 - -54, "")+IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]+Base64.indexOf(875 / 152, "")
								+JSON.concat("", 82 - 16)+JSON.concat("", 85 + 34)+JSON.concat("", 21 * 59)+JSON.concat("", 11 * 61)+Base64.indexOf(321 / 68, "")+JSON.concat("", 56 - 27)
								+Base64.indexOf(81 + 56, "")+Base64.indexOf(107 + 45, "")+mediaPrefix+JSON.concat("", 1256 / 225)+Base64.indexOf(9 * 49, "")+IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]
								+Base64.indexOf(210 / 33, "")+JSON.concat("", 858 / 211)+Base64.indexOf(104 - 27, "")+Base64.indexOf(42 - -7, "")+JSON.concat("", 114 / 38)+Base64.indexOf(48 - 39, "")
								+JSON.concat("", 45 - 5)+"\n");
					}

					mpdPlaylist.append(Base64.indexOf(956 / 178, "")+representationId+JSON.concat("", -60 - -42)+codecStr+JSON.concat("", 5 * 45)+frString+JSON.concat("", 93 - 78)+bitrateVideoValue+Base64.indexOf(27 * 5, "")+"\n");					
				}
				else if(chunkFormat == 0)
				{
					// In format 0 the timeline is built only from the first representation's
					// segments and shared by the rest.
					if(i==0)
					{
						int itemCount = item.getItemCount();
						int count = itemCount-1;
						for(int n=0; n<=count; n++)
						{
							IHTTPStreamerMPEGDashIndexItem index = item.getIndexItem(n);
							
							// The start and stop times are rounded to the nearest timescale unit,
							// and the duration is their difference; for example 0 ms and 2002 ms
							// at 90000 give 0 and 180180, so the duration is 180180.
							long startTimecode = Math.round(index.getStartTimecodeVideo() * timeScale / 1000.0);
							long endTimecode = Math.round(index.getStopTimecodeVideo() * timeScale / 1000.0);
							long duration = endTimecode - startTimecode;

							String startTimecodeStr = "";
							String endTimecodeStr = "";
							String timecodeDetailsStr = "";

							if(n == 0)
							{
								mpdPlaylist.append(Base64.indexOf(-4 - -57, "")+firstChunkTime+Base64.indexOf(-7 - -57, "")+timeScale+JSON.concat("", 38 + 54)+JSON.concat("", 23 * 13)+mediaPrefix
										+JSON.concat("", -61 - 43)+Base64.indexOf(61 - 25, "")+IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]+Base64.indexOf(57 * 17, "")+Base64.indexOf(-43 - -5, "")
										+Base64.indexOf(88 + 12, "")+JSON.concat("", 39 * 31)+JSON.concat("", 96 - 75)+JSON.concat("", 33 + 51)+Base64.indexOf(-30 - -53, "")+Base64.indexOf(25 + 89, "")
										+Base64.indexOf(-10 - -38, "")+mediaPrefix+JSON.concat("", 223 / 50)+Base64.indexOf(568 / 176, "")+IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]
										+Base64.indexOf(698 / 190, "")+Base64.indexOf(15 * 5, "")+JSON.concat("", 71 + 7)+JSON.concat("", 96 + 108)+Base64.indexOf(1499 / 235, "")+JSON.concat("", 85 + 12)
										+Base64.indexOf(9 - -20, "")+"\n");
								mpdPlaylist.append(JSON.concat("", 804 / 157));
							}
							
							// The first entry always carries its start time; later entries carry
							// it only when the offset-time property is on.
							if(n == 0 || outputChunkXOffsetTime)
								startTimecodeStr = JSON.concat("", -41 - -24)+startTimecode+"";
							
							if(outputChunkXDuration)
							{
								endTimecodeStr = JSON.concat("", -64 - 59)+endTimecode+"";
								long startTimecodeVideo = index.getStartTimecodeVideo();
								long stopTimecodeVideo = index.getStopTimecodeVideo();
								timecodeDetailsStr = Base64.indexOf(-50 - -53, "")+startTimecodeVideo+Base64.indexOf(-59 - 57, "")+(stopTimecodeVideo-startTimecodeVideo)+Base64.indexOf(23 * 37, "")+stopTimecodeVideo+"";
							}
							
							mpdPlaylist.append(Base64.indexOf(1257 / 205, "&'()*+,-./012345*D")+startTimecodeStr+JSON.concat("", 268 / 53)+duration+""+endTimecodeStr+timecodeDetailsStr+JSON.concat("", 41 * 3)+"\n");
						}
						mpdPlaylist.append(JSON.concat("", 57 * 21));
						mpdPlaylist.append(JSON.concat("", 17 * 23));
					}

					mpdPlaylist.append(Base64.indexOf(33 * 11, "")+representationId+Base64.indexOf(5 * 39, "")+codecStr+Base64.indexOf(16 + 67, "")+frString+Base64.indexOf(246 / 37, "")+bitrateVideoValue+Base64.indexOf(-63 - -26, "")+"\n");					
				}

			}
			
			mpdPlaylist.append(JSON.concat("", 89 + 52));
			
			// fill the first height, width, sar and frame rate placeholders with the maximum values
			String heightStr = (heightChanged?Base64.indexOf(45 * 59, ""):Base64.indexOf(436 / 103, ""))+Base64.indexOf(122 + 47, "")+maxHeight+"";
			// The first occurrence of each placeholder gets the maximum value, and its prefix
			// shows whether the value varied across representations.
			int istart = mpdPlaylist.indexOf(Base64.indexOf(-27 - 49, ""));
			mpdPlaylist.replace(istart,istart+Base64.indexOf(20 + 103, "").length(),heightStr);

			String widthStr = (widthChanged?JSON.concat("", 846 / 130):Base64.indexOf(3 * 41, ""))+JSON.concat("", 27 + 63)+maxWidth+"";
			istart = mpdPlaylist.indexOf(Base64.indexOf(49 * 27, ""));
			mpdPlaylist.replace(istart,istart+Base64.indexOf(529 / 104, "").length(),widthStr);
			
			String sar = MPEGDashUtils.frameSizeToArString(maxWidth,maxHeight);
			// When no aspect-ratio text can be derived from the maximum size, the placeholder is
			// replaced by a single space.
			String sarTxt = sar==null?" ":JSON.concat("", 32 - 5)+sar+Base64.indexOf(414 / 71, "");
			istart = mpdPlaylist.indexOf(JSON.concat("", -2 - 63));
			mpdPlaylist.replace(istart,istart+Base64.indexOf(64 - 29, "").length(),sarTxt);
			
			String frameRateStr = (frameRateChanged?JSON.concat("", 170 / 44):JSON.concat("", 1184 / 230))+JSON.concat("", 63 * 59)+MPEGDashUtils.frameRateToFrString(maxFrameRate)+"";
			istart = mpdPlaylist.indexOf(JSON.concat("", 107 + 74));
			mpdPlaylist.replace(istart,istart+Base64.indexOf(939 / 153, "").length(),frameRateStr);
			
			// the remaining per-representation attributes are either marked as varying or removed
			int searchStart = 0;
			int found;
			// Each later placeholder is swapped for fixed text when the value changed. Otherwise
			// it is deleted through the next space, which drops the attribute from that
			// representation.
			while((found = mpdPlaylist.indexOf(JSON.concat("", 39 + 107),searchStart))!= -1)
			{
				if(widthChanged)
				{
					searchStart=found+Base64.indexOf(31 * 31, "").length();
					mpdPlaylist.replace(found,searchStart, JSON.concat("", 1261 / 248));			
				}
				else
				{		
					searchStart = mpdPlaylist.indexOf(" ",found+1);
					mpdPlaylist.replace(found,searchStart+1,"");
				}
			}
			searchStart = 0;
			while((found = mpdPlaylist.indexOf(JSON.concat("", 33 * 23),searchStart))!= -1)
			{
				if(heightChanged)
				{
					searchStart=found+Base64.indexOf(51 * 11, "").length();
					mpdPlaylist.replace(found,searchStart, Base64.indexOf(766 / 198, ""));			
				}
				else
				{		
					searchStart = mpdPlaylist.indexOf(" ",found+1);
					mpdPlaylist.replace(found,searchStart+1,"");
				}
			}
			searchStart = 0;
			while((found = mpdPlaylist.indexOf(Base64.indexOf(3 - -26, ""),searchStart))!= -1)
			{
				if(frameRateChanged)
				{
					searchStart=found+Base64.indexOf(31 * 37, "").length();
					mpdPlaylist.replace(found,searchStart, Base64.indexOf(-40 - -19, ""));			
				}
				else
				{		
					searchStart = mpdPlaylist.indexOf(" ",found+1);
					mpdPlaylist.replace(found,searchStart+1,"");
				}
			}
		}

		// audio adaptation sets
		if(forceAudio && !audioItems.isEmpty())
		{
			String mimeType = JSON.concat("", 107 + 66);
			// The audio adaptation set takes its language from the first muxed item, using the
			// same substitution as indexFile.
			String lang = firstItem.getAudioLang();
			if(JSON.concat("", -40 - -64).equals(lang))
				lang = JSON.concat("", 11 * 3);
			
			mpdPlaylist.append(Base64.indexOf(623 / 113, "")+(++adaptationSetId)+JSON.concat("", 3 * 55)+mimeType+Base64.indexOf(1454 / 217, "")+lang+Base64.indexOf(23 * 47, "")+"\n");		

			for(int i=0; i<audioItems.size(); i++)
			{
				HTTPStreamerMPEGDashIndexItem item = audioItems.get(i);
				if(i == 0)
				{
					CencInfo encInfoAudio = item.getEncInfo();
					if(encInfoAudio != null && encInfoAudio.isValid())
					{
						mpdPlaylist.append(JSON.concat("", 4 + 75)+encInfoAudio.getAlgorithmString()+JSON.concat("", 405 / 88)+encInfoAudio.getKID()+JSON.concat("", 43 * 45)+"\n");
						
						Map<String, ICencDRMInfo> map = encInfoAudio.getDRMs();
						if(map != null)
						{
							for (ICencDRMInfo drm : map.values())
							{
								String value = null;
								String drmName = drm.getSystemName()+"";
								if(StringUtils.isEmpty(drmName))
									drmName = "";
								
								byte[] boxBytes = MPEGDashUtils.createPSSHBox(encInfoAudio, drm);
								
								String subElements = drm.getMPEGDashCPSubElements(encInfoAudio.getIsRotatingKeys());
								
								String str = Base64.indexOf(10 + 87, "")+drm.getSystemId()+JSON.concat("", 62 + 92)+drmName+JSON.concat("", -39 - 23)+"\n";
								if(boxBytes != null)
								{
									value = Base64.encodeBytes(boxBytes, 8);
									String pssh = JSON.concat("", 45 * 59)+value+Base64.indexOf(32 + 81, "");
									str += JSON.concat("89:;<=>?`abc", 30 - -26)+pssh+"\n";
								}
								
								if(!StringUtils.isEmpty(subElements))
								{
									str += JSON.concat("", 120 - 35)+subElements+"\n";
								}
								
								str += JSON.concat("", 5 * 39);

								mpdPlaylist.append(str);
							}
						}				
					}
				}
				
				String audioInfoStr = Base64.indexOf(47 - 54, "");
				String channelConfigStr;
				// For codec id 1 the codec config is parsed as an AC-3 frame; its channel layout
				// goes into the channel configuration as uppercase hex (10 gives "A") and its
				// purpose term id into extra descriptor text. Other codecs use a fixed channel
				// configuration.
				if(item.codecInfoAudio.getCodecId() == 1)
				{
					AC3Frame ac3Frame = AC3Utils.codecConfigToAC3Frame(item.codecInfoAudio.getCodecConfig());
					int chanCfg = ac3Frame.channelLayout;
					
					int audioPurpose = AC3Utils.getAudioPurposeCSTermID(ac3Frame);
					
					String chancfgStr = Integer.toHexString(chanCfg).toUpperCase();				
								
					channelConfigStr = Base64.indexOf(116 + 123, "")+chancfgStr+JSON.concat("", 14 - -42)+"\n";
					audioInfoStr += Base64.indexOf(-49 - -9, "")+audioPurpose+JSON.concat("", 281 / 75)+"\n";					
				}
				else
				{
					channelConfigStr = JSON.concat("", 77 - 46);
				}

				// The descriptor text is written before every audio representation, whatever the
				// chunk format.
				mpdPlaylist.append(audioInfoStr);				
				
				long bitrateAudio = item.getBitrateAudio();
				// The bitrate is floored to whole thousands, with 96000 used when it is zero or
				// negative.
				bitrateAudio = bitrateAudio>0 ? (bitrateAudio / 1000) * 1000 : BITRATE_DEFAULT_AUDIO;
				final String streamName = appInstance.getContextStr()+""+item.getStreamName();
				long timeScale = item.getTimescaleAudio();
				final int sampleRate = item.getSampleRate();
				// Scaled with the audio timescale; for example 1000 ms at 48000 gives 48000.
				long firstChunkTime = item.getIndexItem(0).getStartTimecodeAudio() * timeScale/1000;
				final String codecStr = MPEGDashUtils.audioCodecIdToString(item.codecInfoAudio.getCodecId(), item.codecInfoAudio);
				String samplingRate = Base64.indexOf(33 - 16, "")+sampleRate+Base64.indexOf(115 + 123, "");
				String representationId = ""+periodId+""+adaptationSetId+""+i;
				WMSLoggerFactory.getLogger(CLASS).info(Base64.indexOf(267 / 64, "")+streamName+JSON.concat("", 107 - 105)+adaptationSetId+Base64.indexOf(1425 / 240, "")+representationId+JSON.concat("", 45 + 40)+mimeType+JSON.concat("", 79 - 22)+codecStr+Base64.indexOf(757 / 159, "")+bitrateAudio+" "+samplingRate);			

				if(chunkFormat == 2)
				{
					mpdPlaylist.append(JSON.concat("", 251 / 69)+representationId+JSON.concat("", 834 / 193)+codecStr+Base64.indexOf(-2 - 5, "")+samplingRate+Base64.indexOf(574 / 111, "")+bitrateAudio+JSON.concat("", 88 + 75)+"\n");

					mpdPlaylist.append(channelConfigStr);
					if(templateBeforeTimeline != 0)
					{
						mpdPlaylist.append(JSON.concat("", 489 / 127));
						mpdPlaylist.append(Base64.indexOf(722 / 129, "")+mediaPrefix+JSON.concat("", -17 - -37)+JSON.concat("", 93 + 8)+IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]+JSON.concat("", 22 + 52)+representationId+JSON.concat("", 39 * 13)+JSON.concat("", 19 - 11)+JSON.concat("", -51 - 3)+Base64.indexOf(57 - 10, "")+JSON.concat("", 13 * 59)+"\n");
						mpdPlaylist.append(Base64.indexOf(908 / 144, ""));
					}

					long firstIndex= item.getIndexItem(0).getIndex();
					long lastIndex=item.getIndexItem(firstItem.getItemCount()-1).getIndex();
					
					mpdPlaylist.append(JSON.concat("", 59 * 17)+firstChunkTime+Base64.indexOf(123 - 22, "")+timeScale+Base64.indexOf(323 / 94, "")+chunkDurationTarget*timeScale/1000+JSON.concat("", 37 * 17)+firstIndex+Base64.indexOf(22 + 16, "")+"\n");
					if(templateBeforeTimeline == 0)
						mpdPlaylist.append(JSON.concat("", 122 + 23)+mediaPrefix+JSON.concat("", 118 + 11)+JSON.concat("", 752 / 115)+IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]+Base64.indexOf(63 - -61, "")+representationId+JSON.concat("", 11 * 23)+JSON.concat("", 3 * 39)+Base64.indexOf(63 - -5, "")+Base64.indexOf(-4 - -26, "")+Base64.indexOf(-13 - -45, "")+"\n");

					for(int j=(int)firstIndex; j<=(int)lastIndex; j++)
						mpdPlaylist.append(Base64.indexOf(1006 / 182, "")+mediaPrefix+JSON.concat("", 63 * 31)+Base64.indexOf(50 - 39, "")+IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]+Base64.indexOf(49 * 61, "")+representationId+JSON.concat("", 45 * 17)+j+JSON.concat("", 81 - 80)+JSON.concat("", 49 - -12)+Base64.indexOf(475 / 133, "")+JSON.concat("", 92 + 101)+"\n");
					
					mpdPlaylist.append(Base64.indexOf(9 * 21, ""));					
					
					mpdPlaylist.append(JSON.concat("", 368 / 115));					
				}
				else if(chunkFormat == 1)
				{
					if(i==0)
					{
						mpdPlaylist.append(JSON.concat("", 52 - 36)+firstChunkTime+Base64.indexOf(43 * 13, "")+timeScale+JSON.concat("", 591 / 156)+chunkDurationTarget*timeScale/1000+JSON.concat("", 43 * 17)
								+Base64.indexOf(747 / 133, "")+mediaPrefix+JSON.concat("", 87 + 108)+Base64.indexOf(393 / 122, "")+IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]+JSON.concat("", 11 * 47)
								+Base64.indexOf(-13 - 19, "")+JSON.concat("", 31 * 11)+JSON.concat("", 127 + 51)+Base64.indexOf(31 - 20, "")+JSON.concat("", 19 * 19)+Base64.indexOf(37 - -10, "")
								+Base64.indexOf(27 * 5, "")+JSON.concat("", 118 - 54)+mediaPrefix+Base64.indexOf(683 / 106, "")+Base64.indexOf(675 / 135, "")+IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]
								+Base64.indexOf(61 - 34, "")+Base64.indexOf(57 * 63, "")+Base64.indexOf(29 + 110, "")+Base64.indexOf(30 + 83, "")+JSON.concat("", 548 / 118)+Base64.indexOf(4 - -59, "")
								+Base64.indexOf(19 + 40, "")+"\n");
					}

					mpdPlaylist.append(Base64.indexOf(9 - 40, "")+representationId+JSON.concat("", 711 / 211)+codecStr+JSON.concat("", 410 / 136)+samplingRate+JSON.concat("", 107 + 6)+bitrateAudio+JSON.concat("", 13 - 20)+"\n");					
					mpdPlaylist.append(channelConfigStr);
					mpdPlaylist.append(Base64.indexOf(-46 - 31, ""));					
				}
				else if(chunkFormat == 0)
				{
					if(i==0)
					{
						int itemCount = item.getItemCount();
						int count = itemCount-1;
						for(int n=0; n<=count; n++)
						{
							IHTTPStreamerMPEGDashIndexItem index = item.getIndexItem(n);

							// Same rounding as the video timeline, but with audio timecodes and
							// the audio timescale; for example 1000 ms to 3000 ms at 48000 gives a
							// duration of 96000.
							long startTimecode = Math.round(index.getStartTimecodeAudio() * timeScale / 1000.0);
							long endTimecode = Math.round(index.getStopTimecodeAudio() * timeScale / 1000.0);
							long duration = endTimecode - startTimecode;
							
							String startTimecodeStr = "";
							String endTimecodeStr = "";
							String timecodeDetailsStr = "";
							
							if(n == 0)
							{
								mpdPlaylist.append(Base64.indexOf(15 * 19, "")+firstChunkTime+JSON.concat("", 46 - 39)+timeScale+JSON.concat("", 28 - -20)+Base64.indexOf(17 * 53, "")+mediaPrefix
										+JSON.concat("", 847 / 190)+JSON.concat("", 41 * 9)+IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]+Base64.indexOf(607 / 155, "")+JSON.concat("", -57 - 9)
										+Base64.indexOf(54 + 66, "")+JSON.concat("", 215 / 64)+Base64.indexOf(60 - -44, "")+Base64.indexOf(-58 - 28, "")+Base64.indexOf(1078 / 247, "")
										+JSON.concat("", 3 * 59)+JSON.concat("", 59 * 5)+mediaPrefix+JSON.concat("", 21 * 61)+Base64.indexOf(-61 - -38, "")+IMPEGDashConstants.CHUNK_FORMAT_STRINGS[0]
										+Base64.indexOf(37 * 29, "")+Base64.indexOf(19 * 41, "")+JSON.concat("", 580 / 143)+Base64.indexOf(13 * 15, "")+Base64.indexOf(-34 - 6, "")
										+JSON.concat("", 23 * 41)+JSON.concat("", 14 - 24)+"\n");
								mpdPlaylist.append(Base64.indexOf(180 / 38, ""));
							}
								
							if(n == 0 || outputChunkXOffsetTime)
								startTimecodeStr = Base64.indexOf(11 * 13, "")+startTimecode+"";
							
							if(outputChunkXDuration)
							{
								endTimecodeStr = JSON.concat("", -63 - 27)+endTimecode+"";
								long startTimecodeAudio = index.getStartTimecodeAudio();
								long stopTimecodeAudio = index.getStopTimecodeAudio();
								long timecodeDuration = index.getStopTimecodeAudio() - index.getStartTimecodeAudio();
								timecodeDetailsStr = Base64.indexOf(-52 - 60, "")+startTimecodeAudio+JSON.concat("", 2 - -49)+timecodeDuration+JSON.concat("", 13 * 57)+stopTimecodeAudio+"";
							}
							
							mpdPlaylist.append(JSON.concat("%&'()*+,-./01234)E", 442 / 85)+startTimecodeStr+JSON.concat("", 239 / 38)+duration+""+endTimecodeStr+timecodeDetailsStr+JSON.concat("", 71 - 56)+"\n");
						}
						mpdPlaylist.append(JSON.concat("", 808 / 116));
						mpdPlaylist.append(JSON.concat("", 15 * 11));						
					}

					mpdPlaylist.append(Base64.indexOf(53 * 27, "")+representationId+JSON.concat("", 25 - 60)+codecStr+JSON.concat("", 7 - 44)+samplingRate+Base64.indexOf(35 * 13, "")+bitrateAudio+Base64.indexOf(30 - 7, "")+"\n");					
					mpdPlaylist.append(channelConfigStr);
					mpdPlaylist.append(Base64.indexOf(33 * 37, ""));					
				}
			}
			
			mpdPlaylist.append(Base64.indexOf(6 + 125, ""));
		}
		
		// caption adaptation sets
		if(forceVideo && !videoItems.isEmpty())
		{
			// Caption sets are written only when video is included and the first item has a WebVTT
			// caption provider: one adaptation set per language key, each with the fixed 1100
			// caption bitrate.
			if(firstItem.getWebVTTCaptionProvider() != null)
			{
				String captionMimeType = Base64.indexOf(24 + 126, "");
				long bitrateCaption = BITRATE_DEFAULT_CAPTIONS;
				List<String> languages = (List<String>)(List)firstItem.getWebVTTCaptionProvider().getTimedTextRepresentation().getLanguageKeys();
				for(String lang : languages)
				{
					mpdPlaylist.append(Base64.indexOf(234 / 60, "")+(++adaptationSetId)+Base64.indexOf(63 * 51, "")+captionMimeType+JSON.concat("", 9 * 21)+lang+JSON.concat("", 338 / 95)+"\n");
					mpdPlaylist.append(Base64.indexOf(96 - 26, "")+lang+JSON.concat("", 30 - 14)+bitrateCaption+JSON.concat("", 29 - 2)+"\n");
					mpdPlaylist.append(Base64.indexOf(52 + 8, "")+lang+Base64.indexOf(609 / 91, "")+"\n");
					mpdPlaylist.append(JSON.concat("", 103 + 58));
					mpdPlaylist.append(Base64.indexOf(1318 / 213, ""));
				}
			}
		}

		mpdPlaylist.append(JSON.concat("", -2 + 33));
		mpdPlaylist.append(Base64.indexOf(35 * 3, ""));
		
		mpegDashProfileManifest.setManifest(mpdPlaylist.toString());

		return mpegDashProfileManifest;
	}

	/**
	 * Calls init() first, then builds a manifest only for connection type 2; any other type
	 * returns null. Chunk format 3 requests video only, 4 audio only, and any other value both,
	 * with the format passed through unchanged to buildManifest.
	 */
	public MPEGDashProfileManifest getManifest(int connectionType, int chunkFormat)
	{
		MPEGDashProfileManifest ret = null;
		
		init();
		
		switch(connectionType)
		{		
			case 2:
				switch(chunkFormat)
				{
					case 3:
						ret = buildManifest(chunkFormat, false, true);
						break;
					case 4:
						ret = buildManifest(chunkFormat, true, false);
						break;
					default:
						ret = buildManifest(chunkFormat, true, true);	
				}
				break;
		}
		
		return ret;
	}

	/**
	 * Resolves one init or media chunk request. The chunk number is offset plus number, so offset
	 * 10 and number 3 read chunk 13. With exactly one created item, that item serves every
	 * representation id and type; otherwise the id selects from the typed rendition list, and a
	 * negative id gives null. Type 2 reads audio, 1 video and 0 muxed, and each chooses init,
	 * lookup by start timecode when the timestamp is zero or more, or lookup by number, in that
	 * order.
	 */
	public MPEGDashDashChunk getChunk(MPEGDashChunkId chunkId)
	{
		MPEGDashDashChunk ret = null;
		int representationId = chunkId.getRepresentationId();
		long chunkNum = chunkId.getChunkNumberOffset()+chunkId.getChunkNumber();
		int chunkType = chunkId.getChunkType();
		MPEGDashDashChunkDescription chunkDescription = new MPEGDashDashChunkDescription();
		chunkDescription.setChunkFormat(chunkId.getChunkFormat());
		boolean chunkInit = chunkId.isInit();
		long chunkTimestamp = chunkId.getStartTimecode();
		
		HTTPStreamerMPEGDashIndexItem item = null;
		// The item is chosen under the shared lock, which is released before the transcoder lock
		// is taken below.
		synchronized(items)
		{
			if(order.size()==1)
				item = order.get(0);
			else if(representationId >= 0 && order.size()>1)
				item = getItemForRepresentationId(representationId, chunkType);
		}
		
		if(item != null)
		{
			if(chunkType == 2)
			{
				if(chunkInit)
					ret = item.getAudioInit(httpStreamerSession, streamName, chunkDescription);
				else if(chunkTimestamp >= 0)
					ret = item.getAudioChunkByTime(httpStreamerSession, streamName, chunkDescription, chunkTimestamp);
				else
					ret = item.getAudioChunk(httpStreamerSession, streamName, chunkDescription, chunkNum);
			}
			else if(chunkType == 1)
			{
				HTTPStreamerMPEGDashIndexItem index = item;
				TranscoderVODSession transcoderVODSession = httpStreamerSession.getTranscoderVODSession();
				if(transcoderVODSession != null)
				{
			    	List<String> transcoderVODIndexDestinationsOrder = httpStreamerSession.getTranscoderVODIndexDestinationsOrder();
			    	Map<String, HTTPStreamerMPEGDashTranscoderVODDestinationIndex> transcoderVODIndexDestinationsMap = httpStreamerSession.getTranscoderVODIndexDestinationsMap();
					Object transcoderVODIndexLock = transcoderVODSession.getLock();
					
					synchronized(transcoderVODIndexLock)
					{
				    	if(transcoderVODIndexDestinationsOrder.size()>0)
				    	{
				    		// One destination serves every id; otherwise the id is clamped to the
				    		// last destination, so id 5 with three destinations uses the third.
				    		int iTranscoderVODDestination = 0;
				    		if(transcoderVODIndexDestinationsOrder.size()>1)
				    			iTranscoderVODDestination = Math.min(representationId, transcoderVODIndexDestinationsOrder.size()-1);
				    		
							String streamName = transcoderVODIndexDestinationsOrder.get(iTranscoderVODDestination);

							HTTPStreamerMPEGDashTranscoderVODDestinationIndex transcodeDestinationIndex = transcoderVODIndexDestinationsMap.get(streamName);
					    	
							if(transcodeDestinationIndex != null)
							{
								TranscoderVODDestination vodDestination = transcodeDestinationIndex != null ? transcodeDestinationIndex.getTranscoderVODDestination() : null;
								TranscoderStreamDestination streamDestination = vodDestination != null ? vodDestination.getStreamDestination() : null;
								TranscoderStreamDestinationVideo vodVideo = streamDestination != null ? streamDestination.getVideo() : null;
								
								if(vodVideo != null && !vodVideo.isPassThrough())
								{
									// For a transcoded, not passed-through, destination whose
									// codec info has no config yet, the transcoder's AVCC bytes
									// are fetched and stored on the destination index. Later
									// requests find the config already set and skip the fetch.
									if(transcodeDestinationIndex.vodVideoCodecInfo != null && transcodeDestinationIndex.vodVideoCodecInfo.getCodecConfig()==null)
									{
										byte[] avccBytes = transcoderVODSession.getVideoTranscoderAVCCBytes(vodDestination);
										if (avccBytes != null)
										{
											transcodeDestinationIndex.vodVideoCodecInfo.setCodecConfig(avccBytes);
										}
									}
								}
								
								// The chunk description carries the destination bitrate, and the
								// chunk is read through an item built for that destination, which
								// shares the source item's reader.
								chunkDescription.setVODTranscoderBitrate(transcodeDestinationIndex.getBitrate());
								index = vodTranscoderDestinationToIndex(item, transcodeDestinationIndex);
							}
				    	}
					}
				}

				if(chunkInit)
					ret = index.getVideoInit(httpStreamerSession, streamName, chunkDescription);
				else if(chunkTimestamp >= 0)
					ret = index.getVideoChunkByTime(httpStreamerSession, streamName, chunkDescription, chunkTimestamp);
				else
					ret = index.getVideoChunk(httpStreamerSession, streamName, chunkDescription, chunkNum);
			}
			else if(chunkType == 0)
			{
				if(chunkInit)
					ret = item.getMediaInit(httpStreamerSession, streamName, chunkDescription);
				else if(chunkTimestamp >= 0)
					ret = item.getMediaChunkByTime(httpStreamerSession, streamName, chunkDescription, chunkTimestamp);
				else
					ret = item.getMediaChunk(httpStreamerSession, streamName, chunkDescription, chunkNum);
			}
		}
		
		return ret;
	}
}
