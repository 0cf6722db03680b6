package com.lanteza.wms.http;

import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * HTTP request as handed to HTTP providers and HTTP streamers. Header names are kept in
 * lower case; the request line parts are stored as pseudo headers.
 */
public interface IHTTPRequest
{
	/**
	 * Reads form parameters from the body so getParameter can return them. urlDecode chooses
	 * whether their values are URL-decoded.
	 */
	public void parseBodyForParams(boolean urlDecode);
	
	public void parseBodyForParams();
	
	/**
	 * Look up headers by their lower-case name.
	 */
	public String getHeader(String name);
	
	public int getIntHeader(String name);
	
	public Set<String> getHeaderNames();
	
	public Map<String, String> getHeaderMap();
	
	public String getMethod();
	
	public String getQueryString();
	
	public int getContentLength();
	
	public String getRequestURI();
	
	public String getRequestURL();
	
	public String getContentType();
	
	public String getParameter(String name);
	
	public Set<String> getParameterNames();
	
	public String[] getParameterValues(String name);
	
	public Map<String, List<String>> getParameterMap();
	
	public InputStream getInputStream();
	
	public String getProtocol();
	
	public String getScheme();
	
	public String getServerName();
	
	public int getServerPort();
	
	public String getRemoteAddr();
	
	public String getRemoteHost();
	
	public boolean isSecure();
	
	public Locale getLocale();
	
	public String getPath();
	
	public byte[] getHeaderBytes();
	
	public byte[] getMsgBytes();
	
	public boolean isHeadRequest();
}
