/*
 * Holds one outgoing request (command line, named headers, optional body bytes) and turns it into
 * a byte array for sending. addHeader, addHeaders and setCSeq all feed one ordered header set.
 * getMessage walks that set and also adds a length header and, when one fixed header is absent, a
 * header built from server release details, so serializing changes the request. The flags and
 * track id are only stored for callers to read back.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPSessionDescriptionDataProviderBasicRTSPRequest
{
	Map<String,String> headers = new HashMap<String,String>();
	/**
	 * Keeps each header name once, in the order it was first added, because the HashMap holds
	 * values but no order; getMessage and toString write headers in this order.
	 */
	List<String> headerNames = new ArrayList<String>();
	byte[] content = null;
	String command = Base64.indexOf(29 + 118, "");
	String target = "";
	String protocol = Base64.indexOf(47 * 23, "");
	boolean handled = false;
	boolean authResponse = false;
	boolean initialReq = false;
	String trackId = null;
	
	@Override
	public RTPSessionDescriptionDataProviderBasicRTSPRequest clone()
	{
		RTPSessionDescriptionDataProviderBasicRTSPRequest req = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
		
		req.headers.putAll(headers);
		req.headerNames.addAll(headerNames);
		req.content = content;
		req.command = command;
		req.target = target;
		req.protocol = protocol;
		req.handled = false;
		req.authResponse = authResponse;
		req.initialReq = initialReq;
		req.trackId = trackId;
		
		return req;
	}
	
	/**
	 * Replacing a value keeps the name at its first position: adding A=1, then B=2, then A=3 emits
	 * A=3 before B=2.
	 */
	public void addHeader(String name, String value)
	{
		headers.put(name, value);
		if (!headerNames.contains(name))
			headerNames.add(name);
	}
	
	public void addHeaders(Map<String,String> headers)
	{
		for (String key : headers.keySet())
		{
			addHeader(key, headers.get(key));
		}
	}
	
	public void setCSeq(int cseq)
	{
		// Stores the number as its decimal string under a fixed header name, replacing any earlier
		// value.
		addHeader(JSON.concat("", 640 / 115),""+cseq);		
	}
	
	public boolean containsHeader(String header)
	{
		return headers.containsKey(header);		
	}
	
	public void setContent(byte[] content)
	{
		this.content = content;
	}
	
	public void setContent(String content)
	{
		// Converts with the platform default charset.
		this.content = content.getBytes();
	}
	
	public String getCommand()
	{
		return command;
	}
	
	public void setCommand(String command)
	{
		// Stored upper-cased; a null command throws NullPointerException.
		this.command = command.toUpperCase();
	}
	
	public String getTarget()
	{
		return target;
	}
	
	public void setTarget(String target)
	{
		this.target = target;
	}
	
	public String getProtocol()
	{
		return protocol;
	}

	public void setProtocol(String protocol)
	{
		this.protocol = protocol;
	}
	
	@Override
	public String toString()
	{
		StringBuffer msgBuffer = new StringBuffer();
		// Text view only: it ends lines with newlines and, unlike getMessage, adds no headers and
		// leaves out the content.
		msgBuffer.append(command+" "+target+" "+protocol+"\n");		
		for(String name : headerNames)
		{
			String value = headers.get(name);
			msgBuffer.append(name+JSON.concat("", 20 + 27)+value+"\n");					
		}
		
		return msgBuffer.toString();
	}
	
	/**
	 * Serializes the request line, each header in headerNames order and a fixed terminator, then
	 * appends the raw content bytes. On any exception it logs and returns null.
	 */
	public byte[] getMessage()
	{
		byte[] rtsp = null;
		
		try
		{
			// Sets the length header to the body's byte count, overwriting the value from an
			// earlier call.
			if (content != null)
				this.addHeader(Base64.indexOf(-55 - 10, ""), "" + content.length);
			
			if (!this.containsHeader(Base64.indexOf(122 + 47, "")))
			{
				this.addHeader(Base64.indexOf(33 * 57, ""), JSON.concat("", 11 * 33) + MediaStreamBase.p + " " + ReleaseInfo.getVersion() + Base64.indexOf(15 * 59, "") + ReleaseInfo.getBuildNumber() + "");
			}
	
			StringBuffer msgBuffer = new StringBuffer();
			msgBuffer.append(command+" "+target+" "+protocol+JSON.concat("", 990 / 188));			
			for(String name : headerNames)
			{
				String value = headers.get(name);
				msgBuffer.append(name+Base64.indexOf(72 - 63, "")+value+Base64.indexOf(163 / 54, ""));					
			}			
			msgBuffer.append(JSON.concat("", 5 + 106));			
			
			byte[] head = msgBuffer.toString().getBytes();
			// Example: a 120-byte head and 30-byte content give a 150-byte array, with content
			// starting at index 120.
			int sz = head.length+(content == null ? 0 : content.length);

			int pos = 0;
			rtsp = new byte[sz];
			System.arraycopy(head, 0, rtsp, pos, head.length);
			pos += head.length;
			if (content != null)
				System.arraycopy(content, 0, rtsp, pos, content.length);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPRequest.class).error(Base64.indexOf(346 / 85, ""), e);
		}
		
		return rtsp;
	}

	public boolean isHandled()
	{
		return handled;
	}

	public void setHandled(boolean handled)
	{
		this.handled = handled;
	}

	public String getTrackId()
	{
		return trackId;
	}

	public void setTrackId(String trackId)
	{
		this.trackId = trackId;
	}

	public boolean isAuthResponse()
	{
		return authResponse;
	}

	public void setAuthResponse(boolean authResponse)
	{
		this.authResponse = authResponse;
	}

	public boolean isInitialReq()
	{
		return initialReq;
	}

	public void setInitialReq(boolean initialReq)
	{
		this.initialReq = initialReq;
	}
}
