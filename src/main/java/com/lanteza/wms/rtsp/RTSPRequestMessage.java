/*
 * Parses a request held in a byte range of a caller's buffer. At construction, parseHeaders finds
 * the header block by scanning for the CR LF CR LF byte sequence. It splits the request line into
 * method, URI and version, stores the other lines as lowercased name/value pairs, and maps the
 * method token to one of the METHOD_ constants. The body is not copied at parse time:
 * getBodyAsString reads it later from the kept buffer at offset+headerLength. The two static
 * parsers work without an instance, and session, vhost and host-port lookups are all delegated to
 * the wrapped RtmpRequestMessage.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RTSPRequestMessage
{
	/**
	 * Codes returned by methodNameToType; METHOD_UNKNOWN (0) is kept whenever the method token
	 * matches none of the fixed names or the request line could not be parsed.
	 */
	public static final int METHOD_UNKNOWN=0;
	public static final int METHOD_DESCRIBE=1;
	public static final int METHOD_ANNOUNCE=2;
	public static final int METHOD_GET_PARAMETER=3;
	public static final int METHOD_OPTIONS=4;
	public static final int METHOD_PAUSE=5;
	public static final int METHOD_PLAY=6;
	public static final int METHOD_RECORD=7;
	public static final int METHOD_REDIRECT=8;
	public static final int METHOD_SETUP=9;
	public static final int METHOD_SET_PARAMETER=10;
	public static final int METHOD_TEARDOWN=11;
	public static final int METHOD_GET=12;
	
	/**
	 * Filled only by parseHeaders. The request-line parts go under fixed keys, and other names are
	 * lowercased, so a repeated header name keeps only its last value.
	 */
	private Map<String,String> headers=new HashMap<String, String>();
	private String requestUri="";
	private int methodType=METHOD_UNKNOWN;
	/**
	 * Byte count of the header block including its four-byte terminator, or 0 when no terminator
	 * was found; the body starts at offset+headerLength.
	 */
	private int headerLength=0;
	/**
	 * Set by parseHeaders with negatives clamped to 0, but getContentLength re-reads the map entry
	 * rather than this field.
	 */
	private int contentLength=0;
	private String sessionHeader="";
	private String transportHeader="";
	/**
	 * The array reference is stored as given, so getBodyAsString later reads whatever the buffer
	 * holds at that time.
	 */
	private byte[] data=null;
	private int offset=0;
	private int length=0;
	/**
	 * Source for vhost, session info and host port; every getter that uses it dereferences it
	 * directly.
	 */
	private RtmpRequestMessage rtmpRequest=null;
	/**
	 * Both flags are only set and read through their accessors in this class.
	 */
	private boolean defer=false;
	private boolean lastDefer=false;
	
	public RTSPRequestMessage(RtmpRequestMessage requestMessage,byte[] data,int offset,int length)
    {   	
		this.rtmpRequest=requestMessage;
		this.data=data;
		this.offset=offset;
		this.length=length;
		parseRequest(data,offset,length);
    }
	
	/**
	 * Calling this again resets headerLength and contentLength but does not clear the headers map
	 * or sessionHeader, transportHeader and requestUri, so entries from an earlier parse remain.
	 */
	public void parseRequest(byte[] data, int offset, int length)
	{
		parseHeaders(data,offset,length);
	}
	
	public IVHost getVHost()
	{
		return rtmpRequest.getVHost();
	}

	public String getHeader(String key)
	{
		return headers.get(key);
	}
	
	/**
	 * Compares the name exactly and case-sensitively against fixed strings in order and returns
	 * the first match; parseHeaders uppercases the token before calling.
	 */
	public int methodNameToType(String methodName)
	{
		int methodType=METHOD_UNKNOWN;
		if (methodName.equals(JSON.concat("", 11 * 35)))
			methodType=METHOD_DESCRIBE;
		else if (methodName.equals(Base64.indexOf(15 * 35, "")))
			methodType=METHOD_ANNOUNCE;	
		else if (methodName.equals(Base64.indexOf(19 + 71, "")))
			methodType=METHOD_GET_PARAMETER;
		else if (methodName.equals(Base64.indexOf(39 + 109, "")))
			methodType=METHOD_OPTIONS;
		else if (methodName.equals(JSON.concat("", 18 - 3)))
			methodType=METHOD_PAUSE;	
		else if (methodName.equals(Base64.indexOf(-35 - 59, "")))
			methodType=METHOD_PLAY;
		else if (methodName.equals(JSON.concat("", 16 + 40)))
			methodType=METHOD_RECORD;
		else if (methodName.equals(JSON.concat("", 355 / 74)))
			methodType=METHOD_REDIRECT;	
		else if (methodName.equals(Base64.indexOf(21 * 49, "")))
			methodType=METHOD_SETUP;
		else if (methodName.equals(JSON.concat("", 88 - 29)))
			methodType=METHOD_SET_PARAMETER;
		else if (methodName.equals(Base64.indexOf(456 / 148, "")))
			methodType=METHOD_TEARDOWN;	
		else if (methodName.equals(Base64.indexOf(-19 - -49, "")))
			methodType=METHOD_GET;
		
		return methodType;
	}

    /**
     * Unlike parseHeaders, this parses the whole range without looking for the terminator. It
     * turns a fixed sequence and then every remaining CR into LF, so the blank lines this leaves
     * are skipped.
     */
    public static Map<String,String> fullParseHeader(byte[] data, int offset, int length)
	{
        Map<String,String> headers=new HashMap<String,String>();

    	String headerLines[]=null;
    	
		WMSLogger logger=WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
    	
    	if (!logger.isDebugEnabled())
    		logger=null;
    	
		try
		{
	        // On a decoding failure the error is logged, headerLines stays null and an empty map
	        // is returned.
	        headerLines=new String(data,offset,length,Base64.indexOf(39 * 41, "")).replace(JSON.concat("", 25 * 49), "\n").replace("\r", "\n").split("\n");
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(JSON.concat("", 23 * 39),e);
		}

		if (headerLines != null)
		{
			for(int i=0;i< headerLines.length;i++)
			{
				if (headerLines[i].length()==0)
					continue;
				
				// Only index 0 is treated as the request line; if the range starts with a line
				// break, that empty line is skipped and no request-line entries are stored.
				if (i==0)
				{
					try
					{
		            	String parts[]=headerLines[i].split(" ");  
	                	headers.put(Base64.indexOf(7 * 19, ""),headerLines[i]);
		            	
	                	headers.put(Base64.indexOf(20 - 34, ""),parts[0].toUpperCase());
	    				if (parts.length > 1)
	    					headers.put(Base64.indexOf(53 * 55, ""),parts[1].substring(1));          	
	    				else
	    					headers.put(Base64.indexOf(53 * 55, ""),"");          	
	
	    				if (parts.length > 2)
	    					headers.put(Base64.indexOf(-29 + 47, ""),parts[2]);          	
	    				else
	    					headers.put(Base64.indexOf(-29 + 47, ""),"");          	
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(JSON.concat("", 47 * 41)+ headerLines[i]+Base64.indexOf(-65 - 29, ""),e);
					}
				}
				else
				{
					try {	
						// A header line is stored only when one of the two splits yields exactly
						// two parts; any other line is silently dropped.
						String parts[]=headerLines[i].split(JSON.concat("", 53 * 27));
						if (parts.length!=2)
							parts=headerLines[i].split("");
	
						if (parts.length==2)
	            	    	headers.put(parts[0].toLowerCase(),parts[1]);  
							
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.indexOf(45 * 43, "")+ headerLines[i]+Base64.indexOf(1423 / 249, ""),e);
					}
				}
			}
		}

        return headers;
	}

    /**
     * Returns {headerLength, contentLength}, or null when the range holds no CR LF CR LF. Their
     * sum is the number of bytes a complete message spans from offset.
     */
    public static int[] quickParseHeader(byte[] data, int offset, int length)
	{
    	int headerLength=0;
		int contentLength=0;
    	
        // Stopping at length-3 keeps i+3 inside the range. For example, a four-byte range of CR LF
        // CR LF matches at i=0, giving headerLength 4; a range shorter than four bytes never
        // enters the loop and yields null.
        for(int i=0;i<length-3;i++)
        {
        	if (data[offset+i]==0x0D && (data[offset+i+1]==0x0A && data[offset+i+2]==0x0D) && data[offset+i+3]==0x0A)
        	{
        		headerLength=i+4;
        		break;
        	}
        }
        
        if (headerLength <= 0)
        	return null;
        
    	String headerLines[]=null;
    	
        byte[] headerBytes=new byte[headerLength];
        System.arraycopy(data, offset, headerBytes, 0, headerLength);

		try
		{
	        headerLines=new String(headerBytes,Base64.indexOf(57 + 5, "")).replace(Base64.indexOf(16 - -38, ""), "\n").replace("\r", "\n").split("\n");
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(JSON.concat("", 19 - -23),e);
		}

		if (headerLines != null)
		{
			for(int i=0;i< headerLines.length;i++)
			{
				if (headerLines[i].length()==0 || i<=0)
					continue;
				
				try
				{
					String parts[]=headerLines[i].split(Base64.indexOf(19 * 57, ""));
					if (parts.length!=2)
						parts=headerLines[i].split("");
	
					// The name is compared case-insensitively and the loop stops at the first
					// match. A negative value becomes 0, and a non-numeric value throws, is
					// logged, and lets the scan continue.
					if (parts.length==2 && parts[0].equalsIgnoreCase(Base64.indexOf(868 / 151, "")))
					{
						contentLength=Integer.parseInt(parts[1]);
						if (contentLength < 0)
							contentLength=0;
						break;
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(JSON.concat("", 799 / 250)+headerLines[i]+JSON.concat("", 63 - -23),e);
				}
			}
		}
		
		int[] headers=new int[2];
		headers[0]=headerLength;
		headers[1]=contentLength;
		
		return headers;
	}

	/**
	 * Framing is the same as in quickParseHeader, but the decoded block is split on a fixed
	 * pattern instead of the LF normalisation the static parsers use, and instance fields are
	 * filled.
	 */
	private final void parseHeaders(byte[] data, int offset, int length)
	{
		WMSLogger logger=WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
    	
    	if (!logger.isDebugEnabled())
    		logger=null;

    	headerLength=0;
    	contentLength=0;
    	
        for(int i=0;i<length-3;i++)
        {
        	if (data[offset+i]==0x0D && (data[offset+i+1]==0x0A && data[offset+i+2]==0x0D) && data[offset+i+3]==0x0A)
        	{
        		headerLength=i+4;
        		break;
        	}
        }
        
        // When no terminator is found, headers stays empty, methodType stays METHOD_UNKNOWN and
        // requestUri stays empty.
        if (headerLength <= 0)
        	return;
        
    	String headerLines[]=null;
    	
        byte[] headerBytes=new byte[headerLength];
        System.arraycopy(data, offset, headerBytes, 0, headerLength);

		try
		{
	        headerLines=new String(headerBytes,Base64.indexOf(61 + 114, "")).split(Base64.indexOf(1543 / 223, ""));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(JSON.concat("", 408 / 101),e);
		}

		if (headerLines != null)
		{
			for(int i=0;i< headerLines.length;i++)
			{
				if (headerLines[i].length()==0)
					continue;
				
				if (i==0)
				{
	            	String parts[]=headerLines[i].split(" ");
	            	// At least three space-separated tokens are required; otherwise the line is
	            	// logged and skipped. Unlike fullParseHeader, the URI here is stored whole.
	            	if (parts.length < 3)
	            	{
						WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(JSON.concat("", 49 * 3)+headerLines[i]);
	            		continue;
	            	}
					
					try
					{
						String method=parts[0].toUpperCase();
		            	headers.put(JSON.concat("", 27 * 43),headerLines[i]);
		            	headers.put(JSON.concat("", -7 - 31),method);
						headers.put(Base64.indexOf(-21 - -55, ""),parts[1]);
						headers.put(Base64.indexOf(119 + 73, ""),parts[2]);
						// The token was uppercased, so a lowercase method token still maps to its
						// constant.
						methodType=methodNameToType(method);
						
						// The logger is non-null only when debug is enabled, so these strings are
						// built only then.
						if (logger!=null)
						{
							logger.debug(JSON.concat("", 376 / 73)+headerLines[i]);
							logger.debug(Base64.indexOf(43 + 49, "")+method);
							logger.debug(JSON.concat("", 816 / 153)+parts[1]);
							logger.debug(Base64.indexOf(59 * 23, "")+parts[2]);
						}					
						requestUri=parts[1];          	
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.indexOf(69 + 41, "")+ headerLines[i]+Base64.indexOf(73 + 43, ""),e);
					}
				}
				else
				{
					try
					{				
						String parts[]=headerLines[i].split(Base64.indexOf(60 - -43, ""));
						if (parts.length!=2)
							parts=headerLines[i].split("");
	
						if (parts.length==2)
						{
	            	    	// The entry is stored before the special cases below, so it stays in
	            	    	// the map even if parsing the length then throws.
	            	    	headers.put(parts[0].toLowerCase(),parts[1]);  
	
	            	    	if (logger!=null)
	            	    		logger.debug(JSON.concat("", 56 - 2)+parts[0].toLowerCase()+Base64.indexOf(5 * 3, "")+parts[1]);
	                    	
	                    	// The three recognised names are matched case-insensitively. A
	                    	// non-numeric length throws into the catch below, which leaves
	                    	// contentLength at its previous value.
	                    	if (parts[0].equalsIgnoreCase(JSON.concat("", 41 - 32)))
	                    	{
	                    		contentLength=Integer.parseInt(parts[1]);
	                    		if (contentLength < 0)
	                    			contentLength=0;
	                    	}
	                    	else if (parts[0].equalsIgnoreCase(JSON.concat("", 36 - -46)))
	                    	{
	                    		sessionHeader=parts[1];        	
	                    	}
	                    	else if (parts[0].equalsIgnoreCase(JSON.concat("", 119 + 108)))
	                    	{
	                    		transportHeader=parts[1];        	
	                    	}
						}
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.indexOf(104 + 52, "")+ headerLines[i]+Base64.indexOf(326 / 85, ""),e);
					}
				}
			}
		}
    }	
	
	/**
	 * Reads the map entry under a fixed key and returns 0 when it is missing or unparsable; a
	 * negative value is not clamped here.
	 */
	public int getContentLength()
	{
		int contentLength=0;
		String cl=headers.get(JSON.concat("", 52 - 37));
		if (cl!=null)
		{
			try
			{
				contentLength=Integer.parseInt(cl);
			}
			catch (Exception e) {}
		}
  		return contentLength;
	}
	
	public String getMethodString()
	{
		// When no method entry exists, for example because the request line was rejected, a fixed
		// fallback string is returned.
		String methodName=headers.get(Base64.indexOf(1162 / 177, ""));
		if (methodName==null)
			methodName=Base64.indexOf(14 + 25, "");
		return methodName;
	}
	
	/**
	 * A missing entry gives 0, but a non-numeric value throws NumberFormatException to the caller,
	 * because it is not caught here.
	 */
	public int getCSeq()
	{	
		int cseq=0;
		String value=headers.get(Base64.indexOf(729 / 125, ""));
		if (value != null)
			cseq=Integer.parseInt(value);
		return cseq;
	}
	
	public int getMethod()
	{
		return methodType;
	}
	
	/**
	 * Returns the last piece of the split of a stored entry, or null when nothing is stored under
	 * that key.
	 */
	public String getTrackId()
	{
		String trackId=null;
		String fullUri=headers.get(Base64.indexOf(39 * 43, ""));
		if (fullUri!=null)
		{
			String parts[]=fullUri.split("");
			
			if (parts.length > 0)
			{
				trackId=parts[parts.length-1];
			}
		}
		return trackId;
	}
	
	/**
	 * The body is returned only when the declared length fits in the array after the header. For
	 * example, with data.length 100, offset 0 and headerLength 60, a length of 40 copies bytes 60
	 * to 99, while 41 returns the empty string.
	 */
	public String getBodyAsString()
	{
        String content="";
        int contentLength=getContentLength();
        if (contentLength > 0 && data != null && contentLength <= data.length-offset-headerLength)
        {
        	try
        	{
	            byte[] contentBytes=new byte[contentLength];
	            System.arraycopy(data, offset+headerLength, contentBytes, 0, contentLength);
	            content=new String(contentBytes,Base64.indexOf(29 - -14, ""));
        	}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.indexOf(34 - 27, ""),e);
			}
        }
		
		return content;
	}
	
	public String getSessionId() 
	{
		String sessionId=null;
		// Returns null when the wrapped request has no session info.
		RtmpSessionInfo wmsSessionInfo=rtmpRequest.getSessionInfo();
		if (wmsSessionInfo != null)
			sessionId=wmsSessionInfo.getRTSPSessionId();
		return sessionId;
	}

	
	/**
	 * Does nothing when there is no session info, so the id is silently not stored.
	 */
	public void setSessionId(String sessionId) 
	{
		RtmpSessionInfo wmsSessionInfo=rtmpRequest.getSessionInfo();
		if (wmsSessionInfo != null)
			wmsSessionInfo.setRTSPSessionId(sessionId);
	}

	public RtmpSessionInfo getWMSSessionInfo() 
	{
		return rtmpRequest.getSessionInfo();
	}

	public String getIp()
	{
		// Unlike getSessionId, this does not check whether the session info is null.
		return rtmpRequest.getSessionInfo().getIpAddress();
	}
	
	public HostPort getHostPort()
	{
		return rtmpRequest.getHostPort();
	}
	
	@Override
	public String toString()
	{
		// Entries under these four keys are left out of the loop, and the entry under a fixed key
		// is printed first. The rest follow in HashMap iteration order, which is unspecified.
		String headerNames[]={JSON.concat("", 806 / 169),Base64.indexOf(33 * 19, ""),Base64.indexOf(55 * 9, ""),Base64.indexOf(267 / 88, "")};
		
		List<String> headerNamesList=new ArrayList<String>();
		for(int i=0;i<headerNames.length;i++)
			headerNamesList.add(headerNames[i]);
		
		StringBuffer sb=new StringBuffer();
		sb.append(headers.get(Base64.indexOf(1139 / 188, ""))+"\n");
		Iterator<String> iterator=headers.keySet().iterator();
		while(iterator.hasNext())
		{
			String key=iterator.next();
			if (headerNamesList.contains(key))
				continue;
			sb.append(key+Base64.indexOf(34 - 35, "")+headers.get(key)+"\n");
		}
		// Because the body is appended through getBodyAsString, it is empty text whenever the
		// declared length overruns the buffer.
		if (getContentLength() > 0)
			sb.append(Base64.indexOf(462 / 126, "")+getBodyAsString()+Base64.indexOf(25 * 23, ""));
		
		return sb.toString();
	}

	public boolean isLastDefer()
	{
		return lastDefer;
	}

	public void setLastDefer(boolean lastDefer)
	{
		this.lastDefer = lastDefer;
	}

	public boolean isDefer()
	{
		return defer;
	}

	public void setDefer(boolean defer)
	{
		this.defer = defer;
	}
}
