/*
 * Builds a bitrate index for a live San Jose streaming session from a parsed media list. init does
 * the base setup, attaches the session to a disconnected media stream, and calls indexPlaylist
 * only for content type 2. indexPlaylist reads the first segment's renditions and records each
 * qualifying rendition as an item, keyed by the decimal string of its total bitrate and appended
 * in rendition order. Writes and reads of the two collections lock on items; readers copy order
 * under that lock and then build stream-name or bitrate lists from the copy.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSanJoseLiveIndex extends HTTPStreamerSanJoseIndexBase
{
    /**
     * Key is the total bitrate as a decimal string, e.g. 800000 becomes "800000"; a later
     * rendition with the same bitrate replaces the earlier entry here, while order keeps both.
     */
    protected Map<String,HTTPStreamerSanJoseLiveIndexItem> items = new HashMap<String,HTTPStreamerSanJoseLiveIndexItem>();
    /**
     * Items in media-list rendition order, duplicates by bitrate included; guarded by the lock on
     * items.
     */
    protected List<HTTPStreamerSanJoseLiveIndexItem> order = new ArrayList<HTTPStreamerSanJoseLiveIndexItem>();

    @Override
    public void indexFile(IHTTPStreamerSession httpSession)
    {
    	
    }

	@Override
	public void close()
	{
	} 
    
	@Override
	public void open()
	{
	}

    @Override
    public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String filePath,
    		String streamName, String mediaName, long startTime, long endTime, long timeResolution,
    		TimedTextRequest timedTextRequest, String encryptionKey)
    {
    	// Base initialization comes first; the rest of this method reads the inherited
    	// appInstance, and indexPlaylist reads streamName, streamExt and httpStreamerSession.
    	super.init(appContext, httpSession, filePath, streamName, mediaName, startTime, endTime, timeResolution, timedTextRequest,
    			encryptionKey);

    	MediaStreamMap mediaStreams = appInstance.getStreams();
    	
    	stream = new MediaStreamDisconnected();
    	stream.init(mediaStreams, 0, new WMSProperties());
    	
    	stream.setName(mediaName, null, streamName, null, 0.0, -1.0, 1);
    	stream.setHTTPStreamerSession(httpSession);

    	// content type 2 is indexed as a media list
    	int contentType = appInstance.getMediaReaderContentType(streamName);
    	if (contentType == 2)
    		indexPlaylist();
    }
    
    public void indexPlaylist()
    {
		// Label used only in the log messages below.
		String streamNameNoExt = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamExt + "" + streamName;

        try
        {
	    	MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
	
	    	if (mediaList == null)
	    	{
	    		// Each early return marks the list for reloading and leaves items and order
	    		// unchanged.
	    		reloadMediaList = true;
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseLiveIndex.class).warn(Base64.indexOf(13*51, "") + streamNameNoExt + JSON.concat("", -16-43));
				return;
	    	}
	    	
	    	MediaListSegment segment = mediaList.getFirstSegment();
	    	if (segment == null)
	    	{ 	
	    		reloadMediaList = true;
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseLiveIndex.class).warn(Base64.indexOf(1305/222, "") + streamNameNoExt + JSON.concat("", 1029/150));
				return;
	    	}
	
	    	List<MediaListRendition> renditions = segment.getRenditions();
	    	// An empty rendition list is treated like a missing list.
	    	if (renditions.size() <= 0)
	    	{ 	
	    		reloadMediaList = true;
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseLiveIndex.class).warn(JSON.concat("", 10+29) + streamNameNoExt + JSON.concat("", 55*59));
				return;
	    	}
	    	
	    	// Cleared once at least one rendition exists, even if none of them pass the video
	    	// filter below.
	    	reloadMediaList = false;
	    	
			for (MediaListRendition rendition : renditions)
			{
				// Only video renditions not marked audio-only become items; all others are
				// skipped.
				if (rendition.getType() != IVHost.CONTENTTYPE_VIDEO)
					continue;
				
				if (rendition.isWowzaAudioOnly())
					continue;
				
				String renditionName = rendition.getName();
			    long totalBitrate = rendition.getBitrateTotal();
			    
				HTTPStreamerSanJoseLiveIndexItem item = new HTTPStreamerSanJoseLiveIndexItem(this);
				item.setStreamName(renditionName);
				item.setBitrate(totalBitrate);
				
				// Map and list are updated together under one lock so a snapshot never lags behind
				// the map for this item.
				synchronized(items)
				{
					items.put(totalBitrate+"", item);
					order.add(item);
				}
			}
		}
        catch (Exception e)
        {
			// Any exception while parsing or indexing is logged here; items added before the
			// failure stay in place.
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(JSON.concat("", 323/48) + streamNameNoExt + JSON.concat("", 23+55), e);
        }
    }
    
	@Override
	public List<String> getStreamNamesRaw()
	{
		List<String> streamNames = new ArrayList<String>();
		// Iterates a copy so the lock is not held during the loop and concurrent additions do not
		// disturb it.
		List<HTTPStreamerSanJoseLiveIndexItem> cloneOrder = snapshotOrderedItems();
		for(HTTPStreamerSanJoseLiveIndexItem item: cloneOrder)
		{
			streamNames.add(item.getStreamName());
		}
		return streamNames;
	}

	@Override
	public List<String> getStreamNames()
	{
		List<String> streamNames = new ArrayList<String>();
		List<HTTPStreamerSanJoseLiveIndexItem> cloneOrder = snapshotOrderedItems();
		for(HTTPStreamerSanJoseLiveIndexItem item: cloneOrder)
		{
			// Names that adjustStreamName maps to null are dropped, so this list can be shorter
			// than getStreamNamesRaw.
			String streamName = adjustStreamName(item.getStreamName());
			if (streamName != null)
				streamNames.add(streamName);
		}
		return streamNames;
	}

    private final List<HTTPStreamerSanJoseLiveIndexItem> snapshotOrderedItems()
    {
        List<HTTPStreamerSanJoseLiveIndexItem> cloneOrder = new ArrayList<HTTPStreamerSanJoseLiveIndexItem>();
		synchronized(items)
		{
			cloneOrder.addAll(order);
		}
		return cloneOrder;
    }
    
	@Override
	public List<Long> getBitrates()
	{
		List<Long> bitrates = new ArrayList<Long>();
		List<HTTPStreamerSanJoseLiveIndexItem> cloneOrder = snapshotOrderedItems();
		for(HTTPStreamerSanJoseLiveIndexItem item: cloneOrder)
		{
			// Same order and count as getStreamNamesRaw, so index i in both lists refers to one
			// item.
			bitrates.add(new Long(item.getBitrate()));
		}
		
		return bitrates;
	}

	@Override
	public String bitrateStrToStreamName(String bitrate)
	{
		String streamName = null;
		HTTPStreamerSanJoseLiveIndexItem item = null;
		synchronized(items)
		{
			// Lookup needs the exact decimal key: "800000" matches, "800k" or " 800000" does not.
			item = items.get(bitrate);
		}
		
		// The result stays null when no item matches or adjustStreamName returns null.
		if (item != null)
			streamName = adjustStreamName(item.getStreamName());
		
		return streamName;
	}
	
	@Override
	public String getPlaylistStr()
	{
		return null;
	}

	@Override
	public LiveStreamPacketizerSanJoseChunk getChunk(int chunkVer, long chunkTimecode) 
	{
		return null;
	}

	@Override
	public byte[] getABSTData(String bitrateStr) {
		return null;
	}
   
}
