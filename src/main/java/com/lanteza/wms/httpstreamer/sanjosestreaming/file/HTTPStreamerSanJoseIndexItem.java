/*
 * One media entry in a stream index, together with its ordered list of segment items. open() finds
 * a media reader for the stream name and keeps it only if it can serve segments. indexFile() asks
 * that reader to index this entry and passes known source bitrates to a VOD transcoder session.
 * getChunk() turns a 1-based segment number into a filled chunk. Each access to the reader goes
 * through mediaReaderLock, so open, close, indexFile and getChunk can run from different threads
 * without seeing a half-replaced reader.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.List;

public class HTTPStreamerSanJoseIndexItem
{
	protected String metaData = null;
	protected byte[] metaDataBytes = null;
	
    /**
     * -1 marks a dimension that is not known yet.
     */
    protected int width = -1;
    protected int height = -1;

    protected int displayWidth = -1;
    protected int displayHeight = -1;

    protected long duration = -1;
    protected long bitrate = 0;
    
    /**
     * Values of zero or below make indexFile skip pushing that track's info to the transcoder
     * session.
     */
    protected int audioBitrate = -1;
    protected int videoBitrate = -1;
    
    protected long calculatedBitrate = 0;
    
    protected int avcLevel = 0;
    protected int avcProfile = 0;
    
    protected String streamName = null;
    
    protected String mimeType = Base64.indexOf(36 + 49, "");
    
    protected List<IHTTPStreamerSanJoseIndexItem> items = new ArrayList<IHTTPStreamerSanJoseIndexItem>();
	protected IMediaReaderSanJose mediaReader = null;
	/**
	 * Guards every read and write of mediaReader.
	 */
	protected Object mediaReaderLock = new Object();
	protected HTTPStreamerSanJoseIndex index = null;
	
	protected boolean resolvePlayAlias = false;
	
	protected long playStart = 0;
	protected long playDuration = -1;
	protected long playSeek = 0;
	
	protected String vodTranscodeNGRP = null;
	
	protected TimedTextRequest timedTextRequest = new TimedTextRequest();
	
	protected MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
	protected MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
	
	public HTTPStreamerSanJoseIndexItem(HTTPStreamerSanJoseIndex index)
	{
		this.index = index;
	}
	
	public HTTPStreamerSanJoseIndex getIndex()
	{
		return this.index;
	}
	
	/**
	 * Returns the position the item was stored at, equal to the count before the add.
	 */
	public int addIndexItem(IHTTPStreamerSanJoseIndexItem item)
	{
		items.add(item);
		return items.size() - 1;
	}
	
	public int getIndexCount()
	{
		return items.size();
	}
	
	/**
	 * Returns null for a position at or beyond the count. A negative position throws from the
	 * list.
	 */
	public IHTTPStreamerSanJoseIndexItem getIndexItem(int index)
	{
		if(index < items.size())
			return items.get(index);
		return null;
	}

	public String getMetaData()
	{
		return this.metaData;
	}

	public void setMetaData(String metaData)
	{
		this.metaData = metaData;
	}

	public int getWidth()
	{
		return this.width;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public int getHeight()
	{
		return this.height;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	public String getStreamName()
	{
		return this.streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public long getBitrate()
	{
		return this.bitrate;
	}

	public void setBitrate(long bitrate)
	{
		this.bitrate = bitrate;
	}

	/**
	 * Measures the span from the first item's start timecode to the last item's stop timecode. For
	 * example, a first start of 0 and a last stop of 60000 give 60000. With no items it falls back
	 * to the stored duration, which is -1 if never set.
	 */
	public long getTrimmedDuration()
	{
		if(items.size() > 0)
		{
			IHTTPStreamerSanJoseIndexItem startItem = items.get(0);
			IHTTPStreamerSanJoseIndexItem endItem = items.get(items.size() - 1);
			long d = endItem.getStopTimecode() - startItem.getStartTimecode();
			return d;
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
	
	/**
	 * The reader call runs under the lock. The transcoder step runs outside it and needs a
	 * non-null session.
	 */
	public void indexFile(IHTTPStreamerSession httpStreamerSession)
	{
		synchronized(this.mediaReaderLock)
		{
			if(mediaReader != null)
				mediaReader.indexFile(this);
		}
		
		TranscoderVODSession vodSession = httpStreamerSession.getTranscoderVODSession();
		if(vodSession != null)
		{
			if(audioBitrate > 0)
				vodSession.setSourceAudioInfo(codecInfoAudio, audioBitrate);
			if(videoBitrate > 0)
				vodSession.setSourceVideoInfo(codecInfoVideo, videoBitrate);
		}
	}
	
	/**
	 * Errors from the reader's close are logged and not rethrown.
	 */
	public void close()
	{
		try
		{
			synchronized(this.mediaReaderLock)
			{
				if(mediaReader != null)
					mediaReader.close();
				mediaReader = null;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(JSON.concat("", 15 * 31), e);
		}
	}
	
	/**
	 * Any existing reader is closed first. close() takes the same lock again, which Java monitors
	 * allow on the same thread.
	 */
	public void open()
	{
		synchronized(this.mediaReaderLock)
		{
			if(mediaReader != null)
				close();
			mediaReader = null;
		}
		
		try
		{
			IApplicationInstance appInstance = index.getAppInstance();
			String tagSep = Base64.indexOf(-41 - 3, "");
			String tstreamName = streamName;
			String primaryTag = "";
			String streamType = "";
			
			// Alias resolution happens only when enabled, and it can turn the name into null,
			// which skips opening altogether.
			if(resolvePlayAlias)
			{
				tstreamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(tstreamName, index.getHttpStreamerSession());
			}
			
			if(tstreamName != null)
			{
				// The decoded pair gives the bare name at index 0 and the stream type at index 1.
				// The type is extended below before it is used to pick a reader.
				String streamNames[] = ModuleUtils.decodeStreamExtension(tstreamName, tagSep);
				tstreamName = streamNames[0];
				streamType = streamNames[1];
				
				boolean hasPrimTag = tstreamName.indexOf(Base64.indexOf(17 * 33, "")) >= 0;
				int pidx = tstreamName.indexOf("");
				if(!hasPrimTag && pidx >= 0)
				{
					primaryTag = tstreamName.substring(pidx + 1);
					tstreamName = tstreamName.substring(0,pidx);
				}
				
				streamType += Base64.indexOf(26 - -27, "");
	
				// The factory chooses a reader from the virtual host's configured media readers by
				// stream type. A null result leaves mediaReader null.
				IMediaReader reader = MediaReaderFactory.getInstance(appInstance, appInstance.getStreams().getVHost().getMediaReaders(), streamType);
				if(reader != null)
				{
					String streamStoragePath = appInstance.getStreamStoragePath();
					// init must come before open, and both use the application's stream storage
					// path.
					reader.init(appInstance, this.index.getStream(), streamType, streamStoragePath, tstreamName);
					reader.open(streamStoragePath, tstreamName);
					
					// Only readers that can fill segments are kept. Any other reader is closed
					// straight away and the mismatch is logged.
					if(reader instanceof IMediaReaderSanJose)
					{
						synchronized(this.mediaReaderLock)
						{
							mediaReader = (IMediaReaderSanJose)reader;
						}
					}
					else
					{
						reader.close();
						WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(JSON.concat("", 39 + 114)+index.getStreamExt()+""+streamName);
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(JSON.concat("", 63 * 51), e);
		}
	}
	 
	/**
	 * Returns null when the segment number is past the item count or no reader is open.
	 */
	public LiveStreamPacketizerSanJoseChunk getChunk(long segmentIndex,int flags)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;
		
		try
		{
			// Segment numbers start at 1, so segment 1 maps to item 0. Segment 0 gives -1, the
			// list lookup throws, and the catch returns null.
			int ridx = (int)(segmentIndex - 1);

			if(ridx < items.size())
			{
				IHTTPStreamerSanJoseIndexItem indexItem = items.get(ridx);
	
				chunk = new LiveStreamPacketizerSanJoseChunk(ridx);
			
				synchronized(this.mediaReaderLock)
				{
					if(mediaReader != null)
						mediaReader.fillChunk(this, indexItem,chunk,flags);
					else
						chunk = null;
				}
				
				if(chunk != null)
				{
					// The MDAT header is added after filling and outside the lock, once the
					// chunk's payload is in place.
					chunk.addMDATHeader();
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(Base64.indexOf(521 / 87, ""), e);
		}
		
		return chunk;
	}

	public int getAvcLevel()
	{
		return avcLevel;
	}

	public void setAvcLevel(int avcLevel)
	{
		this.avcLevel = avcLevel;
	}

	public int getAvcProfile()
	{
		return avcProfile;
	}

	public void setAvcProfile(int avcProfile)
	{
		this.avcProfile = avcProfile;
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
	
	public TimedTextRequest getCaptionRequest()
	{
		return timedTextRequest;
	}
	
	public void setCaptionRequest(TimedTextRequest timedTextRequest)
	{
		this.timedTextRequest = timedTextRequest;
	}
	
	public int getAudioBitrate() 
	{
		return audioBitrate;
	}
	
	public void setAudioBitrate(int audioBitrate) 
	{
		this.audioBitrate = audioBitrate;
	}
	
	public int getVideoBitrate() 
	{
		return videoBitrate;
	}
	
	public void setVideoBitrate(int videoBitrate) 
	{
		this.videoBitrate = videoBitrate;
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
		return vodTranscodeNGRP;
	}
	
	public void setVODTranscodeNGRP(String vodTranscodeNGRP)
	{
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}

	public byte[] getMetaDataBytes() 
	{
		return metaDataBytes;
	}

	public void setMetaDataBytes(byte[] metaDataBytes) 
	{
		this.metaDataBytes = metaDataBytes;
	}
}
