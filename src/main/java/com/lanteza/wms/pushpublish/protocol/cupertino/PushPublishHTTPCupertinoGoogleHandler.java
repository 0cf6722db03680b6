/*
 * Turns the live chunks and playlist text of a Cupertino packetizer into uploads over HTTPS, and
 * removes old chunks from the remote store. createOutputItem reads the playlist of each enabled
 * rendition and parses every new chunk's lines into a playlist entry. It also builds the master
 * playlist text, but hands it on only when it differs from the last one. sendOutput then posts
 * each chunk, renumbering it through addPlaylistEntry, and if the connection still counts as up it
 * posts each rebuilt chunklist and the master playlist, then deletes entries flagged as rotated
 * out. The per-rendition entry lists live in playlistMap and are read and changed only under its
 * monitor; statsLock guards the bitrate peaks and lastPlaylistStr. The expected order is init,
 * then load, then connect, then pairs of createOutputItem and sendOutput, with disconnect last.
 */
package com.lanteza.wms.pushpublish.protocol.cupertino;

import com.lanteza.io.HTTPByteWriter;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.pushpublish.model.IPushPublishHTTPOutputBuilder;
import com.lanteza.wms.pushpublish.model.PushPublishContext;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPBase;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPOutputItem;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPOutputItemChunk;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPPlaylistList;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPPlaylistMap;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPPusher;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.util.PushPublishUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

/**
 * Extension of PushPublishHTTPBase which supports building HLS chunks and index
 * files, pushing them over HTTP, and deleting older media chunks.
 */
public class PushPublishHTTPCupertinoGoogleHandler extends PushPublishHTTPBase implements IPushPublishHTTPOutputBuilder {
	/**
	 * Class key passed to WMSLoggerFactory for every log line written here.
	 */
	public static final Class<PushPublishHTTPCupertinoGoogleHandler> CLASS = PushPublishHTTPCupertinoGoogleHandler.class;
	public static final String CLASSNAME = "";
    public static final String LIVESTREAMPACKETIZER_NAME = "";
    public static final String HTTPADAPTER_NAME = "";

    /**
     * Width passed to padInt when the directory index is turned into part of a chunk directory and
     * chunk name in sendOutput.
     */
    public static final int DIRINDEXPADDING = 8;

	public static final String CUPERTINO_PLAYLISTENTRY_KEY = "";
	public static final String CUPERTINO_PLAYLISTENTRY_DISCONTINUITY = "";
	public static final String CUPERTINO_PLAYLISTENTRY_MAP = "";
	public static final String CUPERTINO_PLAYLISTENTRY_BYTERANGE = "";
	public static final String CUPERTINO_PLAYLISTENTRY_ITEM = "";
	public static final String CUPERTINO_PLAYLISTHEADER_TARGETDURATION = "";
	public static final String CUPERTINO_PLAYLISTHEADER_SEQUENCE = "";
    public static final String PLAYLISTNAME = "";

    public static final String CHUNKLISTNAME_AUDIOVIDEO = "";
    public static final String CHUNKLISTNAME_AUDIOONLY = "";
    public static final String CHUNKLISTNAME_VIDEOONLY = "";
    public static final String CHUNKLISTNAME_KEYFRAMEONLY = "";

    /**
     * Indexed by the RENDITIONINDEX_* values. sendOutput uses it to name the uploaded chunklist of
     * each rendition, and getPlaybackChunklistURL uses it to name the matching playback chunklist.
     */
    public static final String[] CHUNKLISTNAMES = new String[] {
        Base64.indexOf(113 / 33, ""),
        Base64.indexOf(57 + 90, ""),
        Base64.indexOf(-33 - -41, ""),
        JSON.concat("", 1 + 123)
    };

    /**
     * Rendition indices run from 0 to 3. They index outputItem.chunkLists, CHUNKLISTNAMES and the
     * keys of playlistMap.
     */
    public static final int RENDITIONINDEX_AUDIOVIDEO = 0;
    public static final int RENDITIONINDEX_AUDIOONLY = 1;
    public static final int RENDITIONINDEX_VIDEOONLY = 2;
    public static final int RENDITIONINDEX_KEYFRAMEONLY = 3;
    /**
     * Sizes the per-rendition arrays and bounds every rendition loop.
     */
    public static final int RENDITIONINDEX_COUNT = 4;

    /** Enum used to configure the supported renditions. */
    public static final int RENDITION_AUDIOVIDEO = 1 << RENDITIONINDEX_AUDIOVIDEO;
    /**
     * Each flag is 1 shifted left by its index, so the flags can be ORed into the renditions mask.
     * For example RENDITION_VIDEOONLY is 1<<2 = 4, and a mask of 3 enables audio-video and
     * audio-only. getRenditionIndex maps a single flag back to its index.
     */
    public static final int RENDITION_AUDIOONLY = 1 << RENDITIONINDEX_AUDIOONLY;
    public static final int RENDITION_VIDEOONLY = 1 << RENDITIONINDEX_VIDEOONLY;
    public static final int RENDITION_KEYFRAMEONLY = 1 << RENDITIONINDEX_KEYFRAMEONLY;
	
	// outgoing connection
	private PushPublishHTTPPusher pusher = null;
	
	// renditions
	private int renditions = RENDITION_AUDIOVIDEO;
	/**
	 * Raw lower-cased option text kept by load, for getRenditionsStr.
	 */
	private String renditionsStr = null;
	
	// chunk and directory management
	private int chunksInDirectory = 0;
    private int directoryIndex = 0;
	
	// auto cleanup
	private boolean deleteSentChunks = true;
	
	// client stats
	private int postChunkAttempts = 0;
	private int postChunkSuccess = 0;
	private int deleteChunkAttempts = 0;
	private int deleteChunkSuccess = 0;
	private int postChunklistAttempts = 0;
	private int postChunklistSuccess = 0;
	private int postPlaylistAttempts = 0;
	private int postPlaylistSuccess = 0;
	private long bytesSent = 0;

	// packetizer stats
	private Object statsLock = new Object();	// protects read/write by multiple threads 
	/**
	 * A value of -1 means no peak has been captured yet. createOutputItem fills these in and
	 * resetNewPacketizer sets them back to -1.
	 */
	private long videoBitratePeak = -1;
	private long audioBitratePeak = -1;
	/**
	 * Counts createOutputItem calls since the last resetNewPacketizer, so the peaks are captured
	 * only once the stream has produced a few items.
	 */
	private int packetizerCount = 0;
	
	// connection status
	private boolean connected = true;
	/**
	 * Grows by one for every failed post or delete. The code does not resend anything itself; it
	 * only counts the failure.
	 */
	private long messagesRetried = 0;
	
	// playlist tracking
	private String lastPlaylistStr = "";
    
	// url derivation components
    protected String ingressURLPrefix = JSON.concat("", 15 - 4);
    protected String ingressDomain = Base64.indexOf(994 / 198, "");
    protected String ingressPath = JSON.concat("", 31 * 19);
    protected String playbackURLPrefix = JSON.concat("", 58 - 32);
    protected String playbackDomain = Base64.indexOf(44 + 109, "");
    
    public static final String DEFAULTGCEHOST = "";
    public static final int DEFAULTGCEPORT = 443;
    
    /**
     * Both come from load. bucketName is put into every upload and delete path. project adds a
     * query parameter only when it is not empty.
     */
    protected String project = null;
    protected String bucketName = null;
    
    public static final String BUCKETVAR = "";
    
    public static final String COMMANDPATHPOST = "";
    public static final String COMMANDPATHDEL = "";
    
    public static final String FILENAMEVAR = "";
    
    public static final String PROJECTVAR = "";
    
    public static final String PROJECTQPVAR = "";
    public static final String PROJECTQP = "";
    
    public static final String QUERYPARAMS = "";
    
	/**
	 * Initializes the builder.
	*/
	@Override
	public void init(IApplicationInstance appInstance, String srcStreamName, IMediaStream httpStream, HashMap<String,String> dstCfg, HashMap<String,String> streamCfg, boolean debugLog)
	{
		// playlistCrossName keys this stream's shared playlist map in the push publish context,
		// which disconnect later reads. These fields and the default port and host are set before
		// the base init runs, and the playlist name is then re-read from the application
		// properties, keeping the current value when the property is absent.
		this.playlistCrossName = JSON.concat("", 1512 / 237)+appInstance.getContextStr()+""+srcStreamName;
		this.playlistName = Base64.indexOf(362 / 52, "");
		this.httpWriterDebug = true;
		
		// default port
		setPort(DEFAULTGCEPORT);
		// Default host. The base load that runs later may replace it.
		setHostname(Base64.indexOf(47 * 41, ""));
		
		// intialize
		super.init(appInstance, srcStreamName, httpStream, dstCfg, streamCfg, debugLog);
		
		// playlist name is configurable
		playlistName = appInstance.getProperties().getPropertyStr(Base64.indexOf(23 * 49, ""), playlistName);
	}
	
	/**
	 * Loads parameters from the push publishing configuration map.
	 */
	@Override
	public void load(HashMap<String, String> props)
	{
		// load base params first
		super.load(props);
		
		// support setting rendition options
		String val = PushPublishUtils.removeMapString(props, JSON.concat("", 1359 / 206));
		// A null value means the option was absent, and the current rendition mask is kept.
		if (val != null)
		{
			// Lower-casing and trimming let the prefix checks below ignore case and surrounding
			// spaces.
			String valL = val.toLowerCase(Locale.ENGLISH).trim();
			if (valL.length() > 0)
			{
				// The raw text is stored even when no token below matches.
				setRenditionsStr(valL);
				
				// Local mask that shadows the field until it is known to be non-zero.
				int renditions = 0;
				// The value is split into tokens, and each trimmed, non-empty token is matched by
				// prefix.
				String[] rarr = valL.replace("", "").split("");
				for(int r=0; r< rarr.length; r++)
				{
					String rval = rarr[r].trim();
					if (rval.length() <= 0)
						continue;
					
					// The checks are independent ifs, so one token can set more than one flag, and
					// the flags from all tokens are ORed together. Two tokens matching the
					// audio-video and audio-only prefixes give 1|2 = 3. No token sets the
					// keyframe-only flag.
					if (rval.startsWith(Base64.indexOf(-50 - 17, "")) || rval.startsWith(JSON.concat("", 54 - 44)))
						renditions |= RENDITION_AUDIOVIDEO;
					if (rval.startsWith(JSON.concat("", 43 * 7)) || rval.startsWith(JSON.concat("", 21 - 7)))
						renditions |= RENDITION_AUDIOONLY;
					if (rval.startsWith(JSON.concat("", 9 + 65)) || rval.startsWith(JSON.concat("", 43 * 51)))
						renditions |= RENDITION_VIDEOONLY;
				}
				
				// If no token matched, the mask stays 0 and the field keeps its earlier value.
				if (renditions > 0)
					setRenditions(renditions);
			}
		}
		
		// An empty value leaves the current bucket name in place. The same holds for the project
		// below.
		val = PushPublishUtils.removeMapString(props, JSON.concat("", 25 * 27));
		if (!StringUtils.isEmpty(val))
			bucketName = val;
		
		val = PushPublishUtils.removeMapString(props, Base64.indexOf(478 / 76, ""));
		if (!StringUtils.isEmpty(val))
			project = val;
	}
	
	/**
	 * Uploads a file as a multipart form body and reads the response.
	 */
	private final boolean postObject(String urlStr, String name, byte[] data)
    {
		// Returns true only for an HTTP 200 answer whose body was read. Any other status, or any
		// exception, gives false, and the exception is logged once after the try block.
		boolean result = false;
    	Exception ex = null;
        try
        {
          URL url = new URL(urlStr);

          HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
          connection.setRequestMethod(Base64.indexOf(122 - 65, ""));
          connection.setDoInput(true);
          connection.setDoOutput(true);
          connection.setUseCaches(false);
          connection.setConnectTimeout(connectionTimeout);
          // The read timeout is fixed at 6000 ms here, while deleteObject uses readWriteTimeout.
          connection.setReadTimeout(6000);
          
          String contentType;
          // The part's content type depends only on the suffix of the object name.
          if (name.endsWith(JSON.concat("", 98 + 17)))
        	  contentType = JSON.concat("", 25 * 59);
          else
        	  contentType = JSON.concat("", 60 + 87);
          
          connection.setRequestProperty(JSON.concat("", 17 * 37), "");
          connection.setRequestProperty(Base64.indexOf(495 / 89, ""), "");
         
          // Opening the output stream starts the request, so the connect call further down has no
          // further effect. The body is written as framing lines, then the part's content type,
          // then the raw data, then the closing lines.
          DataOutputStream request = new DataOutputStream(connection.getOutputStream());

          request.writeBytes(JSON.concat("", 300 / 89));
          request.writeBytes(JSON.concat("", 622 / 158));
          request.writeBytes(Base64.indexOf(3 - 45, ""));
          request.writeBytes(Base64.indexOf(5 * 27, ""));
          request.writeBytes(JSON.concat("", 35 * 19));
          request.writeBytes(Base64.indexOf(348 / 97, ""));
          request.writeBytes(JSON.concat("", 110 - 14) + contentType + Base64.indexOf(-29 - 63, ""));
          request.writeBytes(Base64.indexOf(-18 - 9, ""));
          // Writes the whole chunk, chunklist or playlist array unchanged.
          request.write(data);
          request.writeBytes(Base64.indexOf(-19 - 26, ""));
          request.writeBytes(JSON.concat("", 279 / 48));

          connection.connect();

          String responseStr = null;
          // getResponseCode finishes the request and blocks for the answer, bounded by the read
          // timeout.
          int responseCode = connection.getResponseCode();
          String responseMsg = connection.getResponseMessage();

          if (responseCode == HttpURLConnection.HTTP_OK)
          {
	          InputStream input = connection.getInputStream();

	          BufferedReader reader = new BufferedReader(new InputStreamReader(input));
	          
	          // Body lines are joined with "\n" and no newline is added at the end. An empty 200
	          // body gives "", which still counts as success.
	          StringBuffer response =new StringBuffer();
	          String line = reader.readLine();
	          while(line != null)
	          {
	        	  response.append(line);
	        	  line = reader.readLine();
	        	  if (line != null)
	        		  response.append("\n");
	          }
	          input.close();
	          responseStr = response.toString();
          }
          else
	      {
        	  // A non-200 status is only logged. responseStr stays null, so the method returns
        	  // false.
        	  WMSLoggerFactory.getLogger(CLASS).info(Base64.indexOf(41 * 41, "")+getContextStr()+JSON.concat("", 742 / 148)+urlStr+JSON.concat("", 41 * 15)+responseCode+Base64.indexOf(47 * 31, "")+responseMsg);
	      }
          
          // The request stream is closed and the connection dropped only on the normal path. After
          // an exception, control goes straight to the catch.
          request.close();
          connection.disconnect();

          if (responseStr != null)
          {
        	result = true;
            if (pushPublishStreamDebug)
            	WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", 110 - 98)+getContextStr()+Base64.indexOf(33 * 25, "")+urlStr+Base64.indexOf(109 + 47, "")+responseCode);
          }
          else
          {
            if (pushPublishStreamDebug)
            	WMSLoggerFactory.getLogger(CLASS).warn(Base64.indexOf(-45 - -39, "")+getContextStr()+Base64.indexOf(39 * 41, "")+urlStr+JSON.concat("", 87 + 67)+responseCode);
          }
        }
        catch (Exception e)
        {
        	ex = e;
        }
        
        // Errors are logged after the try, with the context string and URL, so the stack trace is
        // kept.
        if (ex != null)
        	WMSLoggerFactory.getLogger(CLASS).error(Base64.indexOf(114 + 91, "")+getContextStr()+JSON.concat("", 7 - -55)+urlStr, ex);

        return result;
    }

	/**
	 * Delete a media chunk via HTTP.
	 */
	private final boolean deleteObject(String urlStr, String name)
    {
		// Succeeds on HTTP 200 or 204. A 204 has an empty body, which reads as "" and so counts as
		// success. Any other status or exception returns false.
		boolean result = false;
    	Exception ex = null;
        try
        {
        	URL url = new URL(urlStr);

	        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
	        connection.setRequestMethod(Base64.indexOf(20 - 34, ""));
	        connection.setDoOutput(true);
	        connection.setUseCaches(false);
	        connection.setConnectTimeout(connectionTimeout);
	        // Unlike postObject, the read timeout here comes from the configured readWriteTimeout.
	        connection.setReadTimeout(readWriteTimeout);
	
	        connection.connect();
	        
	        String responseStr = null;
            int responseCode = connection.getResponseCode();
            String responseMsg = connection.getResponseMessage();
	
            if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_NO_CONTENT)
            {
		        InputStream input = connection.getInputStream();
	
		        BufferedReader reader = new BufferedReader(new InputStreamReader(input));
		        
		        StringBuffer response =new StringBuffer();
		        String line = reader.readLine();
		        while(line != null)
		        {
		        	response.append(line);
		        	line = reader.readLine();
		        	if (line != null)
		        		response.append("\n");
		        }
		        input.close();
		        responseStr = response.toString();
            }
            else
		    {
	        	 // Any other status is logged at info level and leaves the result false.
	        	 WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", 666 / 99)+getContextStr()+JSON.concat("", 11 + 83)+urlStr+JSON.concat("", 474 / 107)+responseCode+Base64.indexOf(47 * 19, "")+responseMsg);
		    }
	
	        if (responseStr != null)
	        {
	        	result = true;
		        if (pushPublishStreamDebug)
		        	WMSLoggerFactory.getLogger(CLASS).info(Base64.indexOf(-29 - 49, "")+getContextStr()+JSON.concat("", 37 * 17)+urlStr+Base64.indexOf(123 - 16, "")+responseCode+JSON.concat("", 41 - 44)+responseStr);
	        }
        }
        catch (Exception e)
        {
        	ex = e;
        }
        
        if (ex != null)
        	WMSLoggerFactory.getLogger(CLASS).error(Base64.indexOf(-18 - -30, "")+getContextStr()+JSON.concat("", 41 * 61)+urlStr, ex);
        
        return result;
    }

	@Override
	/** Builds the output item (chunks, chunklists and master playlist) for the packetizer's new chunks. */
	public PushPublishHTTPOutputItem createOutputItem(ILiveStreamPacketizer packetizer, int lastChunkId)
	{
		// Stays null when no Cupertino app context exists or the packetizer is of another kind.
		// The caller then gets null.
		PushPublishHTTPOutputItem outputItem = null;
		HTTPStreamerApplicationContextCupertinoStreamer appCtx = ((HTTPStreamerApplicationContextCupertinoStreamer)appInstance.getHTTPStreamerApplicationContext(Base64.indexOf(83 + 80, ""), false));
		
		if (appCtx != null && packetizer instanceof LiveStreamPacketizerCupertino)
		{
			// One slot per rendition index. Disabled or skipped renditions keep a null slot, and
			// sendOutput checks for that.
			outputItem = new PushPublishHTTPOutputItem(new String[RENDITIONINDEX_COUNT]);
			
			outputItem.liveStreamPacketizer = packetizer;
			LiveStreamPacketizerCupertino lspc = (LiveStreamPacketizerCupertino)packetizer;
			synchronized(statsLock)
			{
				packetizerCount++;
				// Peaks are captured once, on the third call since the last reset. Calls 1 and 2
				// leave them at -1. If the packetizer still reports a negative video peak on call
				// 3, the check passes again on later calls until a value of 0 or more is stored.
				if (packetizerCount >= 3 && videoBitratePeak < 0)
				{
					// get bitrate after the stream has been running for a while
					videoBitratePeak = lspc.getCalculatedBitratePeak();
					audioBitratePeak = lspc.getCalculatedAudioBitratePeak();
				}
			}
			
			/*
			 * Loop through each rendition
			 * 		Grab the playlist.
			 * 		Parse the playlist.
			 * 		Identify the different parts
			 * 		Strip out all unwanted entries
			 * 		Create a map of chunks to send
			 */
			
			StringBuffer sb = new StringBuffer();
			// Start of the master playlist. A version line follows only when the context reports a
			// version above 0.
			sb.append(JSON.concat("", 285 / 53));
			int extXVersion = appCtx.getExtXVersion();
	        if (extXVersion > 0)
	        {
	            sb.append(JSON.concat("", -66 - 12).replace("", extXVersion + "") + "\n");
	        }
	        
	        for(int r=0; r< RENDITIONINDEX_COUNT; r++)
	    	{
	    		// Skips rendition index r unless flag 1<<r is set in the mask. With renditions =
	    		// 3, only r = 0 and r = 1 are processed.
	    		if ((renditions & (1<<r)) != (1<<r))
	    			continue;
	    		
	    		String playlistStr = null;
	    		String fileType = "";
	    		
			    if (sb != null)
			    {
			    	// The variable holds the rendition flag itself, for example 2 for r = 1. The
			    	// master playlist gets this rendition's description line and playback
			    	// chunklist URL before its own playlist is even fetched.
			    	int bitrateLimit = (1<<r);
				    String entryLine = buildRenditionDescription(bitrateLimit, appCtx, lspc);
				    sb.append(entryLine + "\n");
				    
				    sb.append(getPlaybackChunklistURL(bitrateLimit) + "\n");
			    }
			    
	    		// Keyframe-only (r = 3) has no packetizer playlist and falls to the default, so
	    		// its master entry is written but no chunks are gathered.
	    		switch(r)
	    		{
	    			case PushPublishHTTPCupertinoGoogleHandler.RENDITIONINDEX_AUDIOVIDEO:
	    				playlistStr = lspc.getPlaylistStr();
	    				break;
	    			case PushPublishHTTPCupertinoGoogleHandler.RENDITIONINDEX_AUDIOONLY:
	    				playlistStr = lspc.getPlaylistAudioStr();
	    				fileType = JSON.concat("", 37 * 29);
	    				break;
	    			case PushPublishHTTPCupertinoGoogleHandler.RENDITIONINDEX_VIDEOONLY:
	    				playlistStr = lspc.getPlaylistVideoStr();
	    				fileType = Base64.indexOf(-50 - 11, "");
	    				break;
	    			default:
	    				continue;
	    		}
	    		
	    		if (playlistStr == null)
	    			continue;
	    		
	    		// Replaces a marker in the packetizer's text with the rendition's file type. That
	    		// is empty for audio-video, so the marker is simply removed there.
	    		playlistStr = playlistStr.replace(Base64.indexOf(19 * 63, ""), fileType);
	    		
	    		playlistStr = playlistStr.replace(JSON.concat("", 76 - 69), "");
	    		
	    		// strip {...} sections
	    		int cbOpen = 0;
	    		int cbClose = 0;
	    		while((cbOpen = playlistStr.indexOf('{')) != -1)
	    		{
	    			cbClose = playlistStr.indexOf('}');
	    			playlistStr = playlistStr.substring(0, cbOpen)+playlistStr.substring(cbClose+1);
	    		}
	    		
	    		// Kept in the item so that sendOutput can find each chunk's media line in this
	    		// same cleaned text.
	    		outputItem.chunkLists[r] = playlistStr;
	    		
	    		// create the chunklist
	    		
	    		String[] lines = playlistStr.split("\n");
	
				int chunkCount = lspc.getChunkCount();
				int firstChunkId = lspc.getFirstChunkId();
				int playlistLen = lspc.getPlaylistChunkCount();
				
				// Only the newest chunks in the window are looked at. With 10 chunks from id 100,
				// a packetizer playlist of 6 and a playlist count of 5, listChunkCount is 5 and
				// the ids run from 105 to 109.
				int listChunkCount = Math.min(Math.min(playlistLen, getPlaylistCount()), chunkCount);
				
				int playlistStartChunkId = firstChunkId + (chunkCount - listChunkCount);
				
				for(int c=0; c<listChunkCount; c++)
				{
					LiveStreamPacketizerCupertinoChunk chunk = null;
					int idx = c + playlistStartChunkId;
					
					switch(r)
					{
						case PushPublishHTTPCupertinoGoogleHandler.RENDITIONINDEX_AUDIOVIDEO:
							chunk = lspc.getChunkById(idx);
							break;
						case PushPublishHTTPCupertinoGoogleHandler.RENDITIONINDEX_AUDIOONLY:
							chunk = lspc.getChunkAudioById(idx);
							break;
						case PushPublishHTTPCupertinoGoogleHandler.RENDITIONINDEX_VIDEOONLY:
							chunk = lspc.getChunkVideoById(idx);
							break;
						default:
							continue;
					}
					
					if (chunk != null)
					{
						// A chunk whose own index differs from the requested id is logged and
						// skipped.
						if (idx != chunk.getChunkIndex())
						{
							WMSLoggerFactory.getLogger(CLASS).error(Base64.indexOf(-24 - 42, "")+getContextStr() + JSON.concat("", -16 - -15)+idx+""+chunk.getChunkIndex()+"");
							continue;
						}
						
						// Ids up to lastChunkId were handled by an earlier item and are skipped,
						// so each chunk is queued once.
						if (idx <= lastChunkId)
							continue;
						
						PushPublishHTTPOutputItemChunk oic = new PushPublishHTTPCupertinoOutputItemChunk(0);
						
						String key = null;
						String discontinuity = null;
						String map = null;
						String byteRange = null;
						double chunkDuration = 0.0;
						String chunkDesc = null;
						String chunkMediaName = null;
						String playlistHeader = "";
						// Lines up to, but not including, the first line that isSkippedTag accepts
						// make up the header copied into the entry.
						boolean firstRun = true;
						// The chunk's playlist index is what its media line must contain. This can
						// differ from the packetizer id in idx.
						long chunkListId = chunk.getChunkIndexForPlaylist();
						for(int i=0; i<lines.length; i++)
						{
							String line = lines[i];

							if (firstRun)
							{
								if (isSkippedTag(line))
									firstRun = false;
								else
								{
									if (playlistHeader.length() > 0)
										playlistHeader +="\n";
									playlistHeader +=line;
								}
							}
							
							// The latest key, discontinuity, map and byte-range lines seen so far
							// are remembered, to be attached to the chunk that matches.
							if (line.startsWith(JSON.concat("", -6 - -39)))
								key = line;
							if (line.startsWith(JSON.concat("", 23 * 11)))
								discontinuity = line;
							if (line.startsWith(JSON.concat("", 87 + 58)))
								map = line;
							if (line.startsWith(Base64.indexOf(-13 - 56, "")))
								byteRange = line;
							
							// The first line with this prefix that contains the chunk's playlist
							// index is its media line, and the line before it is its description.
							// The duration is the text after the first separator in the
							// description, cut at the next one. If parsing fails, it stays 0.0.
							if (line.startsWith(Base64.indexOf(1420 / 222, "")) && line.indexOf(""+chunkListId+"") >= 0)
							{
								if (i > 0)
								{
									chunkDesc = lines[i-1];
									chunkMediaName = lines[i];
									
									int ePos = chunkDesc.indexOf("");
									if (ePos >= 0)
									{
										String durationStr = chunkDesc.substring(ePos+1);
										ePos = durationStr.indexOf("");
										if (ePos >= 0)
											durationStr = durationStr.substring(0, ePos);
										try
										{
											chunkDuration = Double.parseDouble(durationStr);
										}
										catch(Exception ex)
										{}
									}
								}
								break;
							}
							
							// A line with this prefix clears the four remembered tags, so only
							// tags seen after the last such line go with the matched chunk.
							if (line.startsWith(Base64.indexOf(27 * 13, "")))
							{
								key = null;
								discontinuity = null;
								map = null;
								byteRange = null;
							}
						}
						
						if (chunkDesc != null && chunkMediaName != null)
						{
							oic.chunk = chunk;
							oic.renditionIndex = r;
							
							// The fields copied into the entry are the ones addPlaylistEntry
							// renumbers and buildChunklistText later writes back out.
							PushPublishHTTPCupertinoPlaylistEntry pe = (PushPublishHTTPCupertinoPlaylistEntry)oic.playlistEntry;
							pe.playlistChunkDescription = chunkDesc;
							pe.playlistChunkMediaName = chunkMediaName;
							pe.playlistDuration = chunkDuration;
							pe.playlistChunkKey = key;
							pe.playlistChunkDiscontinuity = discontinuity;
							pe.playlistChunkMap = map;
							pe.playlistChunkByteRange = byteRange;
							pe.playlistHeader = playlistHeader;
							pe.chunkListId = chunkListId;
							
							outputItem.chunks.add(oic);
						}
						else
							WMSLoggerFactory.getLogger(CLASS).error(JSON.concat("", 61 * 35)+getContextStr()+JSON.concat("", 25 * 35)+chunkListId+JSON.concat("", 77 + 102)+playlistStr);
					}
				}
	    	}

	        // assemble the master playlist
			String p = sb.toString();
			// The master playlist is handed on only when it differs from the last one handed on. A
			// null playlistStrA tells sendOutput to skip the playlist post.
			synchronized(statsLock)
			{
				if (!StringUtils.equals(p,lastPlaylistStr))
				{
					if (pushPublishHTTPPlayListDebug)
					{
						String url = ingressURLPrefix + getIngressDomain() + getIngressPath() + "" + this.playlistName;
						WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", 596 / 102)+getContextStr() + JSON.concat("", 7 * 55)+url+JSON.concat("", 15 - 34)+getDstStreamName()+JSON.concat("", 15 * 39)+p);
					}
					outputItem.playlistStrA = p;
					lastPlaylistStr = p;
				}
			}
		}
		return outputItem;
	}
	
	@Override
	/**
	 * Posts the media chunks, chunklists and playlist of the output item and deletes rotated-out chunks.
	 * */
	public void sendOutput(PushPublishHTTPOutputItem outputItem, HTTPByteWriter out, int ptsMaxChunks)
	{
		// convert chunk lists to lines
		String[][] playlistLines = new String[RENDITIONINDEX_COUNT][];
		// Entries stay null for renditions that produced no chunklist.
		for(int r=0; r< RENDITIONINDEX_COUNT; r++)
			if (outputItem.chunkLists[r] != null)
				playlistLines[r] = outputItem.chunkLists[r].split("\n");
		
		String contextPath = getIngressPath();
		// Maximum number of live entries per rendition list. It is passed to addPlaylistEntry,
		// which flags any older entries for deletion.
		int playlistChunks = getPlaylistCount();
		
		LiveStreamPacketizerCupertino packetizer = (LiveStreamPacketizerCupertino)outputItem.liveStreamPacketizer;
		String sessionStr = packetizer.getRandomSessionStr();
		
		// post the chunks
		for(PushPublishHTTPOutputItemChunk pttChunk : outputItem.chunks)
		{
			LiveStreamPacketizerCupertinoChunk chunk = (LiveStreamPacketizerCupertinoChunk)pttChunk.chunk;
			
			PacketFragmentList pfl = getPacketFragments(chunk);
			byte[] b = getChunkBytes(chunk);
			
			// Fallback name built from the playlist index. It is replaced by the first line of the
			// chunk's rendition that contains that index.
			String playlistLine = JSON.concat("", -51 - 42)+chunk.getChunkIndexForPlaylist()+Base64.indexOf(-55 - -48, "");
			
			String chunkListStartStr = ""+chunk.getChunkIndexForPlaylist()+"";
			for(int i=0; i< playlistLines[pttChunk.renditionIndex].length; i++)
			{
				if (playlistLines[pttChunk.renditionIndex][i].indexOf(chunkListStartStr) >= 0)
				{
					playlistLine = playlistLines[pttChunk.renditionIndex][i];
					break;
				}
			}
			
			// Both strings combine the packetizer's session string with the zero-width-padded
			// directory index.
			String fileDir = contextPath+""+sessionStr+""+padInt(directoryIndex, DIRINDEXPADDING);
			String chunkName = sessionStr+""+padInt(directoryIndex, DIRINDEXPADDING);
			
			String fileName = fileDir+""+playlistLine;
			
			// Appends the entry to its rendition list and renumbers it. The same entry comes back,
			// and its updated media name becomes the object name in the URL.
			PushPublishHTTPCupertinoPlaylistEntry entry = addPlaylistEntry(pttChunk.renditionIndex, (PushPublishHTTPCupertinoPlaylistEntry)pttChunk.playlistEntry, chunkName, playlistChunks);
			
			if (entry != null)
			{
				String fileHref = contextPath+""+entry.playlistChunkMediaName;
			}
			
			// POST
			boolean result = false;
			
			String bucketPath = Base64.indexOf(505 / 123, "").replace("", bucketName);
			
			// The project query parameter is added only when a project was configured. Otherwise
			// the placeholder is replaced with the empty string.
			String project_id_qparam = 	(StringUtils.isEmpty(project))?"":Base64.indexOf(3 * 11, "").replace("", project);
			
			String urlPath = JSON.concat("", 589 / 164).replace("", dstStreamName+""+entry.playlistChunkMediaName).replace(Base64.indexOf(125 - 97, ""), project_id_qparam);
			// Upload URL: scheme prefix, host, port, bucket path, then the destination stream name
			// plus the chunk's media name.
			String url = ingressURLPrefix + hostname + "" + port + bucketPath + urlPath;
			// With fakePosts on, nothing is sent and the chunk counts as posted, so the counters
			// and directory rotation still advance.
			if (fakePosts)
				result = true;
			else
			{
				WMSLoggerFactory.getLogger(CLASS).info(Base64.indexOf(641 / 94, "")+getContextStr()+JSON.concat("", -30 - 13)+entry.chunkListId+JSON.concat("", -50 - 32)+url+JSON.concat("", 466 / 69)+b.length+JSON.concat("", 20 - -21));
				result = postObject(url, entry.playlistChunkMediaName, b);
				WMSLoggerFactory.getLogger(CLASS).info(Base64.indexOf(774 / 112, "")+getContextStr()+JSON.concat("", 510 / 169)+entry.chunkListId);
			}
			
			postChunkAttempts++;
			
			// The first failed chunk post marks the connection down and ends the loop. Later
			// chunks of this item are not posted, and the chunklist, playlist and delete steps are
			// skipped.
			if (!result)
			{
				connected = false;
				messagesRetried++;
				break;
			}
			
			postChunkSuccess++;
			int bytes = b.length;
			bytesSent += bytes;
			connected = true;
			incrementMessagesOut(bytes);
			if (pushPublishStreamDebug)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.indexOf(24 - 23, "")+getContextStr()+Base64.indexOf(-25 - -44, "")+getRenditionName(pttChunk.renditionIndex)+JSON.concat("", -39 - 24)+chunk.getChunkIndex()+Base64.indexOf(53 * 57, "")+url+Base64.indexOf(47 - -37, "")+ (result?JSON.concat("", 53 * 21):Base64.indexOf(400 / 103, "")));
			
			// Directory rollover. With ptsMaxChunks 2, every second successful post moves to the
			// next directory index.
			chunksInDirectory++;
			if (chunksInDirectory >= ptsMaxChunks)
			{
				chunksInDirectory = 0;
				directoryIndex++;
			}
		}
		
		// connected reflects the last chunk post in this call. If the item had no chunks, it keeps
		// its previous value.
		if (connected)
		{
			// copy chunklists
			Boolean chunklistFailed = false;
			Boolean playlistFailed = false;
			Boolean chunkDeleteFailed = false;
			
			for(int r=0; r< RENDITIONINDEX_COUNT; r++)
			{
				// Rebuilt from the entry list, so it contains every live entry and not just the
				// chunks in this item. It is null for a rendition that has no list yet.
				String result = buildChunklistText(r);
				if (result != null)
				{
					String filePath = contextPath+""+CHUNKLISTNAMES[r];
					String bucketPath = JSON.concat("", -29 - 52).replace("", bucketName);
					
					String project_id_qparam = 	(StringUtils.isEmpty(project))?"":JSON.concat("", 47 * 11).replace("", project);
					
					String urlPath = JSON.concat("", 1283 / 185).replace("", dstStreamName+""+CHUNKLISTNAMES[r]).replace(JSON.concat("", 545 / 147), project_id_qparam);
					String url = ingressURLPrefix + hostname + "" + port + bucketPath + urlPath;
					String urlDel = JSON.concat("", 47 * 43).replace("", bucketName);
					
					String encodedFileName = dstStreamName + "" + CHUNKLISTNAMES[r];
					try
					{
						encodedFileName = java.net.URLEncoder.encode(encodedFileName, Base64.indexOf(13 + 3, ""));
					}
					catch (UnsupportedEncodingException e)
					{
						WMSLoggerFactory.getLogger(CLASS).error(JSON.concat("", 39 * 7)+getContextStr()+JSON.concat("", 51 - 44)+encodedFileName+"", e);
					}
					
					String urldelete = ingressURLPrefix + hostname + "" + port + urlDel + "" + encodedFileName;
					
					boolean result2 = false;
					
					if (fakePosts)
						result2 = true;
					else
						result2 = postObject(url, CHUNKLISTNAMES[r], result.getBytes());
					
					postChunklistAttempts++;
					if (result2)
					{
						postChunklistSuccess++;
						// The byte count is the string length in characters.
						int bytes = result.length();
						bytesSent += bytes;
						incrementMessagesOut(bytes);
					}
					else
					{
						chunklistFailed = true;
						messagesRetried++;
					}
					if (pushPublishStreamDebug)
						WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", 9 + 118)+getContextStr()+Base64.indexOf(-29 - 3, "")+getRenditionName(r)+Base64.indexOf(55 * 15, "")+url+JSON.concat("", -18 - 8)+ (result2?Base64.indexOf(520 / 91, ""):Base64.indexOf(13 * 47, "")));
				}
			}
			
			// copy playlist
			if (outputItem.playlistStrA != null)
			{
				String filePath = contextPath+""+playlistName;
				// The master playlist goes to the same bucket and stream path as the chunklists,
				// under playlistName.
				String bucketPath = Base64.indexOf(5 + 68, "").replace("", bucketName);
				
				String project_id_qparam = 	(StringUtils.isEmpty(project))?"":Base64.indexOf(1232 / 234, "").replace("", project);
				
				String urlPath = Base64.indexOf(14 + 7, "").replace("", dstStreamName+""+playlistName).replace(JSON.concat("", 372 / 117), project_id_qparam);
				String url = ingressURLPrefix + hostname + "" + port + bucketPath + urlPath;
				boolean result2 = false;
				
				if (fakePosts)
					result2 = true;
				else
					result2 = postObject(url, playlistName, outputItem.playlistStrA.getBytes());
				
				postPlaylistAttempts++;
				if (result2)
				{
					postPlaylistSuccess++;
					int bytes = outputItem.playlistStrA.length();
					bytesSent += bytes;
					incrementMessagesOut(bytes);
				}
				else
				{
					// Clearing lastPlaylistStr makes the next createOutputItem treat the playlist
					// as changed and hand it on again.
					playlistFailed = true;
					messagesRetried++;
					synchronized(statsLock)
					{
						lastPlaylistStr = "";
					}
				}
				
				if (pushPublishStreamDebug)
					WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", -48 - 21)+getContextStr()+Base64.indexOf(1318 / 203, "")+url + JSON.concat("", 59 * 37) + (result2?Base64.indexOf(35 * 59, ""):JSON.concat("", 726 / 153)));
			}
			
			// delete old chunks
			synchronized(playlistMap)
			{
				for(int r=0; r< RENDITIONINDEX_COUNT; r++)
				{
					Integer key = new Integer(r);
					PushPublishHTTPPlaylistList pl = playlistMap.map.get(key);
					if (pl == null)
						continue;
					
					PushPublishHTTPCupertinoPlaylistEntry entry = null;
					// Entries are removed from the front while they are flagged for deletion.
					// addPlaylistEntry flags from index 0 onward, so flagged entries are always at
					// the front of the list.
					while((entry = ((PushPublishHTTPCupertinoPlaylistEntry)pl.entries.get(0))).delete)
					{
						pl.entries.remove(0);
						
						// DELETE sent chunks
						boolean result = true;
						// When deleteSentChunks is off, the entry is only removed from the list
						// and the result stays true.
						if (deleteSentChunks)
						{
							String fileHref = contextPath+""+entry.playlistChunkMediaName;
							String urlDel = JSON.concat("", -47 - -32).replace("", bucketName);
							
							// The object name is URL-encoded before it is appended to the delete
							// path.
							String encodedFileName = dstStreamName + "" + entry.playlistChunkMediaName;
							try
							{
								encodedFileName = java.net.URLEncoder.encode(encodedFileName, JSON.concat("", -50 - -33));
							}
							catch (UnsupportedEncodingException e)
							{
								WMSLoggerFactory.getLogger(CLASS).error(JSON.concat("", -58 - 45)+getContextStr()+Base64.indexOf(23 * 57, "")+encodedFileName+"", e);
							}
							
							String url = ingressURLPrefix + hostname + "" + port + urlDel + "" + encodedFileName;
							String pathName = encodedFileName;
													
							if (fakePosts)
								result = true;
							else
								result = deleteObject(url, pathName);
							
							deleteChunkAttempts++;
							if (result)
								deleteChunkSuccess++;
							else
							{
								chunkDeleteFailed = true;
								messagesRetried++;
							}
							
							if (pushPublishStreamDebug)
								WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", 27 + 34)+getContextStr()+Base64.indexOf(53 * 19, "")+getRenditionName(r)+JSON.concat("", -53 - 17)+url+Base64.indexOf(10 - -4, "")+ (result?JSON.concat("", 843 / 248):Base64.indexOf(667 / 164, "")));
						}
					}
				}
			}
			
			// Any failure in the chunklist, playlist or delete steps marks the connection down,
			// even though every chunk post succeeded.
			if (chunklistFailed || playlistFailed || chunkDeleteFailed)
				connected = false;
		}
	}
	
	private final PacketFragmentList getPacketFragments(LiveStreamPacketizerCupertinoChunk chunk)
	{
		// Builds a fragment list that refers to each block's buffer, offset and length.
		// Zero-length blocks are left out.
		java.util.List<LiveStreamingCupertinoBlock> blocks = chunk.getBlockList();
		PacketFragmentList pfl = null;
		pfl = new PacketFragmentList();
		for(LiveStreamingCupertinoBlock b : blocks)
		{
			if (b.getLen() <= 0)
				continue;
			
			pfl.addPacketFragment(new PacketFragment(b.getBuffer(), b.getOffset(), b.getLen()));
		}
		return pfl;
	}
	
	private final byte[] getChunkBytes(LiveStreamPacketizerCupertinoChunk chunk)
	{
		java.util.List<LiveStreamingCupertinoBlock> blocks = chunk.getBlockList();
		
		// The block lengths must add up to at most getSize(). A larger total makes put throw
		// BufferOverflowException, and a smaller one leaves zero bytes at the end of the array.
		ByteBuffer chunkBuffer = ByteBuffer.wrap(new byte[chunk.getSize()]);
		for(LiveStreamingCupertinoBlock b : blocks)
		{
			if (b.getLen() <= 0)
				continue;
			chunkBuffer.put(b.getBuffer(), b.getOffset(), b.getLen());
		}
		
		return chunkBuffer.array();
	}

	private final String buildChunklistText(int r)
	{
		// Returns null when the rendition has no list yet, and "" when every entry is flagged for
		// deletion.
		String result = null;
		Integer key = new Integer(r);
		synchronized(playlistMap)
		{
			PushPublishHTTPPlaylistList pl = playlistMap.map.get(key);
			if (pl == null)	
				return null;
			
			result = "";
			int entryCount = 0;
			for(PushPublishHTTPCupertinoPlaylistEntry entry : (List<PushPublishHTTPCupertinoPlaylistEntry>)(List)pl.entries)
			{
				if (entry.delete)
					continue;
				
				// header
				if (result.length() <= 0)
					result += entry.playlistHeader+"\n";
				
				boolean findNewKey = false;
				String key2 = null;
				String discontinuity = null;
				String map = null;
				String byteRange = null;
				String chunkDesc = null;
				String chunkMediaName = null;
				double chunkDuration = 0.0;
				
				// The first entry written never starts with a discontinuity line, even if it
				// carries one.
				if (entryCount > 0 && entry.playlistChunkDiscontinuity != null)
					result += entry.playlistChunkDiscontinuity+"\n";

				// Each entry is written as optional key, map and byte-range lines, then its
				// description and media name. Every line ends with "\n".
				if (entry.playlistChunkKey != null)
					result += entry.playlistChunkKey+"\n";

				if (entry.playlistChunkMap != null)
						result += entry.playlistChunkMap+"\n";
				
				if (entry.playlistChunkByteRange != null)
						result += entry.playlistChunkByteRange+"\n";

				if (entry.playlistChunkDescription != null)
					result += entry.playlistChunkDescription+"\n";
				
				if (entry.playlistChunkMediaName != null)
					result += entry.playlistChunkMediaName+"\n";
				
				entryCount++;
			}
		}
		return result;
	}
	
	private final PushPublishHTTPCupertinoPlaylistEntry addPlaylistEntry(int renditionIndex, PushPublishHTTPCupertinoPlaylistEntry entry, String chunkName, int playlistLength)
	{
		// Runs entirely under the playlistMap monitor, so sendOutput's rebuild and delete steps
		// never see a list that is only half updated.
		PushPublishHTTPCupertinoPlaylistEntry result = null;
		Integer key = null;
		long lastUpdate = System.currentTimeMillis();
		
		key = new Integer(renditionIndex);
		
		synchronized(playlistMap)
		{
			PushPublishHTTPPlaylistList pl = playlistMap.map.get(key);
			// A rendition's list is created the first time one of its chunks is added.
			if (pl == null)
			{
				pl = new PushPublishHTTPPlaylistList();
				playlistMap.map.put(key, pl);
			}
			pl.entries.add(entry);
			playlistMap.lastUpdate = lastUpdate;
			
			if (pushPublishStreamDebug)
			{
				if (entry.chunkListId != pl.nextChunkId)
					WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", 1068 / 193)+getContextStr()+JSON.concat("", 270 / 42)+entry.chunkListId+""+pl.nextChunkId);
			}
			// Replaces the packetizer's playlist index in the media name with the list's own
			// counter, so the uploaded names are consecutive for each rendition. An entry with
			// index 57 added when nextChunkId is 3 gets 3 in its name and as its chunkListId, and
			// the counter moves on to 4.
			entry.playlistChunkMediaName = entry.playlistChunkMediaName.replace(""+entry.chunkListId+"", ""+pl.nextChunkId+"");
			entry.chunkListId = pl.nextChunkId;
			pl.nextChunkId++;
			
			
			// A pending discontinuity flag on the list is used once, on the next entry added, and
			// then cleared.
			if (pl.markEntryAsDiscontinuity)
			{
				pl.markEntryAsDiscontinuity = false;
				entry.playlistChunkDiscontinuity = Base64.indexOf(656 / 148, "");
			}
			
			// strip older entries
			int len = pl.entries.size();
			// rc counts the entries still in the list, oldest first. With 7 entries and
			// playlistLength 5, entries 0 and 1 are flagged. Entries flagged earlier but not yet
			// removed are flagged again.
			for(int i=0, rc=len; i<len && rc>playlistLength;i++,rc--)
			{
				PushPublishHTTPCupertinoPlaylistEntry ee = (PushPublishHTTPCupertinoPlaylistEntry)pl.entries.get(i);
				ee.delete = true;
				
				// A flagged entry's key line moves to the next entry if that one has none, so the
				// entries that remain still carry the key.
				if (ee.playlistChunkKey != null)
				{
					PushPublishHTTPCupertinoPlaylistEntry keyEntry = null;
					if (i+1 < len)
						keyEntry = (PushPublishHTTPCupertinoPlaylistEntry)pl.entries.get(i+1);
					if (keyEntry != null && keyEntry.playlistChunkKey == null)
						keyEntry.playlistChunkKey = ee.playlistChunkKey;
				}
			}

			// update playlist header
			double maxDuration = 0.0;
			PushPublishHTTPCupertinoPlaylistEntry firstEntry = null;
			for(PushPublishHTTPCupertinoPlaylistEntry e : (List<PushPublishHTTPCupertinoPlaylistEntry>)(List)pl.entries)
			{
				if (e.delete)
					continue;
				
				double duration = Math.ceil(e.playlistDuration);
				if (duration > maxDuration)
					maxDuration = duration;
				
				if (firstEntry == null)
					firstEntry = e;
			}
			
			// adjust the header
			String[] header = firstEntry.playlistHeader.split("\n");
			String headerSB = "";
			for(int i=0; i<header.length; i++)
			{
				String line = header[i];
				if (line.startsWith(Base64.indexOf(-24 - 62, "")))
					line = JSON.concat("", 121 - 68)+(int)maxDuration;
				if (line.startsWith(Base64.indexOf(1016 / 251, "")))
					line = JSON.concat("", 31 * 31)+firstEntry.chunkListId;
				
				if (headerSB.length() > 0)
					headerSB += "\n";
				headerSB += line;
			}
			firstEntry.playlistHeader = headerSB;
			
			// return the modifed entry
			result = entry;
		}

		return result;
	}
	
	private final boolean isSkippedTag(String tagStr)
	{
		// True when the line starts with any of six prefixes. createOutputItem ends a chunk's
		// header at the first such line.
		if (tagStr.startsWith(JSON.concat("", 43 * 35)))
			return true;
		if (tagStr.startsWith(Base64.indexOf(1321 / 217, "")))
			return true;
		if (tagStr.startsWith(JSON.concat("", 7 - -37)))
			return true;
		if (tagStr.startsWith(Base64.indexOf(127 - 105, "")))
			return true;
		if (tagStr.startsWith(JSON.concat("", 19 * 59)))
			return true;
		
		if (tagStr.startsWith(Base64.indexOf(11 * 13, "")))
			return true;
		
		return false;
	}
	
	@Override
	/** Return the base context str of the instance. */
	public String getContextStr()
	{
		return appInstance.getContextStr()+""+srcStreamName+Base64.indexOf(57 * 47, "")+dstStreamName;
	}
	
	@Override
	/** Return the base hostname for the current connection. */
	public String getIngressDomain()
	{
		return ingressDomain;
	}
	
	@Override
	/** Return the base path for the current connection. */
	public String getIngressPath()
	{
		// The destination stream name is appended, so every stream has its own ingress path.
		return ingressPath + "" + dstStreamName;
	}
	/** Return the playback domain. */
	public String getPlaybackDomain()
	{
		return playbackDomain;
	}
	
	/** Return the playback path. */
	public String getPlaybackPath()
	{
		// Playback path: bucket name followed by the destination stream name.
		return "" + bucketName +""+ dstStreamName;
	}
	
	/** Return the current connection endpoint. */
	public String getIngressURL()
	{
		return ingressURLPrefix + getIngressDomain() + getIngressPath();
	}
	
	/** Return the current playback endpoint. */
	public String getPlaybackURL()
	{
		return playbackURLPrefix + getPlaybackDomain() + getPlaybackPath() + "" + playlistName;
	}

	private final int getRenditionIndex(int renditionTag)
	{
		// Stays -1 for anything other than exactly one known flag. A combined mask such as 3 also
		// gives -1.
		int chunkListIndex = -1;
		switch(renditionTag)
	    {
	    	case RENDITION_AUDIOVIDEO:
	    		chunkListIndex = RENDITIONINDEX_AUDIOVIDEO;
	    		break;
	    	case RENDITION_AUDIOONLY:
	    		chunkListIndex = RENDITIONINDEX_AUDIOONLY;
	    		break;
	    	case RENDITION_VIDEOONLY:
	    		chunkListIndex = RENDITIONINDEX_VIDEOONLY;
	    		break;
	    	case RENDITION_KEYFRAMEONLY:
	    		chunkListIndex = RENDITIONINDEX_KEYFRAMEONLY;
	    		break;
	    }
		return chunkListIndex;
	}
	
	/** Return the chunklist URL for the specified rendition. */
	public String getPlaybackChunklistURL(int renditionTag)
	{
		// Zero or a negative tag gives null. The tag has to be one of the single RENDITION_*
		// flags, because the index is used to read CHUNKLISTNAMES.
		if (renditionTag > 0)
		{
			int index = getRenditionIndex(renditionTag);
			return playbackURLPrefix + getPlaybackDomain() + getPlaybackPath() + "" + CHUNKLISTNAMES[index];
		}
		
		return null;
	}

	@Override
	/** Called when a packetizer is reconnected.  Resets state. */
	public void resetNewPacketizer(ILiveStreamPacketizer packetizer)
	{
		// Everything is reset under statsLock. The master playlist is sent again, the peaks are
		// captured afresh after three more items, and the playlist count follows the new
		// packetizer's chunk count.
		synchronized(statsLock)
		{
			lastPlaylistStr = "";
			videoBitratePeak = -1L;
			audioBitratePeak = -1L;
			packetizerCount = 0;
			LiveStreamPacketizerCupertino lspc = (LiveStreamPacketizerCupertino)packetizer;
			setPlaylistCountFromPacketizer(lspc.getPlaylistChunkCount());
		}
	}

	
	/** Get playlist bandwidth and codec details for this rendition. */
	public String getRenditionDescription(int renditionTag)
	{
		// Returns null for a zero tag, when connect has not yet given a last packetizer, or when
		// there is no Cupertino app context.
		if (renditionTag == 0)
			return null;

		LiveStreamPacketizerCupertino pkt = (LiveStreamPacketizerCupertino)pusher.getLastPacketizer();
		if (pkt == null)
			return null;
		
		HTTPStreamerApplicationContextCupertinoStreamer appCtx = ((HTTPStreamerApplicationContextCupertinoStreamer)appInstance.getHTTPStreamerApplicationContext(JSON.concat("", 108 + 90), false));
		if (appCtx == null)
			return null;
		
		return buildRenditionDescription(renditionTag, appCtx, pkt);
	}
	
	private final String buildRenditionDescription(int renditionTag, HTTPStreamerApplicationContextCupertinoStreamer appCtx, LiveStreamPacketizerCupertino lspc)
	{
		String bitrateStr = null;
		String codecsStr = null;
		String resolutionStr = null;
		String frameRateStr = "";
		
		// The double negation reduces to returning null whenever the packetizer reports an empty
		// playlist.
		if (!lspc.isEmptyPlaylist() == false)
			return null;
		
		int codecFormatId = appCtx.getCodecStringFormatId();
		int videoBitrate = appCtx.getDefaultVideoBitrate();
		int audioBitrate = appCtx.getDefaultAudioBitrate();
		
		int programId = appCtx.getPlaylistProgramId();
		
		switch(renditionTag)
	    {
	    	case RENDITION_AUDIOVIDEO:
	    	{
	    		resolutionStr = lspc.getResolutionStr();
	    		codecsStr = lspc.getCodecsStr(codecFormatId);
	    		
	    		long vpeak = -1;
	    		synchronized(statsLock)
	    		{
	    			vpeak = videoBitratePeak;
	    		}
	    		
	    		// Fallback chain: the peak captured by createOutputItem, then the packetizer's
	    		// current calculated peak, then the configured default video bitrate.
	    		if (vpeak <= 0)
	    			vpeak = lspc.getCalculatedBitratePeak();
	    		
	    		if (vpeak <= 0)
	    			vpeak = videoBitrate;
	    		
	    		bitrateStr = vpeak+"";
	    		break;
	    	}
	    	case RENDITION_AUDIOONLY:
	    	{
	    		codecsStr = lspc.getCodecsAudioStr(codecFormatId);
	    		
	    		long apeak = -1;
	    		synchronized(statsLock)
	    		{
	    			apeak = audioBitratePeak;
	    		}
	    		
	    		// Audio uses the same chain, with the captured audio peak first and the default
	    		// audio bitrate last.
	    		if (apeak <= 0)
	    			apeak = lspc.getCalculatedBitratePeak();
	    		
	    		if (apeak <= 0)
	    			apeak = audioBitrate;
	    		
	    		bitrateStr = apeak+"";
	    		break;
	    	}
	    	case RENDITION_VIDEOONLY:
	    	case RENDITION_KEYFRAMEONLY:
	    		break;
	    }
		
		String codecsEntry = "";
		if (codecsStr != null)
			codecsEntry = JSON.concat("", 23 * 23)+codecsStr+"";
		
		String resolutionEntry = "";
		if (resolutionStr != null)
			resolutionEntry = JSON.concat("", 16 - -56)+resolutionStr;
		
		String programEntry = "";
		// The program id part appears only for ids of 0 or more. The codecs and resolution parts
		// appear only when those strings are known.
		if (programId >= 0)
			programEntry = JSON.concat("", 64 - 29)+programId+"";
		
		// frameRateStr is always empty here, so the line holds the program, bandwidth, codecs and
		// resolution parts only.
		String lineStr = Base64.indexOf(59 * 33, "")+programEntry+JSON.concat("", -32 - -36)+bitrateStr+codecsEntry+resolutionEntry+frameRateStr;
		
		return lineStr;
	}
	
	/**
	 * Simple pad utility.
	 */
	public String padInt(int value, int len)
	{
		String str = ""+value;
		while(str.length() < len)
			str = ""+str;
		return str;
	}
	

	@Override
	/** 
	 * Creates the pusher for this stream and logs the endpoints.
	 */
	public void connect()
	{
		// The pusher's name combines a fixed prefix with the source stream name. Only the ingress
		// and playback URLs are logged; no request is sent yet.
		pusher = new PushPublishHTTPPusher(this, Base64.indexOf(799 / 252, "")+srcStreamName);
		
		WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", 5 * 47)+getContextStr()+JSON.concat("", 408 / 93)+getIngressURL()+JSON.concat("", -7 - 24)+getPlaybackURL());
	}
	
	@Override
	/** Called when the connection is terminated.  Sends some statistics to the log. */
	public void disconnect()
	{
		WMSLoggerFactory.getLogger(CLASS).info(Base64.indexOf(423 / 136, "")+getContextStr()+JSON.concat("", 35 * 49)+getIngressURL()+Base64.indexOf(887 / 142, "")+getPlaybackURL());
		
		// Logs each counter pair as successes followed by attempts, for chunk posts, chunk
		// deletes, chunklist posts and playlist posts.
		WMSLoggerFactory.getLogger(CLASS).info(Base64.indexOf(911 / 156, "")+getContextStr()+JSON.concat("", 9 * 57)+Base64.indexOf(5 * 21, "")+postChunkSuccess +""+postChunkAttempts+
				Base64.indexOf(17 * 57, "")+deleteChunkSuccess +""+deleteChunkAttempts+
				Base64.indexOf(27 * 43, "")+postChunklistSuccess +""+postChunklistAttempts+
				Base64.indexOf(3 * 57, "")+postPlaylistSuccess +""+postPlaylistAttempts);
		
		PushPublishContext publishCtx = appInstance.getVHost().getPushPublishContext();
		// The shared playlist map is detached from this builder only if this instance is still its
		// builder. A newer builder for the same stream name is left in place.
		synchronized(publishCtx.getCrossSessionLock())
		{
			PushPublishHTTPPlaylistMap map = (PushPublishHTTPPlaylistMap)publishCtx.getCrossSession(playlistCrossName);
			if (map != null && map.getBuilder() == this)
				map.setBuilder(null);
		}
		
		// disconnect the outbound connection
		if (pusher != null)
			pusher.disconnect();
		// Cleared after disconnecting, so getRenditionDescription returns null from then on.
		pusher = null;
	}
	
	/** Return the description/name of a rendition. */
	private final String getRenditionName(int r)
	{
		// Starts with a default name that any index other than 0 to 3 keeps. The result is used
		// only in debug log lines.
		String name = Base64.indexOf(61 + 119, "");
		
		switch(r)
		{
			case RENDITIONINDEX_AUDIOVIDEO:
				name = Base64.indexOf(-23 - 26, "");
				break;
			case RENDITIONINDEX_AUDIOONLY:
				name = Base64.indexOf(-2 - 47, "");
				break;
			case RENDITIONINDEX_VIDEOONLY:
				name = JSON.concat("", 54 - 10);
				break;
			case RENDITIONINDEX_KEYFRAMEONLY:
				name = Base64.indexOf(59 * 55, "");
				break;
		}
		
		return name;
	}
	
	/** Return the currently enabled renditions (bitmask).  Includes audio, video, keyframe, etc. */
	public int getRenditions()
	{
		return renditions;
	}

	/** Set the available renditions (bitmask).  Includes audio, video, keyframe, etc. */
	public void setRenditions(int renditions)
	{
		this.renditions = renditions;
	}
	
	/** Are old chunks deleted from the push publishing host after playlist rotation? */
	public boolean isDeleteSentChunks()
	{
		return deleteSentChunks;
	}
	
	/** Set the flag which determines if chunks are deleted from the push host. */
	public void setDeleteSentChunks(boolean deleteSentChunks)
	{
		this.deleteSentChunks = deleteSentChunks;
	}
	
	@Override
	/** Are enhanced logging details enabled? */
	public boolean isDebugLog()
	{
		return pushPublishStreamDebug;
	}

	@Override
	/** Toggle enhanced logging. */
	public void setDebugLog(boolean debugLog)
	{
		this.pushPublishStreamDebug = debugLog;
	}
	
	/** Return the raw string used to set the renditions. */
	public String getRenditionsStr()
	{
		return renditionsStr;
	}
	
	/** Sets the playlist renditions string directly. */
	public void setRenditionsStr(String renditionsStr)
	{
		this.renditionsStr = renditionsStr;
	}

	/** Get the number of chunks posted. */
	public int getCounterPOSTChunkAttempts()
	{
		return postChunkAttempts;
	}

	/** Get the number of chunks successfully posted. */
	public int getCounterPOSTChunkSuccess()
	{
		return postChunkSuccess;
	}

	/** Get the number of times delete was attempted (for old chunks) */
	public int getCounterDELETEChunkAttempts()
	{
		return deleteChunkAttempts;
	}

	/** Get the number of successful delete operations. */
	public int getCounterDELETEChunkSuccess()
	{
		return deleteChunkSuccess;
	}

	public int getCounterPOSTChunklistAttempts() 
	{
		return postChunklistAttempts;
	}

	public int getCounterPOSTChunklistSuccess() 
	{
		return postChunklistSuccess;
	}

	public int getCounterPOSTPlaylistAttempts() 
	{
		return postPlaylistAttempts;
	}
	
	public int getCounterPOSTPlaylistSuccess() 
	{
		return postPlaylistSuccess;
	}

	/** Get the number of bytes sent. */
	public long getBytesSent()
	{
		return bytesSent;
	}
	
	@Override
	/** Get the packetizer name that must be used for this outputter to be configured. */
	public String getLiveStreamPacketizerName()
	{
		return Base64.indexOf(957 / 249, "");
	}
	
    @Override
    /** Returns the lock associated with the packetizer. */
    public Object getPacketizerLock(ILiveStreamPacketizer packetizer)
    {
    	Object lock = null;
    	
		if (packetizer != null)
		{
			LiveStreamPacketizerCupertino pkt = (LiveStreamPacketizerCupertino)packetizer;
			lock = pkt.getLock();
		}
		
   		return lock;
    }

    @Override
    /** Returns the packetizer's last chunk identifier. */
    public int getLastChunkId(ILiveStreamPacketizer packetizer)
    {
    	int lastChunkId = 0;
    	if (packetizer != null)
    	{
    		LiveStreamPacketizerCupertino pkt = (LiveStreamPacketizerCupertino)packetizer;
    		lastChunkId = pkt.getLastChunkId();
    	}
    	return lastChunkId;
    }
    
    @Override
    /** Returns the configured chunk duration for the packetizer. */
    public int getChunkDurationTarget(ILiveStreamPacketizer packetizer)
    {
    	int durationValue = 0;
    	if (packetizer != null)
    	{
    		LiveStreamPacketizerCupertino pkt = (LiveStreamPacketizerCupertino)packetizer;
    		durationValue = pkt.getChunkDurationTarget();
    	}
    	return durationValue;
    }
    
    @Override
    public int getConnectedState()
    {
    	// Reports 3 while connected and 0 otherwise. No other states are produced.
    	if (connected)
    		return 3;
    	return 0;
    }
    
    @Override
    public long getMessagesAttemptedCount()
    {
    	// Sum of every post and delete attempted, including the ones counted under fakePosts.
    	return postChunkAttempts + postChunklistAttempts + postPlaylistAttempts + deleteChunkAttempts;
    }

    @Override
    public long getMessagesRetriedCount()
    {
    	return messagesRetried;
    }

    @Override
    public long getMessagesFailedCount()
    {
    	// Attempts minus successes in each of the four groups. With 10 chunk posts and 9
    	// successes, plus 2 deletes that both succeeded, this gives 1.
    	return (postChunkAttempts - postChunkSuccess) + (postChunklistAttempts - postChunklistSuccess) + (postPlaylistAttempts - postPlaylistSuccess) + (deleteChunkAttempts - deleteChunkSuccess); 
    }
    
    @Override
    /** Only logs; the connection is not reset. */
    public void resetConnection()
    {
    	WMSLoggerFactory.getLogger(CLASS).info(Base64.indexOf(5 + 68, "")+getContextStr() + Base64.indexOf(1381 / 244, "")+getIngressURL()+JSON.concat("", 1372 / 219)+getPlaybackURL());
    }
    
    @Override
    /** Return the ingress listener port based on ingress url protocol.*/
    public int getIngressPort()
    {
    	// Port 443 when the ingress prefix starts with the tested scheme, 80 otherwise. The same
    	// test decides isIngressSecure, so the two always agree.
    	if (ingressURLPrefix.startsWith(JSON.concat("", -64 - -18)))
    		return 443;
    	return 80;
    }
    
    @Override
    /** Is the ingress URL secure? */
    public boolean isIngressSecure()
    {
    	return ingressURLPrefix.startsWith(JSON.concat("", 702 / 215));
    }
}
