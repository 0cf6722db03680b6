/*
 * Holds the indexed description of one on-demand media file served over MPEG-DASH: picture size,
 * bitrates, timescales, codec info, the per-chunk index items and the current encryption info.
 * open() resolves the stream name, picks a media reader by file extension and keeps it only if it
 * is an IMediaReaderMPEGDash. indexFile() then lets that reader index the file against this object
 * and forwards source audio/video info to any VOD transcoder session. Each init, chunk and by-time
 * request picks an index item, refreshes the encryption info for that chunk, and has the reader
 * fill a new chunk while holding mediaReaderLock. The reader is null before open, after close, or
 * when open fails, and chunk requests then return null.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunkDescription;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HTTPStreamerMPEGDashIndexItem
{
    /**
     * Used as the logger key by findIndexByTime; other methods pass the class literal directly.
     */
    protected final static Class<HTTPStreamerMPEGDashIndexItem> CLASS = HTTPStreamerMPEGDashIndexItem.class;
    /**
     * Placed between the application name, the instance name and the stream name when building the
     * media path that is logged on encryption changes.
     */
    protected static final String CLASSNAME = "";

    protected String metaData = null;
    /**
     * Size fields start at -1 and keep that value until a setter assigns them.
     */
    protected int width = -1;
    protected int height = -1;
    protected int displayWidth = -1;
    protected int displayHeight = -1;

    /**
     * Starts at -1; getTrimmedDuration falls back to this value only when there are no items.
     */
    protected long duration = -1;
    protected long bitrate = 0;
    /**
     * Only values above 0 are forwarded to the transcoder session in indexFile, so the default 0
     * means nothing is forwarded.
     */
    protected long bitrateVideo = 0;
    protected long bitrateAudio = 0;
    /**
     * Both timescales are divisors in findIndexByTime and must be set before any by-time request.
     * At 0 the division yields infinity, or NaN when the timecode is also 0.
     */
    protected long timescaleVideo = 0;
    protected long timescaleAudio = 0;
    protected double frameRate = 0;
    protected int sampleRate = 0;
    protected long calculatedBitrate = 0;
    protected int avcLevel = 0;
    protected int avcProfile = 0;
    protected String streamName = null;
    protected String mimeType = JSON.concat("", -46 - 47);

    /**
     * Index items in chunk order. Chunk number n is served from items.get(n - 1), and the init
     * requests always use the first item.
     */
    protected List<IHTTPStreamerMPEGDashIndexItem> items = new ArrayList<IHTTPStreamerMPEGDashIndexItem>();
    /**
     * Owning index; supplies the application instance, the HTTP session, the stream and the stream
     * extension.
     */
    protected HTTPStreamerMPEGDashIndex index = null;

    /**
     * Both codec info objects are created with this object, so they are never null, and indexFile
     * forwards them to the transcoder session.
     */
    protected MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
    protected MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
    
    /**
     * When true, open() runs the stream name through the application instance's play-alias
     * resolution before the file is opened.
     */
    protected boolean resolvePlayAlias = false;
    protected long playStart = 0;
    protected long playDuration = -1;
    protected long playSeek = 0;
    protected TimedTextRequest timedTextRequest = new TimedTextRequest();
    protected String vodTranscodeNGRP = null;
    protected String audioLang = null;
    
	/**
	 * Current encryption info. indexFile and updateEncInfo replace it only with info that reports
	 * itself valid.
	 */
	protected CencInfo encInfo = null;
    
    /**
     * Every read and write of this field happens inside synchronized (mediaReaderLock), so a chunk
     * fill never sees the reader swapped or cleared while it runs.
     */
    protected IMediaReaderMPEGDash mediaReader = null;
    protected Object mediaReaderLock = new Object();
    
    protected ITimedTextProviderWebVTT captionProviderWebVTT;


	/**
	 * Stores only the owning index; no reader exists until open() is called.
	 */
	public HTTPStreamerMPEGDashIndexItem(HTTPStreamerMPEGDashIndex index)
    {
        this.index = index;
    }

	public HTTPStreamerMPEGDashIndex getIndex()
	{
		return index;
	}
	
	
    /**
     * Returns the zero-based position of the new item. Duplicates are accepted and order is not
     * checked. Example: the first item added returns 0 and is served as chunk number 1.
     */
    public int addIndexItem(IHTTPStreamerMPEGDashIndexItem item)
    {
        items.add(item);
        return items.size() - 1;
    }

    public int getItemCount()
    {
        return items.size();
    }
    
    /**
     * Returns null for a position at or past the end. A negative position is not guarded and makes
     * ArrayList throw IndexOutOfBoundsException.
     */
    public IHTTPStreamerMPEGDashIndexItem getIndexItem(int index)
    {
        if (index < items.size())
            return items.get(index);
        return null;
    }

    public String getMetaData()
    {
        return metaData;
    }

    public void setMetaData(String metaData)
    {
        this.metaData = metaData;
    }

    public int getWidth()
    {
        return width;
    }

    public void setWidth(int width)
    {
        this.width = width;
    }

    public int getHeight()
    {
        return height;
    }

    public void setHeight(int height)
    {
        this.height = height;
    }

    public String getStreamName()
    {
        return streamName;
    }

    public void setStreamName(String streamName)
    {
        this.streamName = streamName;
    }

    public long getBitrate()
    {
        return bitrate;
    }

    public void setBitrate(long bitrate)
    {
        this.bitrate = bitrate;
    }
    
    
    /**
     * Spans from the first item's start timecode to the last item's stop timecode. Example: a
     * first start of 2000 and a last stop of 62000 give 60000. With no items, the stored duration
     * is returned instead.
     */
    public long getTrimmedDuration()
    {
        long duration = this.duration;
        
        if(this.items.size() > 0)
        {
        	IHTTPStreamerMPEGDashIndexItem firstItem = this.items.get(0);
        	IHTTPStreamerMPEGDashIndexItem lastItem = this.items.get(this.items.size() - 1);
        	
        	duration = lastItem.getStopTimecode() - firstItem.getStartTimecode();
        }
        	
        return duration;
    }

    public long getDuration()
    {
    	return this.duration;
    }

    public void setDuration(long duration)
    {
        this.duration = duration;
    }

    public MediaCodecInfoVideo getCodecInfoVideo()
    {
        return codecInfoVideo;
    }

    public MediaCodecInfoAudio getCodecInfoAudio()
    {
        return codecInfoAudio;
    }

    public void setEncInfo(CencInfo encInfo)
    {
    	this.encInfo = encInfo;
    }
    
    public CencInfo getEncInfo()
    {
    	return this.encInfo;
    }

    /**
     * The encryption lookup below runs even when no reader is open, so encInfo can be refreshed
     * without any indexing.
     */
    public void indexFile(IHTTPStreamerSession httpSession, String streamName)
    {
		// The lock is held for the whole indexing call, so open() or close() cannot replace the
		// reader halfway through.
		synchronized (mediaReaderLock)
        {
	        if (mediaReader != null)
	        {
	        	mediaReader.indexFile(this);
	        	
	    		// The transcoder session is read after indexing, so it receives the bitrates and
	    		// codec info as they stand after the reader has indexed the file.
	    		TranscoderVODSession vodSession = httpSession.getTranscoderVODSession();
	    		if (vodSession != null)
	    		{
	    			if (bitrateAudio > 0)
	    				vodSession.setSourceAudioInfo(codecInfoAudio, (int)bitrateAudio);
	    			
	    			if (bitrateVideo > 0)
	    				vodSession.setSourceVideoInfo(codecInfoVideo, (int)bitrateVideo);
	    		}
	        }
        }

		// Passes -1 as the chunk index, the same value the init requests use, together with the
		// current encInfo. A null or invalid result leaves encInfo unchanged and logs nothing.
		CencInfo newEncInfo = MPEGDashUtils.getCencInfo(index.appInstance, streamName, httpSession, index, -1, encInfo);
    	if (newEncInfo != null && newEncInfo.isValid())
    	{
    		encInfo = newEncInfo;
    		String mediaPath = index.appInstance.getApplication().getName() + CLASSNAME + index.appInstance.getName() + CLASSNAME + streamName;
			WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).info(JSON.concat("", -51 - 45) + mediaPath + JSON.concat("", 299 / 68) + encInfo.getKID());
    	}
    }
    	    
    /**
     * Closes the reader and clears the field inside the lock. An exception from the reader's close
     * is logged here and not rethrown.
     */
    public void close()
    {
    	try
    	{
	    	synchronized (mediaReaderLock)
	        {
		        if (mediaReader != null)
		        	mediaReader.close();
		        
		        mediaReader = null;
	        }
    	}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(JSON.concat("", 20 + 118), e);
		}
    }

    /**
     * Any earlier reader is released first. The new reader is created and opened outside the lock
     * and is published under the lock only once it is ready.
     */
    public void open()
    {
		synchronized (mediaReaderLock)
        {
	        // close() takes mediaReaderLock again while this thread already holds it; Java
	        // monitors are reentrant, so this nested lock does not block.
	        if (mediaReader != null)
	        	close();
	        
	        mediaReader = null;
        }
    	
    	try
    	{
	        IApplicationInstance appInstance = index.getAppInstance();
	        
			// Delimiter that decodeStreamExtension uses to split the stream name into a file part
			// and an extension part.
			String fileExtDelim = JSON.concat("", 25 * 45);
	        
	        String streamName = this.streamName;
	        
			// The cast requires the application instance to be an ApplicationInstance. Any other
			// class throws ClassCastException, which the catch below logs, leaving mediaReader
			// null.
			if (this.resolvePlayAlias)
				streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, index.getHttpStreamerSession());


	        // A null name, whether stored or returned by alias resolution, opens nothing and
	        // leaves mediaReader null.
	        if (streamName != null)
	        {
	            String[] streamNameSplit = ModuleUtils.decodeStreamExtension(streamName, fileExtDelim);
	            String streamNameFile = streamNameSplit[0];
	            String streamNameExt = streamNameSplit[1];
	            
	            // Unless the file part contains the prefix marker, everything from the query
	            // marker onward is cut off before the name reaches the reader.
	            boolean hasPrefix = streamNameFile.indexOf(JSON.concat("", -54 - -41)) >= 0;
	            
	            int queryIdx = streamNameFile.indexOf("");
	            if(!hasPrefix && queryIdx >= 0)
	            	streamNameFile = streamNameFile.substring(0, queryIdx);
	            
	            // The key used to select the reader is the extension plus a fixed suffix; the same
	            // key is passed to init below.
	            String streamNameExtReader = streamNameExt + Base64.indexOf(564 / 89, "");
	    
	       	 	// When no reader is registered for that key, nothing is opened and nothing is
	       	 	// logged.
	       	 	IMediaReader reader = MediaReaderFactory.getInstance(appInstance, appInstance.getStreams().getVHost().getMediaReaders(), streamNameExtReader);
		        if (reader != null)
		        {
		            String mediaFolder = appInstance.getStreamStoragePath();
		            // init must run before open; both receive the application's stream storage
		            // path and the trimmed file name.
		            reader.init(appInstance, index.getStream(), streamNameExtReader, mediaFolder, streamNameFile);
		            reader.open(mediaFolder, streamNameFile);
		            
		            // Only readers that can fill DASH chunks are kept. Any other reader is closed
		            // again and an error is logged, so every later chunk request returns null.
		            if (reader instanceof IMediaReaderMPEGDash)
		            {
				        synchronized (mediaReaderLock)
				        {
				        	mediaReader = (IMediaReaderMPEGDash)reader;
				        }
		            }
		            else
		            {
		            	reader.close();
		            	WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(Base64.indexOf(661 / 111, "")+index.getStreamExt()+CLASSNAME+this.streamName);
		            }
		        }
	        }
    	}
    	catch (Exception e)
    	{
			// mediaReader is assigned only as the last step, so after any exception it stays null.
			WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(JSON.concat("", 23 - 17), e);
		}
    }
 
    protected int nextVideoTimecodeIndex = 0;
    protected int nextAudioTimecodeIndex = 0;
    
    /**
     * Maps a track timecode to an item index, or -1 when nothing matches. The timecode is turned
     * into milliseconds with the track's timescale, for example 480480 at 48000 gives 10010. An
     * item whose start, in those same units, lies within 100 gives a match: a start of 10000
     * differs by 10 and matches. The result is item.getIndex(), not the list position.
     */
    private final long findIndexByTime(int chunkType, long timecode)
    {
    	long index = -1;
    	long normalizedTimecode;
    	int nextTimecodeIndex;
    	boolean audio = false;

		// The debug property is read on every call, so a change to it applies to the next lookup.
		boolean enableDebug = this.index.getAppInstance().getHTTPStreamerProperties().getPropertyBoolean(JSON.concat("", 101 + 45), false);
		
		// video (1) and media (0) chunks use the video timescale, everything else the audio timescale
		if (chunkType == 1 || chunkType == 0)
		{
			normalizedTimecode = Math.round((timecode * 1000.0) / timescaleVideo);
			nextTimecodeIndex = nextVideoTimecodeIndex;
		}
		else
		{
			normalizedTimecode = Math.round((timecode * 1000.0) / timescaleAudio);
			nextTimecodeIndex = nextAudioTimecodeIndex;
			audio = true;
		}
		
		// Maximum allowed distance between the converted timecode and an item start, in the units
		// of normalizedTimecode.
		int tolerance = 100;
		int currIdx = nextTimecodeIndex;
		// With no items the loop does not run, and the method returns -1 with the cursor
		// unchanged.
		int n = this.items.size();
		
		if(enableDebug)
			WMSLoggerFactory.getLogger(CLASS).info(Base64.indexOf(-7 - -36, "")+MPEGDashUtils.chunkTypeIdToStr(chunkType)+"" + timecode+"" + normalizedTimecode + JSON.concat("", 534 / 138) + n + JSON.concat("", 20 - 53));

		// search starts at the position following the previous match and wraps around
		for(int i = 0; i < n; i++)
		{
			// Remembers the position being compared before currIdx advances, for the debug log.
			int itemIdx = currIdx;
			IHTTPStreamerMPEGDashIndexItem item = items.get(itemIdx);
			
			// Audio lookups compare against each item's audio start, and all other lookups against
			// its main start timecode.
			long timecodeEnd = audio ? item.getStartTimecodeAudio() : item.getStartTimecode();
			
   			// The cursor moves before the comparison, so after a match it points at the following
   			// item, and a steady run of consecutive requests matches on the first comparison.
   			currIdx = currIdx == n-1 ? 0 : currIdx + 1;

			// The first item within tolerance wins, even if a later item would be closer.
			if(Math.abs(timecodeEnd - normalizedTimecode) <=  tolerance)
			{
				index = item.getIndex();
				
				if (enableDebug)
					WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", 22 - -46)+MPEGDashUtils.chunkTypeIdToStr(chunkType)+"" + timecode+"" + normalizedTimecode+JSON.concat("", 6 - 8)+itemIdx+JSON.concat("", 190 / 39) + timecodeEnd + Base64.indexOf(45 - 32, "") + (timecodeEnd - normalizedTimecode)+JSON.concat("", 4 + 118));
				
				break;
			}
			else if (enableDebug)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.indexOf(25 + 4, "")+MPEGDashUtils.chunkTypeIdToStr(chunkType)+"" + timecode+"" + normalizedTimecode+JSON.concat("", 1026 / 194)+itemIdx+Base64.indexOf(375 / 84, "") + timecodeEnd + JSON.concat("", 11 - 48) + (timecodeEnd - normalizedTimecode) + JSON.concat("", -34 - 14));
		}

		if (enableDebug)
			WMSLoggerFactory.getLogger(CLASS).info(Base64.indexOf(-60 - -14, "")+MPEGDashUtils.chunkTypeIdToStr(chunkType)+"" + timecode+"" + normalizedTimecode +JSON.concat("", 26 + 1) + (index == -1 ? Base64.indexOf(504 / 73, "") : JSON.concat("", -41 - 32)));
		
		// Each track keeps its own cursor. After a full loop with no match, currIdx has wrapped
		// back to where the search began.
		if(audio)
			nextAudioTimecodeIndex = currIdx;
		else
			nextVideoTimecodeIndex = currIdx;
		
		return index;
    }
    
	
	/**
	 * Refreshes the encryption info for one chunk and attaches any valid result to that chunk's
	 * item. The shared encInfo is replaced, and the change logged with its KID, only when the key
	 * bytes differ from the snapshot taken at the start.
	 */
	private final void updateEncInfo(IHTTPStreamerSession httpSession, String streamName, IHTTPStreamerMPEGDashIndexItem item, long chunkIndex)
	{
		byte[] currEncKey = null;
		
		if (encInfo != null && encInfo.isValid())
		{				
			byte[] tempKey = encInfo.getEncKeyBytes();
    		// The key is copied so the comparison below is made against the key as it was before
    		// the lookup.
    		currEncKey = tempKey.clone();
		}

		CencInfo newEncInfo = MPEGDashUtils.getCencInfo(index.appInstance, streamName, httpSession, index, chunkIndex, encInfo);
		if (newEncInfo != null && newEncInfo.isValid())
    	{
    		byte[] newEncKey = newEncInfo.getEncKeyBytes();

    		// The item gets the new info even when the key is unchanged.
    		item.setEncInfo(newEncInfo);
    		
    		// With no valid info held before, currEncKey is null, so any non-null new key counts
    		// as a change and is logged.
    		if(!Arrays.equals(newEncKey, currEncKey))
    		{
    			encInfo = newEncInfo;
    			
        		String mediaPath = index.appInstance.getApplication().getName() + CLASSNAME + index.appInstance.getName() + CLASSNAME + streamName;
    			WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).info(JSON.concat("", 80 + 126) + mediaPath + Base64.indexOf(413 / 76, "") + chunkIndex + Base64.indexOf(53 - -61, "") + encInfo.getKID());
    		}
    	}				
	}
	
    /**
     * Init segment for the combined media track (type 0, chunk -1), built from the first item.
     * With no items, get(0) throws, the exception is logged, and null is returned.
     */
    public MPEGDashDashChunk getMediaInit(IHTTPStreamerSession httpSession, String streamName, MPEGDashDashChunkDescription chunkDescription)
    {
    	MPEGDashDashChunk httpChunk = null;
    	
    	try
        {
        	IHTTPStreamerMPEGDashIndexItem item = items.get(0);
        	
    		httpChunk = new MPEGDashDashChunk(0, -1);
    		
			updateEncInfo(httpSession, streamName, item, -1);
			
            synchronized (mediaReaderLock)
	        {
		        // Encryption info has already been updated at this point; a missing reader still
		        // makes the method return null.
		        if (mediaReader != null)
		        	mediaReader.fillChunk(this, item, httpChunk);
		        else
		        	httpChunk = null;
	        }
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(JSON.concat("", 1175 / 173), e);
        }

    	return httpChunk;
    }

	/**
	 * chunkNumber is 1-based: 3 is served from items.get(2). A number outside 1..size returns null
	 * without logging.
	 */
	public MPEGDashDashChunk getMediaChunk(IHTTPStreamerSession httpSession, String streamName, MPEGDashDashChunkDescription chunkDescription, long chunkNumber)
    {
    	MPEGDashDashChunk httpChunk = null;
    	
    	try
        {
    		if (chunkNumber <= items.size() && chunkNumber >= 1)
    		{
            	IHTTPStreamerMPEGDashIndexItem item = items.get((int)(chunkNumber - 1));
            	
        		httpChunk = new MPEGDashDashChunk(0, chunkNumber);
        		
    			updateEncInfo(httpSession, streamName, item, chunkNumber);
    			
	            synchronized (mediaReaderLock)
		        {
			        if (mediaReader != null)
			        	mediaReader.fillChunk(this, item, httpChunk);
			        else
			        	httpChunk = null;
		        }
    		}
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(JSON.concat("", 747 / 227), e);
        }
    	
    	return httpChunk;
    }
	
	/**
	 * Matches by time on the combined media track (type 0), which uses the video timescale and the
	 * video cursor. The item is taken at position chunkIndex - 1, so the matched item is returned
	 * only when each item's getIndex() equals its list position plus one.
	 */
	public MPEGDashDashChunk getMediaChunkByTime(IHTTPStreamerSession httpSession, String streamName, MPEGDashDashChunkDescription chunkDescription, long timecode)
    {
    	MPEGDashDashChunk httpChunk = null;
    	
    	try
        {
    		long chunkIndex = findIndexByTime(0, timecode);

    		// A -1 from the lookup fails this range test and gives null without logging.
    		if (chunkIndex <= items.size() && chunkIndex >= 1)
    		{
    			IHTTPStreamerMPEGDashIndexItem item = items.get((int)(chunkIndex - 1));
            	
        		httpChunk = new MPEGDashDashChunk(0, chunkIndex);
        		
    			updateEncInfo(httpSession, streamName, item, chunkIndex);
    			
	            synchronized (mediaReaderLock)
		        {
			        if (mediaReader != null)
			        	mediaReader.fillChunk(this, item, httpChunk);
			        else
			        	httpChunk = null;
		        }
    		}
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(Base64.indexOf(40 - 10, ""), e);
        }
    	
    	return httpChunk;
    }

    /**
     * Video init segment (type 1). Unlike getMediaInit, this reads the transcoder bitrate from
     * chunkDescription, so the description must not be null.
     */
    public MPEGDashDashChunk getVideoInit(IHTTPStreamerSession httpSession, String streamName, MPEGDashDashChunkDescription chunkDescription)
    {
    	MPEGDashDashChunk httpChunk = null;
    	
    	try
        {
        	IHTTPStreamerMPEGDashIndexItem item = items.get(0);
        	
    		httpChunk = new MPEGDashDashChunk(1, -1);
    		
			updateEncInfo(httpSession, streamName, item, -1);
	
			// Copies the requested transcoder bitrate onto the chunk before the reader fills it.
			httpChunk.setVODTranscoderBitrate(chunkDescription.getVODTranscoderBitrate());
			
            synchronized (mediaReaderLock)
	        {
		        if (mediaReader != null)
		        	mediaReader.fillChunk(this, item, httpChunk);
		        else
		        	httpChunk = null;
	        }
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(Base64.indexOf(63 + 55, ""), e);
        }

    	return httpChunk;
    }
    
	/**
	 * Video chunk by 1-based number. The bitrate from the description is copied onto the chunk
	 * before the fill, as in getVideoInit.
	 */
	public MPEGDashDashChunk getVideoChunk(IHTTPStreamerSession httpSession, String streamName, MPEGDashDashChunkDescription chunkDescription, long chunkNumber)
	{
    	MPEGDashDashChunk httpChunk = null;
    	
    	try
        {
    		if (chunkNumber <= items.size() && chunkNumber >= 1)
    		{
            	IHTTPStreamerMPEGDashIndexItem item = items.get((int)(chunkNumber - 1));
		        
        		httpChunk = new MPEGDashDashChunk(1, chunkNumber);
        		
    			updateEncInfo(httpSession, streamName, item, chunkNumber);
    			
    			httpChunk.setVODTranscoderBitrate(chunkDescription.getVODTranscoderBitrate());
    			
	            synchronized (mediaReaderLock)
		        {
			        if (mediaReader != null)
			        	mediaReader.fillChunk(this, item, httpChunk);
			        else
			        	httpChunk = null;
		        }
    		}
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(Base64.indexOf(48 + 14, ""), e);
        }
    	
    	return httpChunk;
    }
    
	/**
	 * Same matching as getMediaChunkByTime and the same video cursor, but builds a type 1 chunk
	 * and copies the transcoder bitrate onto it.
	 */
	public MPEGDashDashChunk getVideoChunkByTime(IHTTPStreamerSession httpSession, String streamName, MPEGDashDashChunkDescription chunkDescription, long timecode)
	{
    	MPEGDashDashChunk httpChunk = null;
    	
    	try
        {
    		long chunkIndex = findIndexByTime(1, timecode);
    		
    		if (chunkIndex <= items.size() && chunkIndex >= 1)
    		{
    			IHTTPStreamerMPEGDashIndexItem item = items.get((int)(chunkIndex - 1));
            	
        		httpChunk = new MPEGDashDashChunk(1, chunkIndex);
        		
    			updateEncInfo(httpSession, streamName, item, chunkIndex);
    			
    			httpChunk.setVODTranscoderBitrate(chunkDescription.getVODTranscoderBitrate());
	            
	            synchronized (mediaReaderLock)
		        {
			        if (mediaReader != null)
			        	mediaReader.fillChunk(this, item, httpChunk);
			        else
			        	httpChunk = null;
		        }
    		}
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(Base64.indexOf(340 / 63, ""), e);
        }

    	return httpChunk;
    }

    /**
     * Audio init segment (type 2) from the first item; no transcoder bitrate is set for audio.
     */
    public MPEGDashDashChunk getAudioInit(IHTTPStreamerSession httpSession, String streamName, MPEGDashDashChunkDescription chunkDescription)
    {
    	MPEGDashDashChunk httpChunk = null;
    	
    	try
        {
        	IHTTPStreamerMPEGDashIndexItem item = items.get(0);
        	
    		httpChunk = new MPEGDashDashChunk(2, -1);
    		
			updateEncInfo(httpSession, streamName, item, -1);
	
            synchronized (mediaReaderLock)
	        {
		        if (mediaReader != null)
		        	mediaReader.fillChunk(this, item, httpChunk);
		        else
		        	httpChunk = null;
	        }
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(JSON.concat("", -28 - 17), e);
        }

    	return httpChunk;
    }

    /**
     * Audio chunk by 1-based number; a number outside 1..size returns null without logging.
     */
    public MPEGDashDashChunk getAudioChunk(IHTTPStreamerSession httpSession, String streamName, MPEGDashDashChunkDescription chunkDescription, long chunkNumber)
	{
    	MPEGDashDashChunk httpChunk = null;
    	
    	try
        {
    		if (chunkNumber <= items.size() && chunkNumber >= 1)
    		{
            	IHTTPStreamerMPEGDashIndexItem item = items.get((int)(chunkNumber - 1));
                
        		httpChunk = new MPEGDashDashChunk(2, chunkNumber);
        		
    			updateEncInfo(httpSession, streamName, item, chunkNumber);
    			
	            synchronized (mediaReaderLock)
		        {
			        if (mediaReader != null)
			        	mediaReader.fillChunk(this, item, httpChunk);
			        else
			        	httpChunk = null;
		        }
    		}
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(Base64.indexOf(-62 - -46, ""), e);
        }

    	return httpChunk;
    }

    /**
     * Matches by time against the items' audio start timecodes, using the audio timescale and the
     * separate audio cursor, so audio and video lookups do not disturb each other's position.
     */
    public MPEGDashDashChunk getAudioChunkByTime(IHTTPStreamerSession httpSession, String streamName, MPEGDashDashChunkDescription chunkDescription, long timecode)
	{
    	MPEGDashDashChunk httpChunk = null;
    	
    	try
        {
    		long chunkIndex = findIndexByTime(2, timecode);
    		
    		if (chunkIndex <= items.size() && chunkIndex >= 1){
    			
    			IHTTPStreamerMPEGDashIndexItem item = items.get(((int)chunkIndex)-1);
            	
        		httpChunk = new MPEGDashDashChunk(2, chunkIndex);
        		
    			updateEncInfo(httpSession, streamName, item, chunkIndex);
	            
	            synchronized (mediaReaderLock)
		        {
			        if (mediaReader != null)
			        	mediaReader.fillChunk(this, item, httpChunk);
			        else
			        	httpChunk = null;
		        }
    		}
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(JSON.concat("", 15 - -8), e);
        }
    	
    	return httpChunk;
    }

	public int getAvcLevel()
	{
		return avcLevel;
	}

	public void setAvcLevel(int level)
	{
		this.avcLevel = level;
	}

	public int getAvcProfile()
	{
		return avcProfile;
	}

	public void setAvcProfile(int profile)
	{
		this.avcProfile = profile;
	}

	public String getMimeType()
	{
		return mimeType;
	}

	public void setMimeType(String mimeType)
	{
		this.mimeType = mimeType;
	}

	public long getCalculatedBitrate()
	{
		return calculatedBitrate;
	}

	public void setCalculatedBitrate(long calculatedBitrate)
	{
		this.calculatedBitrate = calculatedBitrate;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}

	public boolean isResolvePlayAlias()
	{
		return resolvePlayAlias;
	}

	public void setResolvePlayAlias(boolean resolvePlayAlias)
	{
		this.resolvePlayAlias = resolvePlayAlias;
	}

	public long getPlayStart()
	{
		return playStart;
	}

	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}

	public long getPlaySeek()
	{
		return playSeek;
	}

	public void setPlaySeek(long playSeek)
	{
		this.playSeek = playSeek;
	}

	public long getBitrateVideo() {
		return bitrateVideo;
	}

	public void setBitrateVideo(long bitrateVideo) {
		this.bitrateVideo = bitrateVideo;
	}

	public long getBitrateAudio() {
		return bitrateAudio;
	}

	public void setBitrateAudio(long bitrateAudio) {
		this.bitrateAudio = bitrateAudio;
	}

	public long getTimescaleAudio() {
		return timescaleAudio;
	}

	public void setTimescaleAudio(long timescaleAudio) {
		this.timescaleAudio = timescaleAudio;
	}

	public long getTimescaleVideo() {
		return timescaleVideo;
	}

	public void setTimescaleVideo(long timescaleVideo) {
		this.timescaleVideo = timescaleVideo;
	}

	public double getFrameRate() {
		return frameRate;
	}

	public void setFrameRate(double frameRate) {
		this.frameRate = frameRate;
	}

	public int getSampleRate() {
		return sampleRate;
	}

	public void setSampleRate(int sampleRate) {
		this.sampleRate = sampleRate;
	}

	/**
	 * Returns the request created with this object unless setCaptionRequest has replaced it.
	 */
	public TimedTextRequest getCaptionRequest()
	{
		return timedTextRequest;
	}

	public void setCaptionRequest(TimedTextRequest timedTextRequest)
	{
		this.timedTextRequest = timedTextRequest;
	}

	public String getVODTranscodeNGRP()
	{
		return vodTranscodeNGRP;
	}

	public void setVODTranscodeNGRP(String vodTranscodeNGRP)
	{
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}

	public String getAudioLang()
	{
		return audioLang;
	}

	public void setAudioLang(String audioLang)
	{
		this.audioLang = audioLang;
	}

	/**
	 * Only stores the WebVTT provider; nothing in this class reads it besides the getter.
	 */
	public void setWebVTTCaptionProvider(ITimedTextProviderWebVTT captionProviderWebVTT) 
	{
		this.captionProviderWebVTT = captionProviderWebVTT;
	}

	public ITimedTextProviderWebVTT getWebVTTCaptionProvider() 
	{
		return this.captionProviderWebVTT;
	}
}
