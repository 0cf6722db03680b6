package com.lanteza.wms.timedtext.live.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.timedtext.model.ITimedTextContext;

/**
 * The live stream a live timed text provider takes its captions from.
 */
public class TimedTextLiveContext implements ITimedTextContext
{
	/**
	 * Both fields are public and may be null. LiveCaptionProviderOnTextData checks appInstance
	 * before reading properties.
	 */
	public IApplicationInstance appInstance = null;
	public String streamName = null;

	public TimedTextLiveContext(IApplicationInstance appInstance, String streamName)
	{
		this.appInstance = appInstance;
		this.streamName = streamName;
	}

	@Override
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
}
