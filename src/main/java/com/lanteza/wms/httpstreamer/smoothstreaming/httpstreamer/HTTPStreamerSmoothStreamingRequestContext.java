package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerRequestContext;

/**
 * What one Smooth Streaming request asks for (manifest, media fragment or data fragment), handed
 * to modules' onHTTPSmoothStreamingStreamerRequest.
 */
public class HTTPStreamerSmoothStreamingRequestContext implements IHTTPStreamerRequestContext
{
	private IHTTPRequest request = null;
	/**
	 * 0 until setRequestType is called; the value says whether this is a manifest, media fragment
	 * or data fragment request.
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
