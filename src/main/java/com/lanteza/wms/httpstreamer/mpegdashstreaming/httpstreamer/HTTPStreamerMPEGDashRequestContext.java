/*
 * Carries the HTTP request and an int request type as plain mutable fields, with no checks on
 * either.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer;

import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerRequestContext;

/**
 * What one MPEG-DASH request asks for (manifest or segment), handed to modules'
 * onHTTPMPEGDashStreamerRequest.
 */
public class HTTPStreamerMPEGDashRequestContext implements IHTTPStreamerRequestContext
{
	private IHTTPRequest request = null;
	/**
	 * Stays 0 until setRequestType is called, so a context that was never set reports 0.
	 */
	private int requestType = 0;

	public IHTTPRequest getRequest()
	{
		return request;
	}

	public void setRequest(IHTTPRequest request)
	{
		this.request = request;
	}

	public int getRequestType()
	{
		return requestType;
	}

	public void setRequestType(int requestType)
	{
		this.requestType = requestType;
	}
}
