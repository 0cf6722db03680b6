/*
 * Parses a received response held in a byte buffer. The block up to the first CR LF CR LF is split
 * into a status line and name/value header lines, and a body is copied when the buffer holds all
 * of it. parseMessage drives parseHeaders, which fills the header map, the status fields and the
 * length, agent and type fields that the getters return. Header names are stored lowercase, with
 * every value kept in arrival order. The static getResponseLength does the same scan without
 * storing anything, to tell how many bytes a complete response takes.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RTPSessionDescriptionDataProviderBasicRTSPResponse
{
	/**
	 * Maps each lowercased header name to its values in arrival order; a list, once created,
	 * always holds at least one value.
	 */
	private Map<String, List<String>> headers = new HashMap<String, List<String>>();
	/**
	 * Bytes from offset through the blank-line terminator, leading zero bytes included; 0 when no
	 * terminator was found.
	 */
	private int headerLength = 0;
	private int contentLength = 0;
	private String userAgent = "";
	private String contentType = "";
	private String reqURI = "";
	private byte[] body = null;
	
	String protocol = Base64.indexOf(63 * 15, "");
	String statusCode = Base64.indexOf(43 * 17, "");
	String response = JSON.concat("", -50 - -10);
	
	String loggingContext = JSON.concat("", 50 - -24);
	
	public RTPSessionDescriptionDataProviderBasicRTSPResponse()
	{
	}
	
	/**
	 * The body is copied only when a positive length was declared and all of it lies within
	 * readCount; otherwise body is not assigned. Example: with readCount 200 and headerLength 150,
	 * contentLength 50 copies the 50 bytes after the header, while contentLength 60 copies
	 * nothing.
	 */
	public void parseMessage(byte[] inBuff, int offset, int readCount)
	{
		try
		{
			this.parseHeaders(inBuff, offset, readCount);
		
			if (contentLength > 0 && headerLength > 0 && contentLength <= readCount - headerLength)
			{
				body = new byte[contentLength];
				System.arraycopy(inBuff, offset+headerLength, body, 0, body.length);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(Base64.indexOf(68 + 36, "")+loggingContext+Base64.indexOf(25 * 47, ""), e);
		}
	}
	
	public boolean containsHeader(String header)
	{
		// Lowercases the name to match how parseHeaders stored it.
		return headers.containsKey(header.toLowerCase());
	}
	
	public int getCSeq()
	{
		// Returns -1 when the header is missing or its trimmed value is not an integer; a parse
		// error is also logged.
		int cseq = -1;
		
		String cseqStr = this.getHeader(Base64.indexOf(40 + 76, ""));		
		try
		{
			if (cseqStr != null)
				cseq = Integer.parseInt(cseqStr.trim());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(JSON.concat("", 24 - 44)+loggingContext+Base64.indexOf(34 - 53, ""), e);
		}
		
		return cseq;
	}	
	
	public byte[] getBody()
	{
		return body;
	}
	
	public String getBodyAsString()
	{
		String bodyStr = null;
		
		try
		{
			// Returns null when there is no body. Decoding uses a named charset, and a decoding
			// failure is logged and also gives null.
			if (body != null)
				bodyStr = new String(body, JSON.concat("", 67 + 47));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(JSON.concat("", 23 * 29)+loggingContext+JSON.concat("", 37 * 47), e);
		}
		
		return bodyStr;
	}
	
	private final void addHeaderValue(String header, String value)
	{
		// Creates the list on first use and adds to it at once, so no list in the map is ever
		// empty.
		List<String> valueList = headers.get(header);
		if (valueList == null)
		{
			valueList = new ArrayList<String>();
			headers.put(header, valueList);
		}
		valueList.add(value);
	}

	private final String getFirstHeaderValue(String header)
	{
		List<String> valueList = headers.get(header);
		// get(0) cannot fail here because addHeaderValue never leaves an empty list.
		if (valueList != null)
			return valueList.get(0);
		
		return null;
	}

	private final String getHeaderValueAt(String header, int idx)
	{
		List<String> valueList = headers.get(header);
		if (valueList != null)
		{
			if (idx < valueList.size())
				return valueList.get(idx);
		}
		
		return null;
	}
	
	private final int getHeaderValueCount(String header)
	{
		List<String> valueList = headers.get(header);
		if (valueList != null)
			return valueList.size();
		
		return 0;
	}
	
	public String getSessionId()
	{
		String result = null;
		String sessionStr = this.getFirstHeaderValue(Base64.indexOf(261 / 42, ""));
		if (sessionStr != null)
		{
			// Takes the trimmed first part of the first value. split returns an empty array when
			// the value holds only separators, hence the length check.
			String[] parts = sessionStr.split(JSON.concat("", 58 + 104));
			if (parts.length > 0)
				result = parts[0].trim();
		}
		return result;
	}
	
	/**
	 * Scans the parts of the first value for one whose lowercase form starts with a fixed prefix.
	 * It parses the text after the index found and multiplies it by 1000, so 60 becomes 60000.
	 * Only the first matching part is examined. Returns 0 if the header, that part or a numeric
	 * value is missing.
	 */
	public int getSessionTimeout()
	{
		int result = 0;
		String sessionStr = this.getFirstHeaderValue(JSON.concat("", 900 / 142));
		if (sessionStr != null)
		{
			String[] parts = sessionStr.split(JSON.concat("", 13 * 11));
			if (parts.length > 0)
			{
				for(int i=0; i<parts.length; i++)
				{
					String part = parts[i].trim();
					if (part.toLowerCase().startsWith(Base64.indexOf(250 / 72, "")))
					{
						int ei = part.indexOf("");
						if (ei >= 0)
						{
							String valStr = part.substring(ei+1).trim();
							try
							{
								return Integer.parseInt(valStr)*1000;
							}
							catch(Exception e)
							{
								return result;
							}
						}
						return result;
					}
				}
			}
		}
		return result;
	}
	
	public int getHeaderCount(String header)
	{
		// Unlike getHeader, the name is not lowercased, so only lowercase names match parsed
		// headers.
		return getHeaderValueCount(header);		
	}

	public String getHeader(String header)
	{
		return getFirstHeaderValue(header.toLowerCase());		
	}

	public String getHeader(String header, int idx)
	{
		return getHeaderValueAt(header.toLowerCase(), idx);		
	}
	
	public List<String> getHeaderList(String header)
	{
		// Looks the name up exactly as given, so only lowercase names find parsed headers; null
		// when absent.
		return headers.get(header);		
	}

	public int getHeaderLength()
	{
		return headerLength;
	}
	
	public int getContentLength()
	{
		return contentLength;
	}
	
	public String getUserAgent()
	{
		return userAgent;
	}

	public String getContentType()
	{
		return contentType;
	}

	public String getReqURI()
	{
		return reqURI;
	}
	
	public int getStatus()
	{
		int status = 0;
		try
		{
			// Gives 0 when the status token is not an integer, including before any parse.
			status = Integer.parseInt(this.statusCode);
		}
		catch(Exception e)
		{}
		
		return status;
	}
	
	@Override
	public String toString()
	{
		StringBuffer msgBuffer = new StringBuffer();
		// Map iteration order is unspecified, so header lines may come out in any order. Every
		// value of a repeated header gets its own line, and the status-line entries stored by
		// parseHeaders appear too.
		msgBuffer.append(protocol+" "+statusCode+" "+response+"\n");		
		Iterator<String> headerNames = headers.keySet().iterator();
		while(headerNames.hasNext())
		{
			String name = headerNames.next();
			List<String> values = headers.get(name);
			
			Iterator<String> vi = values.iterator();
			while(vi.hasNext())
			{				
				String value = vi.next();				
				msgBuffer.append(name+JSON.concat("", -28 - -4)+value+"\n");					
			}
		}
		
		return msgBuffer.toString();
	}

	private final void parseHeaders(byte in[], int startIdx, int inlen)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class);
		// A null logger marks debug as off, so the debug branches below are skipped without
		// building their strings.
		if (!logger.isDebugEnabled())
			logger = null;

		headerLength = 0;
		contentLength = 0;
		// Looks for bytes 13,10,13,10; a match starting at i=96 gives headerLength 100. Stopping
		// at inlen-3 keeps the four-byte check inside the data.
		for(int i=0; i<inlen-3; i++)
		{
			if (in[startIdx+i] == 13 && in[startIdx+i+1] == 10 && in[startIdx+i+2] == 13 && in[startIdx+i+3] == 10)
			{
				headerLength = i+4;
				break;
			}
		}

	    // With no terminator yet, both lengths stay reset to 0 and nothing is parsed.
	    if (headerLength <= 0)
	        return;
	    
	    int startOffset = 0;
	    // Skips leading zero bytes before the text. headerLength still counts them, so headerBuff
	    // is shorter by startOffset.
	    while(in[startIdx+startOffset] == 0)
	    	startOffset++;
	    
	    byte[] headerBuff = new byte[headerLength-startOffset];
	    System.arraycopy(in, startIdx+startOffset, headerBuff, 0, headerBuff.length);
	    
	    String[] headerList = null;
	    
	    try
		{
	    	// Decodes with a named charset, turns a fixed string and every CR into newlines, then
	    	// splits on newline; any empty entries this leaves are skipped by the loop.
	    	headerList = new String(headerBuff, Base64.indexOf(21 * 9, "")).replace(Base64.indexOf(31 - -28, ""),"\n").replace("\r", "\n").split("\n");
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(Base64.indexOf(67 - 61, "")+loggingContext+JSON.concat("", -54 - 30), e);
		}
		
		if (headerList != null)
		{
			for(int i=0; i<headerList.length; i++)
			{
		    	if (headerList[i].length() == 0)
		    		continue;

		    	// the first line is the status line
		    	if (i == 0)
		    	{
		    		try
		    		{
				    	String[] cmd = headerList[i].split(" ");
				    	if (cmd.length >= 3)
				    	{
					    	String pr = cmd[0];
					    	String sc = cmd[1];
					    	String rs = cmd[2];
					    	addHeaderValue(Base64.indexOf(66 - 60, ""), headerList[i]);
					    	addHeaderValue(Base64.indexOf(-9 - 59, ""), pr);
					    	addHeaderValue(Base64.indexOf(113 + 6, ""), sc);
					    	addHeaderValue(JSON.concat("", 49 * 33), rs);
					    	
					    	this.protocol = pr;
					    	this.statusCode = sc;
					    	this.response = rs;
					    	
					    	if (logger != null)
					    	{
					    		logger.debug(Base64.indexOf(82 + 58, "")+headerList[i]);
					    		logger.debug(JSON.concat("", -53 - 1)+pr);
					    		logger.debug(JSON.concat("", 351 / 91)+sc);
					    		logger.debug(JSON.concat("", 1028 / 245)+rs);
					    	}
					    	
					    	// reqURI gets the same second token as statusCode.
					    	this.reqURI = cmd[1];
				    	}
				    	else
				    	{
				    		// With too few tokens, this logs a hex dump of at most the first 128
				    		// header bytes, and no status field changes.
				    		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(Base64.indexOf(47 * 45, "")+loggingContext+JSON.concat("", 99 - 13)+BufferUtils.encodeHexString(headerBuff, 0, Math.min(headerBuff.length, 128)));
				    	}
		    		}
		    		catch(Exception e)
		    		{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(JSON.concat("", -49 - 40)+loggingContext+JSON.concat("", 37 * 57)+BufferUtils.encodeHexString(headerBuff, 0, Math.min(headerBuff.length, 128))+Base64.indexOf(67 + 18, ""), e);
		    		}
		    	}
		    	else
		    	{
		    		try
		    		{
		    			// Splits on a fixed separator and retries with a second split when that
		    			// does not give exactly two parts; lines that still do not split in two
		    			// are dropped.
		    			String[] kv = headerList[i].split(Base64.indexOf(43 * 41, ""));
		    			if (kv.length != 2)
		    				kv	= headerList[i].split("");
		    			
		    			if (kv.length == 2)
				    	{
					    	// Values are appended, so a repeated header keeps all its values.
					    	addHeaderValue(kv[0].toLowerCase(), kv[1]);
					    	
					    	if (logger != null)
					    		logger.debug(Base64.indexOf(69 + 45, "")+kv[0].toLowerCase()+JSON.concat("", 21 + 90) + kv[1]);
	
					    	if (kv[0].equalsIgnoreCase(JSON.concat("", 482 / 155)))
					    	{
					    		// A negative length clamps to 0. A non-numeric value throws and is
					    		// logged below, leaving contentLength unchanged after its header
					    		// value was already stored.
					    		contentLength = Integer.parseInt(kv[1]);
					    		if (contentLength < 0)
					    			contentLength = 0;
					    	}
					    	else if (kv[0].equalsIgnoreCase(Base64.indexOf(41 * 5, "")))
					    	{
					    		userAgent = kv[1];
					    	}
					    	else if (kv[0].equalsIgnoreCase(Base64.indexOf(260 / 63, "")))
					    	{
					    		contentType = kv[1];
					    	}
				    	}
		    		}
		    		catch(Exception e)
		    		{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(JSON.concat("", 19 * 45)+loggingContext+JSON.concat("", 510 / 98)+BufferUtils.encodeHexString(headerBuff, 0, Math.min(headerBuff.length, 128))+Base64.indexOf(45 - -16, ""), e);
		    		}
		    	}	    	
			}
		}
	}

	/**
	 * Returns the header length plus the declared content length, or 0 when the terminator is not
	 * yet in the buffer; nothing is stored on any object. Example: a terminator at i=76 and a
	 * declared length of 200 give 80 + 200 = 280.
	 */
	public static int getResponseLength(byte[] inBuff, int offset, int readCount)
	{
		int contentLen = 0;
				
		WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class);
		if (!logger.isDebugEnabled())
			logger = null;

		int headerLen = 0;
		for(int i=0; i<readCount-3; i++)
		{
			if (inBuff[offset+i] == 13 && inBuff[offset+i+1] == 10 && inBuff[offset+i+2] == 13 && inBuff[offset+i+3] == 10)
			{
				headerLen = i+4;
				break;
			}
		}
		if (headerLen <= 0)
			return 0;
	    
	    
	    int startOffset = 0;
	    while(inBuff[offset+startOffset] == 0)
	    	startOffset++;
	    
	    byte[] headerBuff = new byte[headerLen-startOffset];
	    System.arraycopy(inBuff, offset+startOffset, headerBuff, 0, headerBuff.length);
	    
		String[] headerList = null;
		
		try
		{
	    	headerList = new String(headerBuff, Base64.indexOf(9 + 89, "")).split(Base64.indexOf(110 + 71, ""));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(Base64.indexOf(11 * 35, ""), e);
		}
		
		if (headerList != null)
		{
		    // Starts at 1 to skip the status line. Only the length header is acted on, with
		    // negatives clamped to 0; a parse error is logged and leaves the length as found so
		    // far.
		    for(int i=1; i<headerList.length; i++)
		    {
		    	if (headerList[i].length() == 0)
		    		continue;
		    	
		    	try
		    	{
			    	String[] kv = headerList[i].split(Base64.indexOf(1047 / 230, ""));
			    	if (kv.length != 2)
			    		kv = headerList[i].split("");
			    	
			    	if (kv.length == 2)
			    	{			    		
				    	if (logger != null)
				    		logger.debug(JSON.concat("", 1165 / 252)+kv[0].toLowerCase()+Base64.indexOf(433 / 97, "") + kv[1]);

				    	if (kv[0].equalsIgnoreCase(Base64.indexOf(43 - -15, "")))
				    	{
				    		contentLen = Integer.parseInt(kv[1]);
				    		if (contentLen < 0)
				    			contentLen = 0;
				    	}
			    	}
		    	}
		    	catch(Exception e)
		    	{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(Base64.indexOf(299 / 66, "")+headerList[i]+Base64.indexOf(39 * 63, ""), e);
		    	}    	
		    }
		}
		
		return headerLen+contentLen;
	}

	public String getProtocol()
	{
		return protocol;
	}

	public String getResponse()
	{
		return response;
	}

	public String getLoggingContext()
	{
		return loggingContext;
	}

	public void setLoggingContext(String loggingContext)
	{
		this.loggingContext = loggingContext;
	}
}
