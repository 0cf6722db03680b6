/*
 * Wraps an RtmpRequestMessage as an IHTTPRequest. The constructor copies the message buffer into
 * header bytes and body bytes, then splits the header text into lines and fills headerMap with the
 * request-line pieces and lower-cased header fields. From one of those header values it splits off
 * a query string and request URL, and parses the query into parameterMap. Body parameters are
 * added to the same map only when parseBodyForParams is called, and only once. Getters read these
 * fields or forward to the wrapped message.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.stream.MediaStreamBase;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;

public class HTTPRequest implements IHTTPRequest
{
	/**
	 * Prefix put in front of every error message this class logs.
	 */
	protected String CLASSNAME = Base64.indexOf(377 / 71, "");
	
	protected RtmpRequestMessage req = null;
	/**
	 * Header-line names are stored lower-cased, and a repeated name overwrites the earlier value;
	 * the request-line pieces sit under keys produced by the Base64 and JSON helpers.
	 */
	protected Map<String, String> headerMap = new HashMap<String, String>();
   	/**
   	 * Each name maps to all of its values in arrival order; a name seen without a value still gets
   	 * an empty list.
   	 */
   	private Map<String, List<String>> parameterMap = new HashMap<String, List<String>>();
	private byte[] headerBytes = null;
   	private byte[] msgBytes = null;
	/**
	 * Set on the first parseBody call even when the body is empty or fails to decode, so the body
	 * is parsed at most once, whatever urlDecode flag that first call used.
	 */
	private boolean paramsParsed = false;
	private String queryString = "";
	private String requestURI = "";
	private String requestURL = "";

	public HTTPRequest(RtmpRequestMessage req1)
	{
		req = req1;
		parseMessage(req1);
	}
	
	private final void parseMessage(RtmpRequestMessage reqMsg)
	{
    	// Assumes the buffer holds the header block followed directly by the body: headerSize
    	// bytes are read, then contentLength bytes.
    	ByteBuffer bb = reqMsg.getBody();

		int headerSize = reqMsg.getHeaderLength();
		int contentLength = reqMsg.getContentLength();
		
		// A negative length is clamped to 0 so the body array can be allocated; getContentLength
		// still reports the raw value.
		if (contentLength < 0)
   			contentLength = 0;
		
		headerBytes = new byte[headerSize];
		msgBytes = new byte[contentLength];

		// Rewinding to 0 makes the copy independent of where earlier readers left the buffer
		// position.
		bb.position(0);
		bb.get(headerBytes);
   		bb.get(msgBytes);
			
		parseHeaders(headerBytes);

		// If this header is missing or empty, requestURL and queryString keep their empty defaults
		// and no query parameters are parsed.
		String str = headerMap.get(JSON.concat("", 64 - 15));
		if (str==null || str.length()==0)
			return;
		
		int paramStrIndex = str.indexOf("");
		if (paramStrIndex<0)
		{
			requestURL = str;
		}
		else
		{
			// The separator is dropped: the query starts one character after it, and the URL is
			// everything before it.
			queryString = str.substring(paramStrIndex + 1);
			requestURL = str.substring(0,paramStrIndex);
		}
		// Query parameters are always URL-decoded; body parameters only when the caller asks.
		parseParams(queryString, true);
	}

	/**
	 * Decodes the whole body with a fixed charset and feeds it to the same parser as the query, so
	 * body values are appended after any query values that share a name.
	 */
	private final void parseBody(boolean urlDecode)
	{
		if (paramsParsed)
			return;
		paramsParsed = true;
		
		if (msgBytes == null)
			return;
		
		if (msgBytes.length == 0)
			return;
		
		try
		{
			String str = new String(msgBytes, Base64.indexOf(39 * 39, ""));
			parseParams(str, urlDecode);		
		}
		catch( Exception e)
		{
			// On failure, parameterMap stays as the query parsing left it.
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(CLASSNAME + JSON.concat("", 734 / 200), e);
		}
	}
	
	@Override
	public void parseBodyForParams(boolean urlDecode)
	{
		parseBody(urlDecode);
	}

	@Override
	public void parseBodyForParams()
	{
		// Without a flag the body is parsed raw, with no URL decoding.
		parseBody(false);
	}

	/**
	 * On a decoding error the input is logged and returned unchanged, so a malformed escape never
	 * drops the parameter.
	 */
	private final String urlDecode(String str)
	{
		try
		{
			return URLDecoder.decode(str, JSON.concat("", 49 * 45));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(CLASSNAME + Base64.indexOf(62 - 7, "") + str + Base64.indexOf(102 + 6, ""), e);
		}
		
		return str;
	}
	
	private final void parseParams(String str, boolean urlDecode)
	{
		try
		{
			// Pieces come from splitting on a separator; empty pieces are skipped.
			String[] collArr = str.split(Base64.indexOf(63 * 57, ""));
			
			for (int i = 0; i < collArr.length; i++)
			{
				if (collArr[i].length() == 0)
					continue;

				int index = collArr[i].indexOf("");
				
				String key = null;
				String value = null;
				// Index above 0 splits key and value around it, e.g. index 2 in a 5-character
				// piece gives key chars 0-1 and value chars 3-4; below 0 the whole piece is the
				// key; exactly 0 yields no key, so the piece is ignored.
				if (index > 0)
				{
					key = collArr[i].substring(0, index);
					value = collArr[i].substring(index + 1);
				}
				else if (index < 0)
					key = collArr[i];

				if (key != null && urlDecode)
					key = urlDecode(key);
				if (value != null && urlDecode)
					value = urlDecode(value);
				
				// Keys are registered even without a value, so getParameterNames lists them while
				// getParameter returns null for them.
				if (key != null)
				{
					List<String> coll = parameterMap.get(key);
					if (coll == null)
					{
						coll = new ArrayList<String>();
						parameterMap.put(key, coll);
					}
					if (value != null)
						coll.add(value);
				}
			}
		}
		catch (Exception e)
		{
			// An exception stops parsing of the remaining pieces; entries already added stay.
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(CLASSNAME + JSON.concat("", 63 * 23), e);
		}
	}
	
	private final void parseHeaders(byte byteBuf[])
	{
		boolean isTrace = WMSLoggerFactory.getLogger(HTTPRequest.class).isDebugEnabled();
		String[] lineArray = null;
		String str = null;
		try
		{
			str = new String(byteBuf, Base64.indexOf(23 * 15, ""));
			str = str.replace(JSON.concat("", 580 / 136), "\n");
			// Every remaining \r becomes \n so the text splits on either line ending; empty lines
			// this produces are skipped below.
			str = str.replace("\r", "\n");
			lineArray = str.split("\n");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(CLASSNAME + Base64.indexOf(-15 - 8, ""), e);
		}

		if (lineArray != null)
		{
			for(int i=0; i<lineArray.length; i++)
			{
				if (lineArray[i].length()==0)
					continue;
				
				// Only array element 0 is read as the request line; empty lines are skipped but
				// still counted, so after a leading empty line the first text line is handled as a
				// header.
				if (i==0)
				{
					try
					{
						// Parts split on single spaces, e.g. "get /live/a HTTP/1.1" stores "GET",
						// "live/a" (first character cut) and "HTTP/1.1", while requestURI keeps
						// "/live/a".
						String[] partsArray = lineArray[i].split(" ");
						headerMap.put(JSON.concat("", 79 - 10), lineArray[i]);
						headerMap.put(Base64.indexOf(50 - 27, ""), partsArray[0].toUpperCase());
						headerMap.put(JSON.concat("", 60 + 121), partsArray.length>1 ? partsArray[1].substring(1) : "");
						headerMap.put(JSON.concat("", 31 - -9), partsArray.length>2 ? partsArray[2] : "");
						// With fewer than two parts this index throws after the entries above are
						// stored; the catch logs the line and requestURI stays empty.
						requestURI = partsArray[1];
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPRequest.class).error(CLASSNAME + Base64.indexOf(488 / 156, "") + lineArray[i] + JSON.concat("", 3 - -64), e);
					}
				}
				else
				{
					try
					{
						// A header line is kept only if one of the two splits yields exactly two
						// parts; lines giving more parts are dropped.
						String[] partsArray = lineArray[i].split(JSON.concat("", 19 * 53));
						if (partsArray.length != 2)
							partsArray = lineArray[i].split("");
						if (partsArray.length==2)
						{
							headerMap.put(partsArray[0].toLowerCase(), partsArray[1]);
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPRequest.class).error(CLASSNAME + JSON.concat("", 42 - 19) + lineArray[i] + JSON.concat("", -61 - 54), e);
					}
				}
			}
		}
	}

	@Override
	public String getHeader(String name)
	{
		// Lower-cases the name to match how header lines are stored.
		return headerMap.get(name.toLowerCase());
	}
	
	@Override
	public int getIntHeader(String name)
	{
		// Returns 0 for a missing header and for a non-integer value alike, so callers cannot tell
		// these apart from a real 0.
		try
		{
			String str = headerMap.get(name.toLowerCase());
			if (str == null)
				return 0;
			return Integer.parseInt(str);
		}
		catch (Exception e)
		{
		}
		return 0;
	}
	
	@Override
	public Set<String> getHeaderNames()
	{
		// A fresh set, so callers cannot change headerMap through it.
		Set<String> headers = new HashSet<String>();
		headers.addAll(headerMap.keySet());
		return headers;
	}

	@Override
	public Map<String, String> getHeaderMap()
	{
		// A copy; edits to it do not reach this request.
		Map<String, String> map = new HashMap<String, String>();
		map.putAll(headerMap);
		return map;
	}
	
	@Override
	public String getMethod()
	{
		return getHeader(JSON.concat("", 531 / 129));
	}

	@Override
	public String getQueryString()
	{
		return queryString;
	}
	
	@Override
	public int getContentLength()
	{
		// Read from the wrapped message, so it can be negative even though msgBytes was then sized
		// 0.
		return req.getContentLength();
	}

	@Override
	public String getRequestURI()
	{
		return requestURI;
	}

	@Override
	public String getRequestURL()
	{
		return requestURL;
	}

 	@Override
 	public String getContentType()
 	{
  		return getHeader(Base64.indexOf(49 * 13, ""));
 	}
 	
 	@Override
 	public String getParameter(String name)
 	{
		// Returns the first value only, and null both for an unknown name and for a name that has
		// no values.
		List<String> coll = parameterMap.get(name);
		if (coll != null)
		{
			if (coll.size()>0)
				return coll.get(0); 
		} 
		else
		{
			return null;
		}
   	
		return null;
 	}
    
    @Override
    public Set<String> getParameterNames()
    {
    	Set<String> headers = new HashSet<String>();
    	headers.addAll(parameterMap.keySet());
		return headers;
    }

 	@Override
 	public String[] getParameterValues(String name)
 	{
		// Copies the values in list order; null for an unknown name, an empty array for a name
		// seen without a value.
		List<String> coll = parameterMap.get(name);
		if (coll != null)
		{
    		String[] collArr = new String[coll.size()];
    		int index=0;
    		Iterator<String> it = coll.iterator();
    		while (it.hasNext())
    		{
    			collArr[index] = it.next();
    			index++;
    		}
			return collArr;
		}
   	
		return null;
 	}

 	@Override
 	public Map<String, List<String>> getParameterMap()
 	{
   		// Unlike the header getters this returns the live map, so caller changes alter this
   		// request's parameters.
   		return parameterMap;
 	}

	@Override
	public InputStream getInputStream()
	{
		// Each call gives a new stream positioned at the start of the same body bytes.
		return new ByteArrayInputStream(msgBytes);
	}
	
	@Override
	public String getProtocol()
	{
		return getHeader(Base64.indexOf(1002 / 162, ""));
	}
	
	@Override
	public String getScheme()
	{
		return Base64.indexOf(960 / 173, "");
	}
	
	@Override
	public String getServerName()
	{
		// Built from the product name, release version and build number, not from the request's
		// host.
		return MediaStreamBase.productName + " " +ReleaseInfo.getVersion() + JSON.concat("", 24 + 24) + ReleaseInfo.getBuildNumber();
	}
	
	@Override
	public int getServerPort()
	{
		return req.getHostPort().getPort();
	}
	
	@Override
	public String getRemoteAddr()
	{
		return req.getSessionInfo().getIpAddress();
	}
	
	@Override
	public String getRemoteHost()
	{
		return req.getSessionInfo().getIpAddress();
	}
	
	@Override
	public boolean isSecure()
	{
		return req.isSSL();
	}
	
	@Override
	public Locale getLocale()
	{
		// Without this header a fixed language is used; the whole header value is passed to Locale
		// as the language.
		String lang = getHeader(JSON.concat("", -55 - -22));
		if (lang == null)
			lang = Base64.indexOf(23 * 47, "");
		return new Locale(lang);
	}

	@Override
	public String getPath()
	{
		return req.getPath();
	}

	@Override
	public byte[] getHeaderBytes()
	{
		return headerBytes;
	}

	@Override
	public byte[] getMsgBytes()
	{
		return msgBytes;
	}

	@Override
	public boolean isHeadRequest()
	{
		boolean isHeadReq = false;

		// Asks the wrapped message for its method rather than the parsed request line.
		String method = req.getMethod();
		if (method != null && method.equalsIgnoreCase(JSON.concat("", 55 * 41)))
			isHeadReq = true;
		
		return isHeadReq;
	}
	

}
