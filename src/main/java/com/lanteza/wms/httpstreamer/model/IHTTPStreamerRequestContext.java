package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.http.IHTTPRequest;

/**
 * What one HTTP streamer request asks for, handed to modules' onHTTPStreamerRequest.
 */
public interface IHTTPStreamerRequestContext
{
	/**
	 * The HTTP request being answered, with its headers and query string.
	 */
	public IHTTPRequest getRequest();
	
	public int getRequestType();
}
