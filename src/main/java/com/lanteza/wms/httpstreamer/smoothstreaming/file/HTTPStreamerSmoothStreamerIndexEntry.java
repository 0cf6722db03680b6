/*
 * Describes one track entry of a smooth streaming index for a file, and owns the media reader that
 * serves that entry's fragments. open builds a disconnected stream and asks the reader factory for
 * a reader named from the extension. Only a reader implementing IMediaReaderSmoothStreamer is
 * configured, allowed to fill this entry and then published under mediaReaderLock. The fragment
 * getters read through that reader under the same lock, and close releases it. When no reader is
 * held after open, the entry is marked as neither audio nor video.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.util.List;
import java.util.SortedMap;

public class HTTPStreamerSmoothStreamerIndexEntry
{

    protected boolean isVideo = false;
    protected boolean isAudio = false;
    
    protected String streamName = null;
    protected String streamExt = null;
    protected String bitrate = null;
    protected String playlistBitrate = null;
    
    protected int entryBitrateAudio = 0;
    protected int entryBitrateVideo = 0;
    protected int entryBitrateTotal = 0;

    protected int entryType = 0x9;
    
    protected SmoothStreamingMediaInfoVideo mediaInfoVideo = new SmoothStreamingMediaInfoVideo();
    protected SmoothStreamingMediaInfoAudio mediaInfoAudio = new SmoothStreamingMediaInfoAudio();
    protected MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
    protected MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
    
    /**
     * Sorted by their Long keys; both stay null until a setter supplies a map.
     */
    protected SortedMap<Long, SmoothStreamerIndexBaseFrag> videoFrags = null;
    protected SortedMap<Long, SmoothStreamerIndexBaseFrag> audioFrags = null;
    
    protected IMediaStream stream = null;
    protected IMediaReader baseReader = null;
    protected IMediaReaderSmoothStreamer mediaReader = null;
    /**
     * Guards baseReader and mediaReader; open, close, isOpen and both fragment getters synchronize
     * on it, so readers never see one reference set without the other.
     */
    protected Object mediaReaderLock = new Object();

    protected int index = 0;

    protected PlayReadyMediaInfo playReadyMediaInfo = null;
    
	protected boolean isPlayReadyDecrypt = false;

	protected IHTTPStreamerSmoothStreamerIndex streamerIndex = null;
	
	// start offset and length of the playable segment
	protected long playStart = 0l;
	protected long playDuration = -1l;

	// offset from beginning of segment to begin seeking
	protected long playSeek = 0l;
	
	protected String vodTranscodeNGRP = null;
	
    
    public HTTPStreamerSmoothStreamerIndexEntry(String streamName, String streamExt, String bitrate)
    {
        this.streamName = streamName;
        this.streamExt = streamExt;
        this.bitrate = bitrate;
    }

    /**
     * Same file means equal stream name and extension. A null name or extension on this entry
     * gives false even if the target's are null too; target itself must not be null.
     */
    public boolean isSameFile(HTTPStreamerSmoothStreamerIndexEntry target)
    {
    	if (streamName == null)
    		return false;
    	if (streamExt == null)
    		return false;
    	if (!streamName.equals(target.streamName))
    		return false;
    	if (!streamExt.equals(target.streamExt))
    		return false;
    	return true;
	}
    
   
    public String getStreamName()
    {
        return streamName;
    }
	
    public void setStreamName(String streamName)
    {
        this.streamName = streamName;
    }

    public String getStreamExt()
    {
        return streamExt;
    }
	
    public void setStreamExt(String streamExt)
    {
        this.streamExt = streamExt;
    }

    public String getBitrate()
    {
        return bitrate;
    }
    
    public void setBitrate(String bitrate)
    {
        this.bitrate = bitrate;
    }

    public boolean isVideo()
    {
        return isVideo;
    }

    public void setVideo(boolean isVideo)
    {
        this.isVideo = isVideo;
    }

    public boolean isAudio()
    {
        return isAudio;
    }

    public void setAudio(boolean isAudio)
    {
        this.isAudio = isAudio;
    }

    public SortedMap<Long, SmoothStreamerIndexBaseFrag> getVideoFrags()
    {
        return videoFrags;
    }
    
    public void setVideoFrags(SortedMap<Long, SmoothStreamerIndexBaseFrag> videoFrags)
    {
        this.videoFrags = videoFrags;
    }
    
    public SortedMap<Long, SmoothStreamerIndexBaseFrag> getAudioFrags()
    {
        return audioFrags;
    }
    
    public void setAudioFrags(SortedMap<Long, SmoothStreamerIndexBaseFrag> audioFrags)
    {
        this.audioFrags = audioFrags;
    }
    
    /**
     * Closes the base reader and ignores any exception it throws, then clears both references so
     * isOpen turns false and the fragment getters return null. Anything else that fails is logged.
     */
    public void close()
    {
    	try
    	{
	    	synchronized(mediaReaderLock)
	        {
				if (baseReader != null)
				{
					try
			        {
			        	baseReader.close();
			        }
			        catch(Exception e)
			        {
			        }
				}    	            
	            baseReader = null;
	            mediaReader = null;
	        }
    	}
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexBase.class).error(JSON.concat("", -22 - 22), e);
        }
    }
        
	
    /**
     * True only between a successful open that published a smooth-streamer reader and the next
     * close.
     */
    public boolean isOpen()
    {
		boolean result = false;
		synchronized(mediaReaderLock)
        {
			if (mediaReader != null)
			{
				result = true;
			}
        }
        
		return result;
	}

		
	/**
	 * Any exception, including one caused by a null argument, is logged, and the reader fields
	 * keep whatever they held before.
	 */
	public void open(IHTTPStreamerSession httpSession, IApplicationInstance appInstance, int majorVersion, int minorVersion)
	{
		try
		{
	        String streamName = getStreamName();
	
	        String streamExt = getStreamExt();
	
	        MediaStreamMap streams = appInstance.getStreams();
	        // A disconnected placeholder stream carrying this entry's name and extension gives the
	        // reader a stream context to initialize against.
	        stream = new MediaStreamDisconnected();
	        stream.init(streams, 0, new WMSProperties());
	        stream.setName(streamName, null, streamExt,null,0,-1,1);
	        stream.setHTTPStreamerSession(httpSession);
	
	        // The reader is chosen by this entry's extension followed by a fixed suffix from the
	        // helper call.
	        String mediaReaderName = this.streamExt + Base64.indexOf(27 - 6, "");
			
			// These locals shadow the fields, so the reader is fully configured before other
			// threads can reach it through the fields.
			IMediaReader baseReader = null;
	        IMediaReaderSmoothStreamer mediaReader = null;
	
			baseReader = MediaReaderFactory.getInstance(stream.getStreams().getAppInstance(),stream.getStreams().getVHost().getMediaReaders(), mediaReaderName);
			// A reader of any other type is dropped here; if no earlier reader is held, the entry
			// then ends up disabled below.
			if (baseReader != null && baseReader instanceof IMediaReaderSmoothStreamer)
			{
				String streamStoragePath = appInstance.getStreamStoragePath();
				
				mediaReader = (IMediaReaderSmoothStreamer)baseReader;
				mediaReader.setSmoothVideo(isVideo);
				mediaReader.setSmoothAudio(isAudio);
				mediaReader.setSmoothStreamingMediaMajorVersion(majorVersion);
				mediaReader.setSmoothStreamingMediaMinorVersion(minorVersion);
				mediaReader.setHttpStreamerSession(httpSession);
				// Order matters: the setters run before init, init before open, and open before
				// indexEntry hands this entry to the reader.
				mediaReader.init(appInstance,stream, mediaReaderName, streamStoragePath, streamName);
				mediaReader.open(streamStoragePath, streamName);	
				
				mediaReader.indexEntry(this);	
				
				// The bitrate and codec fields read here are the values left after indexEntry; a
				// bitrate of zero or less means that track's info is not passed to the transcode
				// session.
				TranscoderVODSession vodTranscodeSession = httpSession.getTranscoderVODSession();
				if(vodTranscodeSession != null)
				{
					if(entryBitrateAudio > 0)
						vodTranscodeSession.setSourceAudioInfo(codecInfoAudio, entryBitrateAudio);
					if(entryBitrateVideo > 0)
						vodTranscodeSession.setSourceVideoInfo(codecInfoVideo, entryBitrateVideo);
				}
				
				// Both references are published together so the lock holders see a consistent
				// pair.
				synchronized(mediaReaderLock)
		        {
					this.baseReader = baseReader;
					this.mediaReader = mediaReader;
		        }          
				
			}
			
			boolean isEnabled = false;
			// Reads the field rather than the local, so a reader published by an earlier open
			// still keeps the entry enabled.
			synchronized(mediaReaderLock)
	        {
				 isEnabled = this.mediaReader != null;
	        }
	        
	        if(!isEnabled)
	        {
	        	this.setVideo(false);
	        	this.setAudio(false);
	        }
		}
		
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexBase.class).error(Base64.indexOf(90 + 18, ""), e);
    	}
	}
    
    /**
     * Keeps only the first fragment, shortened by its last 8 bytes from the same offset. For
     * example, a 100-byte first fragment yields one 92-byte fragment. A first fragment of 8 bytes
     * or fewer, or an empty input list, yields an empty list.
     */
    private final PacketFragmentList stripFragmentHeader(PacketFragmentList frags)
    {
    	PacketFragmentList pktFrags = new PacketFragmentList();
    	
    	List<IPacketFragment> fragments = frags.getFragments();
    	if(fragments.size() > 0)
    	{
    		IPacketFragment pktFrag = fragments.get(0);
    		if(pktFrag.getLen()>8)
    			pktFrags.addPacketFragment(new PacketFragment(pktFrag.getBuffer(), pktFrag.getOffset(), pktFrag.getLen() - 8));
    	}
    	
    	return pktFrags;
    }
    
    /**
     * Returns null when no reader is open or the reader returns null. Stripping runs outside the
     * lock and replaces fragmentList on the returned object itself.
     */
    public SmoothStreamerFileFragmentList getAudioFragment(long chunkTimeStamp, int chunkDuration,boolean stripHeader)
    {
    	SmoothStreamerFileFragmentList fragList = null;
    	synchronized(mediaReaderLock)
        {
    		if(mediaReader != null)
    			fragList =  mediaReader.getAudioFragment(this,chunkTimeStamp, chunkDuration);
        }
    	
    	if(fragList !=null && stripHeader)
    	{
    		fragList.fragmentList = stripFragmentHeader(fragList.fragmentList);
    	}
    	
    	return fragList;
    }

    /**
     * Same flow as getAudioFragment, through the reader's video path.
     */
    public SmoothStreamerFileFragmentList getVideoFragment(long chunkTimeStamp, int chunkDuration,boolean stripHeader)
    {
    	SmoothStreamerFileFragmentList fragList = null;
    	synchronized(mediaReaderLock)
        {
    		if(mediaReader != null)
    			fragList =  mediaReader.getVideoFragment(this,chunkTimeStamp, chunkDuration);
        }
    	
    	if(fragList !=null && stripHeader)
    	{
    		fragList.fragmentList = stripFragmentHeader(fragList.fragmentList);
    	}
    	
    	return fragList;
    }
    
    
	public int getIndex()
	{
		return index;
	}

	
	public void setIndex(int index)
	{
		this.index = index;
	}
	
	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
	{
		return mediaInfoVideo;
	}

	public void setMediaInfoVideo(SmoothStreamingMediaInfoVideo mediaInfoVideo)
	{
		this.mediaInfoVideo = mediaInfoVideo;
	}

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		return mediaInfoAudio;
	}

	public void setMediaInfoAudio(SmoothStreamingMediaInfoAudio mediaInfoAudio)
	{
		this.mediaInfoAudio = mediaInfoAudio;
	}

	public String getPlaylistBitrate()
	{
		return playlistBitrate;
	}
	
	/**
	 * An empty string is stored as null, so this getter returns either null or a non-empty value.
	 */
	public void setPlaylistBitrate(String s)
	{
		if (s!=null && s.length()==0) s = null;
		this.playlistBitrate=s;
	}

	public PlayReadyMediaInfo getPlayReadyMediaInfo()
	{
		return playReadyMediaInfo;
	}

	public void setPlayReadyMediaInfo(PlayReadyMediaInfo playReadyMediaInfo)
	{
		this.playReadyMediaInfo = playReadyMediaInfo;
	}
	
	public IHTTPStreamerSmoothStreamerIndex getStreamerIndex()
	{
		return streamerIndex;
	}

	public void setStreamerIndex(IHTTPStreamerSmoothStreamerIndex streamerIndex)
	{
		this.streamerIndex = streamerIndex;
	}
	
	public int getEntryBitrateAudio()
	{
		return entryBitrateAudio;
	}

	public void setEntryBitrateAudio(int entryBitrateAudio)
	{
		this.entryBitrateAudio = entryBitrateAudio;
	}
	
	public int getEntryBitrateVideo()
	{
		return entryBitrateVideo;
	}

	public void setEntryBitrateVideo(int entryBitrateVideo)
	{
		this.entryBitrateVideo = entryBitrateVideo;
	}

	public int getEntryBitrateTotal()
	{
		return entryBitrateTotal;
	}

	public void setEntryBitrateTotal(int entryBitrateTotal)
	{
		this.entryBitrateTotal = entryBitrateTotal;
	}

	public int getEntryType()
	{
		return entryType;
	}

	public void setEntryType(int entryType)
	{
		this.entryType = entryType;
	}

	// offset from beginning of valid content to start
	public long getPlayStart()
	{
		return playStart;
	}

	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}

	// length from start to be played
	public long getPlayDuration()
	{
		return playDuration;
	}

	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}

	// amount to seek from start for segment start
	public long getPlaySeek()
	{
		return playSeek;
	}

	public void setPlaySeek(long playSeek)
	{
		this.playSeek = playSeek;
	}

	public boolean isPlayReadyDecrypt()
	{
		return this.isPlayReadyDecrypt;
	}
	
	public void setPlayReadyDecrypt(boolean enable)
	{
		this.isPlayReadyDecrypt = enable;
	}
		
	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public String getVODTranscodeNGRP()
	{
		return this.vodTranscodeNGRP;
	}
	
	public void setVODTranscodeNGRP(String value)
	{
		this.vodTranscodeNGRP = value;
	}
}
