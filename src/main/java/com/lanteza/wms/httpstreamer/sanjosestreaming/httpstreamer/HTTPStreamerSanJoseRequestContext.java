package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerRequestContext;

/**
 * What one HDS request asks for (manifest, bootstrap or fragment), handed to modules'
 * onHTTPSanJoseStreamerRequest.
 */
public class HTTPStreamerSanJoseRequestContext implements IHTTPStreamerRequestContext
{
	private IHTTPRequest request = null;
	/**
	 * Request type code; it stays 0 until setRequestType is called, and the caller decides what
	 * each value means.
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
