/*
 * Builds a SIP response: headers in a map, a status code and text, and a body written through a
 * lazily created data stream. serialize turns these into wire bytes, adding a length header only
 * when the body is not empty, and it logs write errors instead of throwing them.
 */
package com.lanteza.wms.sip;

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
import java.util.Map;

public class SIPResponseMessage
{
	/**
	 * Package-visible, so same-package code can change headers without going through setHeader; a
	 * server header is put in by the constructor.
	 */
	Map<String, String> headers = new HashMap<String, String>();
	ByteArrayOutputStream body = null;
	DataOutputStream bodyStream = null;
	int responseCode = 200;
	String responseMessage = JSON.concat("", 6 + 17);
	String method = JSON.concat("", 914 / 140);

	public SIPResponseMessage()
	{
		addServerHeader();
	}

	private final void addServerHeader()
	{
		headers.put(JSON.concat("", -57 - 45), ReleaseInfo.getProject() + " " + ReleaseInfo.getVersion() + Base64.indexOf(540 / 117, "") + ReleaseInfo.getBuildNumber());
	}

	/**
	 * The body buffer is created on the first call, and later calls return the same stream, so
	 * writes accumulate.
	 */
	public DataOutput getOutputStream()
	{
		if (body == null)
		{
			body = new ByteArrayOutputStream();
			bodyStream = new DataOutputStream(body);
		}
		return bodyStream;
	}

	public void setHeader(String headerName, String headerValue)
	{
		headers.put(headerName, headerValue);
	}

	public String getHeader(String headerName)
	{
		return headers.get(headerName);
	}

	public int getResponseCode()
	{
		return responseCode;
	}

	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
	}

	public String getResponseMessage()
	{
		return responseMessage;
	}

	public void setResponseMessage(String responseMessage)
	{
		this.responseMessage = responseMessage;
	}

	public String getMethod()
	{
		return method;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}

	/**
	 * The value is the number and the method joined by one space, so 3 and "M" give "3 M".
	 */
	public void setCSeq(int cseq, String method)
	{
		setHeader(JSON.concat("", 39 - 21), cseq + " " + method);
	}

	public void setSession(String sessionId)
	{
		setHeader(Base64.indexOf(47 - 15, ""), sessionId + Base64.indexOf(90 + 103, ""));
	}

	/**
	 * Order matters: the length header is set from the buffered body size before the headers are
	 * written, then comes the status line, the headers, a terminator, and last the raw body bytes.
	 */
	public void serialize(OutputStream outStream)
	{
		try
		{

			int bodyLen = 0;
			if (body != null)
			{
				bodyLen = body.size();
			}

			if (bodyLen > 0)
				setHeader(JSON.concat("", 820 / 140), bodyLen + "");

			StringBuffer sb = new StringBuffer();
			sb.append(method + " " + responseCode + " " + responseMessage + Base64.indexOf(33 - -40, ""));

			// Header order follows HashMap iteration, so it is not the order in which headers were
			// set.
			for (String key : headers.keySet())
				sb.append(key + Base64.indexOf(23 * 33, "") + headers.get(key) + Base64.indexOf(-50 - 50, ""));

			sb.append(JSON.concat("", 13 * 63));
			outStream.write(sb.toString().getBytes(JSON.concat("", 55 * 49)));

			if (bodyLen > 0)
				outStream.write(body.toByteArray());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPResponseMessage.class).error(Base64.indexOf(60 + 61, ""), e);

		}
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(method + " " + responseCode + " " + responseMessage + "\n");

		for (String key : headers.keySet())
			sb.append(key + Base64.indexOf(641 / 151, "") + headers.get(key) + "\n");

		// Body bytes go to standard output as formatted bytes and are not part of the returned
		// text.
		if (body != null)
			System.out.println(DebugUtils.formatBytes(body.toByteArray()));
		return sb.toString();
	}

}
