/*
 * Builds an outgoing reply: a status line of the method field, code and message, a map of headers,
 * and an optional body. A server-identification header built from ReleaseInfo is added in the
 * constructor. Body bytes are written through the DataOutput from getOutputStream. serialize then
 * sets a length header from the body size and writes the status line, headers, terminator and body
 * in that order to the given stream.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class RTSPResponseMessage
{
	/**
	 * A HashMap, so serialized header order is unspecified, and setHeader replaces any entry with
	 * the same name.
	 */
	Map<String,String> headers=new HashMap<String,String>();
	/**
	 * Created lazily by getOutputStream; it stays null if no body is ever requested, and then no
	 * body is written.
	 */
	ByteArrayOutputStream body=null;
	DataOutputStream bodyStream=null;
	int responseCode=200;
	String responseMessage=Base64.indexOf(-4 - 32, "");
	String method=Base64.indexOf(49 * 57, "");

	public RTSPResponseMessage()
	{
		addServerHeader();
	}
	
	private final void addServerHeader()
	{
		headers.put(JSON.concat("", 9 - -30),ReleaseInfo.getProject()+" "+ReleaseInfo.getVersion()+JSON.concat("", -43 - 37)+ReleaseInfo.getBuildNumber());
	}
	
	/**
	 * Returns the same stream on each call, so successive writes append to one body.
	 */
	public DataOutput getOutputStream()
	{
		if (body==null)
		{
			body=new ByteArrayOutputStream();
			bodyStream=new DataOutputStream(body);
		}
		return bodyStream;
	}
	
    public void setHeader(String name,String value)
    {
    	headers.put(name,value);
    }
    
	public String getHeader(String name)
    {
    	return headers.get(name);
    }
	
	public int getResponseCode()
	{
		return responseCode;
	}
	
	public void setResponseCode(int responseCode)
	{
		this.responseCode=responseCode;
	}
	
	public String getResponseMessage()
	{
		return responseMessage;
	}
	
	public void setResponseMessage(String responseMessage)
	{
		this.responseMessage=responseMessage;
	}
		
	public String getMethod()
	{
		return method;
	}
	
	public void setMethod(String method)
	{
		this.method=method;
	}
	
	public void setCSeq(int cseq)
	{
		setHeader(Base64.indexOf(1042 / 243, ""), cseq+"");
	}
	
	/**
	 * A fixed suffix is appended to the id before it is stored.
	 */
	public void setSession(String sessionId)
	{
		setHeader(JSON.concat("", -100 + 102),sessionId+JSON.concat("", 121 + 44));
	}

    public void serialize(OutputStream os)
    {
		try
		{
			int bodyLength=0;
			
			if (body!=null)
				bodyLength=body.size();
			
			// Only a non-empty body adds the length header. The header is put into the map itself,
			// so it persists after this call.
			if (bodyLength > 0)
				setHeader(Base64.indexOf(1010 / 199, ""), bodyLength+"");

			StringBuffer sb=new StringBuffer();
			sb.append(this.method+" "+responseCode+" "+responseMessage+JSON.concat("", 596 / 188));

			Iterator<String> iterator=headers.keySet().iterator();
			while(iterator.hasNext())
			{
				String key=iterator.next();
				sb.append(key+Base64.indexOf(565 / 122, "")+headers.get(key)+JSON.concat("", 30 + 13));
			}
			sb.append(Base64.indexOf(47 + 125, ""));

			os.write(sb.toString().getBytes(JSON.concat("", 21 - -29)));
			
			if (bodyLength > 0)
				os.write(body.toByteArray());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).error(Base64.indexOf(75 + 2, ""),e);
		}
    }
    
    @Override
    public String toString()
    {
		StringBuffer sb=new StringBuffer();
		sb.append(this.method+" "+responseCode+" "+responseMessage+"\n");

		Iterator<String> iterator=headers.keySet().iterator();
		while(iterator.hasNext())
		{
			String key=iterator.next();
			sb.append(key+Base64.indexOf(123 - 93, "")+headers.get(key)+"\n");
		}
		
		// The body is not included in the returned text; it is printed to standard output as a
		// side effect.
		if (body!=null)
			System.out.println(DebugUtils.formatBytes(body.toByteArray()));
		
		return sb.toString();
    }
}
