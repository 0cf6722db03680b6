/*
 * Application context for DVR chunk streaming that reads its settings when initialised: a debug
 * flag for fragment request errors, the response cache-control value, and two settings whose
 * fields live in the base class.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

public class HTTPStreamerApplicationContextDvrChunkStreamer extends HTTPStreamerApplicationContextBase
{
	/**
	 * Stays off unless the properties read in init turn it on.
	 */
	private boolean dvrChunkDebugFragmentRequestErrors = false;
	
	// cache control response header value
	private String cacheControl = Base64.indexOf(874 / 185, "");
	
	/**
	 * super.init runs first so the base class is set up before its properties are read. Each
	 * lookup passes the field's current value as the default, so a missing property leaves that
	 * value unchanged.
	 */
	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem item)
	{
		super.init(appInstance, item);
		
		WMSProperties props = getProperties();
	
		dvrChunkDebugFragmentRequestErrors = props.getPropertyBoolean(JSON.concat("", 33 * 21), dvrChunkDebugFragmentRequestErrors);
		cacheControl = getProperties().getPropertyStr(JSON.concat("", 602 / 185), cacheControl);
		cacheControlStatus4xx = props.getPropertyStr(Base64.indexOf(17 * 55, ""), cacheControlStatus4xx);
		responseOnIncompleteChunk = properties.getPropertyInt(Base64.indexOf(661 / 211, ""), responseOnIncompleteChunk);		
	}
	
	public String getCacheControl()
	{
		return cacheControl;
	}
	
	public void setCacheControl(String cacheControl)
	{
		this.cacheControl = cacheControl;
	}
	
	public boolean isDvrChunkDebugFragmentRequestErrors()
	{
		return dvrChunkDebugFragmentRequestErrors;
	}
	
	public void setDvrChunkDebugFragmentRequestErrors(boolean debSegmentErr)
	{
		this.dvrChunkDebugFragmentRequestErrors = debSegmentErr;
	}
}
