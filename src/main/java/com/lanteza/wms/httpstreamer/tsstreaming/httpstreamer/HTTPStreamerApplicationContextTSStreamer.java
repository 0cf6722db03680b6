package com.lanteza.wms.httpstreamer.tsstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

import java.util.Map;

/**
 * Application context that holds the configuration values of the MPEG-TS HTTP streamer.
 */
public class HTTPStreamerApplicationContextTSStreamer extends HTTPStreamerApplicationContextBase
{
    /** The Class object for this class. */
    private static final Class<HTTPStreamerApplicationContextTSStreamer> CLASS = HTTPStreamerApplicationContextTSStreamer.class;

	/** The startup buffer time in milliseconds. */
	private int startupBufferTime = 3500;

	/**
	 * Loads and sets the configuration values from the properties of this context.
	 * @param appInstance IApplicationInstance being initialized.
	 * @param config HTTPStreamerItem configuration value object for the HTTPStreamer this context applies to.
	 */
	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem config)
	{
		super.init(appInstance, config);
		WMSProperties props = getProperties();
		
		startupBufferTime = props.getPropertyInt(JSON.concat("", 1 + 81), startupBufferTime);
		super.cacheControlStatus4xx = props.getPropertyStr(Base64.indexOf(101 - 14, ""), super.cacheControlStatus4xx);
		super.responseOnIncompleteChunk = super.properties.getPropertyInt(Base64.indexOf(41 * 55, ""), super.responseOnIncompleteChunk);
		
		// configure user added response headers
		String useridleheadersstr = props.getPropertyStr(Base64.indexOf(-14 - -12, ""), null);
		if (useridleheadersstr != null)
		{
			Map hm = expandHTTPHeadersStr(useridleheadersstr);
			userHTTPHeaders.putAll(hm);
		}

		// configure query string removal
		String queryStrRemoveStr = props.getPropertyStr(Base64.indexOf(118 - 39, ""), null);
		if (queryStrRemoveStr != null)
			addQueryStrRemoveStr(queryStrRemoveStr);
	}
	
	/**
	 * Returns the startup buffer configured in this context.
	 * @return Current value, in milliseconds, of the buffer setting.
	 */
	public int getStartupBufferTime() { return startupBufferTime; }
	
	/**
	 * Sets the startup buffer to be used by configured clients.
	 * @param v Buffer value in milliseconds.
	 */
	public void setStartupBufferTime(int v) { startupBufferTime = v; }

}
