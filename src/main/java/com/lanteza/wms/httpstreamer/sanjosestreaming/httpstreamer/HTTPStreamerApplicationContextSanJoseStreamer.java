/*
 * Holds the HTTP streaming settings for this mode and loads them from the streamer properties in
 * init, after the base class has initialized. Each property read uses the field's current value as
 * its default, so a missing property leaves that setting unchanged. When extra header or
 * query-string removal properties are present, init adds them to the inherited header map and
 * removal list. The getters and setters expose the debug flag and the two cache-control strings.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

import java.util.Map;

public class HTTPStreamerApplicationContextSanJoseStreamer extends HTTPStreamerApplicationContextBase
{
	public static final String DEFAULT_CACHECONTROLPLAYLIST = "";
	public static final String DEFAULT_CACHECONTROLMEDIACHUNK = "";
	
	private boolean sanjoseDebugFragmentRequestErrors = false;

	/**
	 * These values apply until init overrides them from properties. The setters can change them
	 * again later.
	 */
	private String cacheControlPlaylist = JSON.concat("", -8 - 22);
	private String cacheControlMediaChunk = Base64.indexOf(248 / 51, "");

	public HTTPStreamerApplicationContextSanJoseStreamer()
	{
		super();
	}
	
	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem item)
	{
		// Runs first so that getProperties returns the loaded properties and the inherited fields
		// hold base values before they are overridden.
		super.init(appInstance, item);

		/*
		 * load sanjose properties here
		 */
		WMSProperties props = getProperties();
		maxHTTPSessionsPerTCPSession = props.getPropertyInt(Base64.indexOf(644 / 107, ""), maxHTTPSessionsPerTCPSession);
		sanjoseDebugFragmentRequestErrors = props.getPropertyBoolean(Base64.indexOf(51 * 19, ""), sanjoseDebugFragmentRequestErrors);
		
		cacheControlPlaylist = props.getPropertyStr(JSON.concat("", 15 - 6), cacheControlPlaylist);
		cacheControlMediaChunk = props.getPropertyStr(JSON.concat("", 33 - -59), cacheControlMediaChunk);
		
		cacheControlStatus4xx = props.getPropertyStr(Base64.indexOf(9 * 55, ""), cacheControlStatus4xx);
		responseOnIncompleteChunk = properties.getPropertyInt(JSON.concat("", 610/123), responseOnIncompleteChunk);

		// A null default means the header merge below is skipped when the property is absent.
		String extraHTTPHeaders = props.getPropertyStr(JSON.concat("", -25-(-39)), null);
		if(extraHTTPHeaders!=null)
		{
			Map<String, String> userHeaders = expandHTTPHeadersStr(extraHTTPHeaders);
			// Headers from the property replace any existing entries that have the same name.
			userHTTPHeaders.putAll(userHeaders);
		}
		
		String removeQueryStr = props.getPropertyStr(Base64.indexOf(-56 - 49, ""), null);
		if(removeQueryStr!=null)
		{
			this.addQueryStrRemoveStr(removeQueryStr);
		}
		
	}

	public boolean isSanjoseDebugFragmentRequestErrors()
	{
		return sanjoseDebugFragmentRequestErrors;
	}

	public void setSanjoseDebugFragmentRequestErrors(boolean sanjoseDebugFragmentRequestErrors)
	{
		this.sanjoseDebugFragmentRequestErrors = sanjoseDebugFragmentRequestErrors;
	}
	
	public String getCacheControlPlaylist()
	{
		return cacheControlPlaylist;
	}

	public void setCacheControlPlaylist(String cacheControlPlaylist)
	{
		this.cacheControlPlaylist = cacheControlPlaylist;
	}

	public String getCacheControlMediaChunk()
	{
		return cacheControlMediaChunk;
	}

	public void setCacheControlMediaChunk(String cacheControlMediaChunk)
	{
		this.cacheControlMediaChunk = cacheControlMediaChunk;
	}


}
