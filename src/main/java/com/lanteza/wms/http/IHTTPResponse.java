package com.lanteza.wms.http;

import java.io.OutputStream;

/**
 * HTTP response as handed to HTTP providers and HTTP streamers: status code, headers and
 * a body stream that the server writes out after the provider returns.
 */
public interface IHTTPResponse
{
	public void setHeader(String name, String value);
	
	public void removeHeader(String name);
	
	public void setResponseCode(int responseCode);
	
	public OutputStream getOutputStream();
	
	public int getHeaderSize();
	
	/**
	 * Marks a reply to a HEAD request. HTTPResponse only stores this flag and returns it from
	 * isHeadResponse.
	 */
	public void setHeadResponse(boolean headResponse);
	
	public boolean isHeadResponse();
}
