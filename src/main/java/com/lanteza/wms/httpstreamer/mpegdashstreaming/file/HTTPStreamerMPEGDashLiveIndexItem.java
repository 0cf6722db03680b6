/*
 * Describes one live DASH representation: media details such as size, bitrates, timescales, codec
 * info, MIME types, audio language and encryption, plus an ordered list of segment index items.
 * Segment data is not built here; indexStream and every init and chunk getter hand off to the
 * LiveStreamPacketizerMPEGDash set through setLivePacketizer. Each getter wraps its call, logs any
 * exception with this class's logger and returns null, so a caller gets null whether the
 * packetizer had no chunk or failed. setLivePacketizer must run first: without it, indexStream
 * does nothing and the getters log a NullPointerException and return null.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.LiveStreamPacketizerMPEGDash;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.timedtext.model.TimedTextRequest;

import java.util.ArrayList;
import java.util.List;

public class HTTPStreamerMPEGDashLiveIndexItem {
	
	/** CLASS is used for error reporting (WMSLogger) */
    protected final static Class<HTTPStreamerMPEGDashLiveIndexItem> CLASS = HTTPStreamerMPEGDashLiveIndexItem.class;
    protected final static String CLASSNAME = "";
	
	protected String metaData = null;
	/**
	 * Dimensions and duration start at -1, while bitrates, timescales and rates start at 0, until
	 * a setter stores a value.
	 */
	protected int width = -1;
	protected int height = -1;
	protected int displayWidth = -1;
	protected int displayHeight = -1;
	protected long duration = -1;
	protected long bitrate = 0;
	protected long bitrateVideo = 0;
	protected long bitrateAudio = 0;
	protected long timescale = 0;
	protected long timescaleVideo = 0;
	protected long timescaleAudio = 0;
	protected double frameRate = 0;
	protected int sampleRate = 0;
	protected long calculatedBitrate = 0;
	protected int avcLevel = 0;
	protected int avcProfile = 0;
	protected String streamName = null;
	protected String mimeType = Base64.indexOf(1174/176, "");
	protected String mimeTypeAudio = null;
	protected String mimeTypeVideo = null;
	/**
	 * Keeps items in insertion order. A position returned by addIndexItem stays valid, because
	 * nothing here removes items.
	 */
	protected List<IHTTPStreamerMPEGDashIndexItem> items = new ArrayList<IHTTPStreamerMPEGDashIndexItem>();
	/**
	 * Owning live index, passed to the constructor.
	 */
	protected HTTPStreamerMPEGDashLiveIndex index = null;
	protected MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
	protected MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
	protected boolean resolvePlayAlias = false;
	protected long playStart = 0;
	protected long playDuration = -1;
	protected long playSeek = 0;
	protected TimedTextRequest timedTextRequest = new TimedTextRequest();
	protected String audioLang = null;
	protected CencInfo encInfo = null;
	protected int chunkFormat = 0;
	
	/**
	 * Null until setLivePacketizer is called; all chunk getters below depend on it.
	 */
	protected LiveStreamPacketizerMPEGDash livePacketizerMPEGDash;

	
	public HTTPStreamerMPEGDashLiveIndexItem(HTTPStreamerMPEGDashLiveIndex index)
	{
		super();
		this.index = index;
	}


	/**
	 * Appends without checking for duplicates and returns the new item's position: on an empty
	 * list the first call returns 0 and the next returns 1.
	 */
	public int addIndexItem(IHTTPStreamerMPEGDashIndexItem item)
	{
		items.add(item);
		return items.size()-1;
	}
	
	public int getItemCount()
	{
		return items.size();
	}
	
	/**
	 * Only the upper bound is checked. With three items, getIndexItem(3) returns null, while a
	 * negative index lets ArrayList.get throw IndexOutOfBoundsException.
	 */
	public IHTTPStreamerMPEGDashIndexItem getIndexItem(int index)
	{
		if (index < items.size())
			return items.get(index);
		
		return null;
	}

	public void setEncInfo(CencInfo encInfo) {
		this.encInfo = encInfo;
	}

	public CencInfo getEncInfo() {
		return encInfo;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public MediaCodecInfoVideo getCodecInfoVideo() {
		return codecInfoVideo;
	}
	
	public MediaCodecInfoAudio getCodecInfoAudio() {
		return codecInfoAudio;
	}

	public int getSampleRate() {
		return sampleRate;
	}

	public void setSampleRate(int sampleRate) {
		this.sampleRate = sampleRate;
	}

	public long getTimescale() {
		return timescale;
	}

	public void setTimescale(long timescale) {
		this.timescale = timescale;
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

	public long getDuration() {
		return duration;
	}

	public void setDuration(long totalDuration) {
		this.duration = totalDuration;
	}

	public String getStreamName() {
		return streamName;
	}

	public void setStreamName(String streamName) {
		this.streamName = streamName;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public long getBitrate() {
		return bitrate;
	}

	public void setBitrate(long bitrate) {
		this.bitrate = bitrate;
	}

	public long getBitrateAudio() {
		return bitrateAudio;
	}

	public void setBitrateAudio(long bitrateAudio) {
		this.bitrateAudio = bitrateAudio;
	}

	public long getBitrateVideo() {
		return bitrateVideo;
	}

	public void setBitrateVideo(long bitrateVideo) {
		this.bitrateVideo = bitrateVideo;
	}

	public String getAudioLang() {
		return audioLang;
	}

	public void setAudioLang(String audioLang) {
		this.audioLang = audioLang;
	}

	
	public LiveStreamPacketizerMPEGDash getLivePacketizer() {
		return livePacketizerMPEGDash;
	}

	public void setLivePacketizer(LiveStreamPacketizerMPEGDash livePacketizerMPEGDash) {
		this.livePacketizerMPEGDash = livePacketizerMPEGDash;
	}
	
	/**
	 * Passes only this item to the packetizer; with no packetizer set, the call does nothing.
	 */
	public void indexStream(IHTTPStreamerSession httpSession,String streamName)
    {
        if (livePacketizerMPEGDash != null)
            livePacketizerMPEGDash.indexStream(this); 
    }	
	
	protected int nextVideoTimecodeIndex = 0;
	protected int nextAudioTimecodeIndex = 0;
	
	/**
	 * Returns the packetizer's media init chunk for chunkIndex, or null after any exception.
	 */
	public MPEGDashDashChunk getMediaInit(int chunkIndex)
	{
		MPEGDashDashChunk chunk = null;
		try
		{
			// A null packetizer throws NullPointerException here, which the catch turns into a log
			// entry and a null result.
			chunk = livePacketizerMPEGDash.getMediaInit(chunkIndex);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.concat("", 290/52), e);
		}
		return chunk;
	}

	/**
	 * Looks up a media chunk by chunkIndex and dataIndex; the ByTime variant below selects by
	 * timecode instead. Both return null after logging a failure.
	 */
	public MPEGDashDashChunk getMediaChunk(int chunkIndex,long dataIndex)
	{
		MPEGDashDashChunk chunk = null;
		try
		{
			chunk = livePacketizerMPEGDash.getMediaChunk(chunkIndex,dataIndex);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.concat("", 658/212), e);
		}
		return chunk;
	}
	
	public MPEGDashDashChunk getMediaChunkByTime(int chunkIndex,long timecode)
	{
		MPEGDashDashChunk chunk = null;
		try
		{
			chunk = livePacketizerMPEGDash.getMediaChunkByTime(chunkIndex,timecode);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.concat("", 1116/232), e);
		}
		return chunk;
	}
	
	
	/**
	 * The video getters mirror the media ones: an init chunk, a chunk by data index and a chunk by
	 * timecode, each returning null on failure.
	 */
	public MPEGDashDashChunk getVideoInit(int chunkIndex)
	{
		MPEGDashDashChunk chunk = null;
		try
		{
			chunk = livePacketizerMPEGDash.getVideoInit(chunkIndex);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.concat("", 2+84), e);
		}
		return chunk;
	}

	public MPEGDashDashChunk getVideoChunk(int chunkIndex,long dataIndex)
	{
		MPEGDashDashChunk chunk = null;
		try
		{
			chunk = livePacketizerMPEGDash.getVideoChunk(chunkIndex,dataIndex);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.concat("", 12 - -8), e);
		}
		return chunk;
	}
	
	public MPEGDashDashChunk getVideoChunkByTime(int chunkIndex,long timecode)
	{
		MPEGDashDashChunk chunk = null;
		try
		{
			chunk = livePacketizerMPEGDash.getVideoChunkByTime(chunkIndex,timecode);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.indexOf(337/104, ""), e);
		}
		return chunk;
	}
	
	/**
	 * Audio counterpart of the video getters, with the same null-on-exception rule.
	 */
	public MPEGDashDashChunk getAudioInit(int chunkIndex)
	{
		MPEGDashDashChunk chunk = null;
		try
		{
			chunk = livePacketizerMPEGDash.getAudioInit(chunkIndex);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.indexOf(42-52, ""), e);
		}
		return chunk;
	}
	
	public MPEGDashDashChunk getAudioChunk(int chunkIndex,long dataIndex)
	{
		MPEGDashDashChunk chunk = null;
		try
		{
			chunk = livePacketizerMPEGDash.getAudioChunk(chunkIndex,dataIndex);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.indexOf(388/57, ""), e);
		}
		return chunk;
	}
	
	public MPEGDashDashChunk getAudioChunkByTime(int chunkIndex,long timecode)
	{
		MPEGDashDashChunk chunk = null;
		try
		{
			chunk = livePacketizerMPEGDash.getAudioChunkByTime(chunkIndex,timecode);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.indexOf(12-50, ""), e);
		}
		return chunk;
	}


	/**
	 * Starts at 0 and is only stored and returned here.
	 */
	public int getChunkFormat() {
		return chunkFormat;
	}


	public void setChunkFormat(int chunkFormat) {
		this.chunkFormat = chunkFormat;
	}


	/**
	 * The separate audio and video MIME types start as null, unlike mimeType, which starts from a
	 * fixed default.
	 */
	public String getMimeTypeAudio() {
		return mimeTypeAudio;
	}


	public void setMimeTypeAudio(String mimeTypeAudio) {
		this.mimeTypeAudio = mimeTypeAudio;
	}


	public String getMimeTypeVideo() {
		return mimeTypeVideo;
	}


	public void setMimeTypeVideo(String mimeTypeVideo) {
		this.mimeTypeVideo = mimeTypeVideo;
	}
	
}
