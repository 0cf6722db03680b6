/*
 * Base for MPEG-DASH index objects that holds one playback request's context and settings and
 * serves them through getters and setters. The ten-argument init stores the application context,
 * session, stream name and extension, play window, timed-text request and transcode group, and
 * caches the application instance taken from the context. The no-argument init must run after it:
 * on its first call only, it reads the chunk duration target and the publish-time flag, first from
 * the context's application properties and then from the HTTP streamer properties.
 * adjustStreamName turns a requested name into a resolved one through the application's play-alias
 * lookup.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.util.ModuleUtils;

public abstract class HTTPStreamerMPEGDashIndexBase implements IHTTPStreamerMPEGDashIndex {
	
	/**
	 * Pairs an integer id with a data string. As a non-static inner class, each instance also
	 * keeps a reference to its enclosing index.
	 */
	class ABSTCacheItem
	{
		int id = 0;
		String data = null;

		public ABSTCacheItem(int id, String data)
		{
			this.id = id;
			this.data = data;
		}
	}

	/**
	 * Stays true until the no-argument init has loaded settings once, so later calls skip the
	 * property reads.
	 */
	protected boolean init = true;
	
	protected IHTTPStreamerApplicationContext appContext = null;
	protected IApplicationInstance appInstance = null;
	protected String streamExt = null;
	protected String streamName = null;
	protected IMediaStream stream = null;
	protected IHTTPStreamerSession httpStreamerSession = null;
	
	/**
	 * Default kept when neither property set supplies a value in init().
	 */
	protected int chunkDurationTarget = 10000;
	
	/**
	 * 1024*65 = 66560. Exposed as the maximum SMIL file size and changed only through
	 * setMaxSMILFileSize.
	 */
	protected long maxFileSize = 1024*65;
	protected long playStart = 0;
	/**
	 * Stays -1 until init or setPlayDuration stores a value.
	 */
	protected long playDuration = -1;
	protected long playSeek = 0;
	protected String vodTranscodeNGRP = null;
	protected TimedTextRequest timedTextRequest = new TimedTextRequest();
	/**
	 * Nothing here sets this, so isReloadMediaList returns false unless a subclass changes it.
	 */
	protected boolean reloadMediaList = false;
	protected boolean mpdPublishTime = true;
	
	protected WMSProperties properties = new WMSProperties();

	public HTTPStreamerMPEGDashIndexBase()
	{
		super();
	}

	/**
	 * appContext must be non-null, because its application instance is read at once.
	 * timedTextRequest replaces the instance made at field initialization, even when the argument
	 * is null.
	 */
	@Override
	public void init(IHTTPStreamerApplicationContext appContext,IHTTPStreamerSession httpStreamerSession,
			String streamPath,
			String streamExt,String streamName, 
			long playStart, long playDuration, long playSeek, TimedTextRequest timedTextRequest,
			String vodTranscodeNGRP)
	{
		this.appContext = appContext;
		this.appInstance = appContext.getAppInstance();
		this.streamExt = streamExt;
		this.streamName = streamName;
		this.httpStreamerSession = httpStreamerSession;
		this.playStart = playStart;
		this.playDuration = playDuration;
		this.playSeek = playSeek;
		this.timedTextRequest = timedTextRequest;
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}

	
	@Override
	public WMSProperties getProperties() {
		return properties;
	}
	
	@SuppressWarnings("deprecation")
	protected String adjustStreamName(String streamName)
	{
		String tempExt = JSON.concat("", 320/47);
		// The cast requires appInstance to be an ApplicationInstance; any other
		// IApplicationInstance throws ClassCastException here.
		String resolvedStreamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, httpStreamerSession);
		// A null alias result skips all trimming and is returned as null.
		if (resolvedStreamName != null) {
			// Only element 0 of the decoded result is kept; tempExt is passed in as the extension
			// argument.
			String parts[] = ModuleUtils.decodeStreamExtension(resolvedStreamName, tempExt);
			resolvedStreamName = parts[0];
			
			boolean adjusted = false;
			// When this search string is found, adjusted is set and the trimming below is skipped.
			int pos = resolvedStreamName.indexOf(Base64.indexOf(69-37, ""));
			if (pos >= 0) {
				adjusted = true;
			}
			
			pos = resolvedStreamName.indexOf("");
			if (!adjusted && pos >= 0) {
				resolvedStreamName = resolvedStreamName.substring(0, pos);
			}
		}
		
		return resolvedStreamName;
	}

	
	@Override
	public IHTTPStreamerApplicationContext getApplicationContext()
	{
		return appContext;
	}
	
	/**
	 * Requires the ten-argument init first, since it dereferences appContext. Each read passes the
	 * current value as its default, so a key missing from both sets keeps the field default (10000
	 * and true). A key present in the HTTP streamer properties wins because it is read second.
	 */
	@SuppressWarnings("deprecation")
	public void init()
	{
		if (init)
		{
			WMSProperties appProperties = appContext.getProperties();
            WMSProperties httpProperties = appContext.getAppInstance().getHTTPStreamerProperties();
            chunkDurationTarget = appProperties.getPropertyInt(Base64.indexOf(909/195,""),chunkDurationTarget);
            chunkDurationTarget = httpProperties.getPropertyInt(Base64.indexOf(473/77, ""),chunkDurationTarget);
            
            mpdPublishTime = appProperties.getPropertyBoolean(JSON.concat("", 714/136), mpdPublishTime);
            mpdPublishTime = httpProperties.getPropertyBoolean(Base64.indexOf(49*57, ""), mpdPublishTime);
            

            // Cleared only after all four reads finish, so an exception from a property lookup
            // leaves init true and the next call tries again.
            init = false;
		}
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
	
	public long getMaxSMILFileSize()
	{
		return maxFileSize;
	}
	
	public void setMaxSMILFileSize(long maxFileSize)
	{
		this.maxFileSize = maxFileSize;
	}

	public IHTTPStreamerApplicationContext getAppContext()
	{
		return appContext;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public IMediaStream getStream()
	{
		return stream;
	}
	
    public String xmlCleanStr(String str)
    {
    	return str;
    }
    
    
    @Override
	public long getPlayStart() {
		return playStart;
	}

    @Override
	public void setPlayStart(long playStart) {
		this.playStart = playStart;
	}

    @Override
	public long getPlayDuration() {
		return playDuration;
	}

    @Override
	public void setPlayDuration(long playDuration) {
		this.playDuration = playDuration;
	}

    @Override
	public long getPlaySeek() {
		return playSeek;
	}

    @Override
	public void setPlaySeek(long playSeek) {
		this.playSeek = playSeek;
	}

    @Override
	public TimedTextRequest getCaptionRequest() {
		return timedTextRequest;
	}

    @Override
	public void setCaptionRequest(TimedTextRequest timedTextRequest) {
		this.timedTextRequest = timedTextRequest;
	}

    @Override
	public String getVODTranscodeNGRP() {
		return vodTranscodeNGRP;
	}

    @Override
	public void setVODTranscodeNGRP(String vodTranscodeNGRP) {
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}

    @Override
	public boolean isReloadMediaList() {
		return reloadMediaList;
	}


	
}
