package com.lanteza.wms.http;

import com.lanteza.wms.server.RtmpResponseMessage;

import java.io.OutputStream;

/**
 * IHTTPResponse over the server's response message: the headers, status code and body
 * are kept in the RtmpResponseMessage that the HostPort's handler writes to the socket.
 */
public class HTTPResponse implements IHTTPResponse
{
	protected RtmpResponseMessage resp = null;
	/**
	 * This flag is only stored. Whether a body is sent depends on whoever reads isHeadResponse.
	 */
	protected boolean headResponse = false;
	
	/**
	 * This leaves resp null, so every delegating method throws NullPointerException until resp is
	 * assigned.
	 */
	public HTTPResponse()
	{
	}
	
	public HTTPResponse(RtmpResponseMessage resp)
	{
		this.resp = resp;
		resp.initHeadersHTTP();
	}
	
	public RtmpResponseMessage getRTMPResponse()
	{
		return resp;
	}
	
	@Override
	public void setHeader(String name, String value)
	{
		resp.setHeader(name, value);
	}
	
	@Override
	public void removeHeader(String name)
	{
		resp.removeHeader(name);
	}
	
	@Override
	public void setResponseCode(int responseCode)
	{
		resp.setResponseCode(responseCode);
	}
	
	@Override
	public OutputStream getOutputStream()
	{
		return resp.getOutputStream();
	}
	
	@Override
	public int getHeaderSize()
	{
		return resp.getHeaderSize();
	}
	
	@Override
	public void setHeadResponse(boolean headResponse)
	{
		this.headResponse = headResponse;
	}
	
	@Override
	public boolean isHeadResponse()
	{
		return headResponse;
	}
}
