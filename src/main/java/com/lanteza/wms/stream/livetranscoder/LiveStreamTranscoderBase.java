/*
 * Base for live stream transcoders: init stores the stream name, transcoder name, application
 * instance and definition, and merges two property sets into the one WMSProperties that
 * getProperties returns. The rest of ILiveStreamTranscoder is left to subclasses.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;

public abstract class LiveStreamTranscoderBase implements ILiveStreamTranscoder
{
	protected String streamName = null;
	protected String transcoderName = null;
	protected IApplicationInstance appInstance = null;
	protected LiveStreamTranscoderItem liveStreamTranscoderItem = null;
	/**
	 * Created along with the object and only added to by init, so a second init call merges its
	 * keys over those of the first.
	 */
	protected WMSProperties properties = new WMSProperties();

	/**
	 * Reads properties from both liveStreamTranscoderItem and appInstance, so neither may be null.
	 */
	public void init(String streamName, IMediaStream stream, String transcoderName, IApplicationInstance appInstance, LiveStreamTranscoderItem liveStreamTranscoderItem)
	{
		this.streamName = streamName;
		this.transcoderName = transcoderName;
		this.appInstance = appInstance;
		this.liveStreamTranscoderItem = liveStreamTranscoderItem;

		// definition properties first, application's transcoder properties override them
		properties.putAll(liveStreamTranscoderItem.getProperties());
		properties.putAll(appInstance.getTranscoderProperties());
	}

	public String getStreamName()
	{
		return streamName;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
}
