/*
 * Builds an HTTP-style response from a header map, a status code and a body byte stream, with
 * flags that decide whether the header and the body are sent. Headers are created lazily:
 * setHeader, removeHeader, getHeaders and setContentType fill in a default set first, unless
 * initHeadersHTTP or initHeadersMinimal already ran, because each initializer acts only while the
 * map is still null. The body stream is also created lazily, on getOutputStream, and is taken from
 * the named virtual host when that host exists. getHeaderSize estimates the serialized header
 * length from this same state. Registered listeners are called when writing starts and when it
 * stops.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.FasterByteArrayOutputStream;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;

public class RtmpResponseMessage
{
	public static final String HTTPLEVEL_HTTP10 = "HTTP/1.0";
	public static final String HTTPLEVEL_HTTP11 = "HTTP/1.1";
	
	public static final String DEFAULT_RTMPTHEADER_SERVER = "FlashCom/3.5.7";
	
	// HTTP RESPONSE CODES
	public static final int HTTP_STATUS_SUCCESS = 200;
	public static final int HTTP_STATUS_NOT_FOUND = 404;
	public static final int HTTP_STATUS_REDIRECT = 302;
	
	/**
	 * Stays null until the first initializer runs. Whichever of ensureDefaultHeaders,
	 * initHeadersHTTP or initHeadersMinimal runs first decides the starting set, and later
	 * initializer calls leave it unchanged.
	 */
	private Map<String, String> headers = null;
	private IFasterByteArrayOutputStream bodyStream = null;
	private int responseCode = HTTP_STATUS_SUCCESS;
	/**
	 * Separates an explicitly set code from the 200 default, so isResponseValid can accept a
	 * response that has a code but no body.
	 */
	private boolean responseCodeSet = false;
	private int clientId = -1;
	private IClient client = null;
	private boolean didClose = false;
	private boolean immediateIdle = false;
	
	private String vhostName = "";
	
	private List<IResponseListener> responseListeners = new ArrayList<IResponseListener>();
	private boolean sendBody = true;
	private String protocolStr = JSON.concat("", 65 + 48);
	private boolean addCRLF = false;
	/**
	 * Starts at -1. This class only stores the value and never reads it while sizing or writing.
	 */
	private long forcedContentLength = -1;
	private boolean sendHeader = true;
	
	private String rtmptHeaderServer = Base64.indexOf(5 + 37, "");
	private String httpHeaderServer = ReleaseInfo.getProject().replace(" ", "")  +  "" + ReleaseInfo.getVersion();
	
	/**
	 * Server-wide header values replace the field defaults only when the server exists and returns
	 * a non-null value, so each override is applied separately.
	 */
	public RtmpResponseMessage(String vhostName)
	{
		this.vhostName = vhostName;
		IServer server = Server.getInstance();
		if (server != null)
		{
			String tmpRTMPTHeaderServer = server.getRTMPTHeaderServer();
			if (tmpRTMPTHeaderServer != null)
				rtmptHeaderServer = tmpRTMPTHeaderServer;
			String tmpHTTPHeaderServer = server.getHTTPHeaderServer();
			if (tmpHTTPHeaderServer != null)
				httpHeaderServer = tmpHTTPHeaderServer;
		}
	}

	/**
	 * Sums the status line and each header as text lengths. The status line is the protocol plus a
	 * space, the code digits plus a space, and the reason text plus 2. Each header adds key+2 and
	 * value+2, a null key is skipped entirely, and a null value counts only its key. When a body
	 * is sent, a fixed string plus the digits of the body size plus 2 are added, and 4 more close
	 * the total. Example: code 200 adds 3+1=4, and a 1234-byte body adds 4+2=6 for its size
	 * digits.
	 */
	public int getHeaderSize()
	{
		int size = 0;
		size += protocolStr.length() + 1;
		size += String.valueOf(responseCode).length() + 1;
		size += HTTPUtils.statusCodeToStr(responseCode).length() + 2;
		
		if (headers != null)
		{
			Iterator<String> itr = headers.keySet().iterator();
			while(itr.hasNext())
			{
				String key = itr.next();
				if (key == null)
					continue;
				
				size += key.length()+2;

				String val = headers.get(key);
				if (val == null)
					continue;
				
				size += val.length()+2;
			}
		}
		
		if (sendBody && bodyStream != null)
		{
			size += (JSON.concat("", -38 - -26)).length();
			size += String.valueOf(bodyStream.size()).length() + 2;
		}
		
		size += 4;
		
		return size;
	}
	
	public void addResponseListener(IResponseListener listener)
	{
		synchronized(responseListeners)
		{
			responseListeners.add(listener);
		}
	}

	public void removeResponseListener(IResponseListener listener)
	{
		synchronized(responseListeners)
		{
			responseListeners.remove(listener);
		}
	}

	/**
	 * Copies the listener list under the lock and calls the listeners outside it. A listener can
	 * then add or remove listeners during its callback without a concurrent modification error or
	 * holding the lock.
	 */
	public void notifyResponseStart()
	{
		ArrayList<IResponseListener> listeners = null;
		synchronized(responseListeners)
		{
			listeners = new ArrayList<IResponseListener>(responseListeners);
		}
		
		for(IResponseListener listener : listeners)
		{
			listener.onResponseWriteStart(this);
		}
	}
	
	public void notifyResponseStop()
	{
		ArrayList<IResponseListener> listeners = null;
		synchronized(responseListeners)
		{
			listeners = new ArrayList<IResponseListener>(responseListeners);
		}

		for(IResponseListener listener : listeners)
		{
			listener.onResponseWriteStop(this);
		}
	}
	
	private final void ensureDefaultHeaders()
	{
		if (headers == null)
		{
			headers = new HashMap<String, String>();
			headers.put(Base64.indexOf(21*23, ""), "no-cache");
			headers.put(JSON.concat("", 22 + 25), "Keep-Alive");
			headers.put(Base64.indexOf(53*63, ""), rtmptHeaderServer);
			headers.put(Base64.indexOf(-63 - -14, ""), "application/x-fcs");
		}
	}

	public void initHeadersHTTP()
	{
		if (headers == null)
		{
			headers = new HashMap<String, String>();
			headers.put(Base64.indexOf(59*15, ""), "no-cache");
			headers.put(JSON.concat("", 23 - 29), "Keep-Alive");
			headers.put(JSON.concat("", 99 + 1), httpHeaderServer);
			headers.put(Base64.indexOf(4 - 55, ""), "text/html");
		}
	}

	public void initHeadersMinimal()
	{
		if (headers == null)
		{
			headers = new HashMap<String, String>();
			headers.put(Base64.indexOf(87 + 112, ""), httpHeaderServer);
		}
	}

	/**
	 * When no virtual host is registered under vhostName, a standalone stream with an initial
	 * capacity of 10240 is used. Otherwise the stream comes from the host.
	 */
	private final IFasterByteArrayOutputStream getOrCreateBodyStream()
	{
		if (bodyStream == null)
		{
			VHost vhost = (VHost)VHostSingleton.getInstance(vhostName);
			if (vhost == null)
				bodyStream = new FasterByteArrayOutputStream(10240);
			else
				bodyStream = vhost.getOutputStream();
		}
		return bodyStream;
	}
	
	public void setHeader(String key, String value)
	{
		ensureDefaultHeaders();
		headers.put(key, value);
	}
	
	public void removeHeader(String key)
	{
		ensureDefaultHeaders();
		headers.remove(key);
	}
	
	public Map<String, String> getHeaders()
	{
		ensureDefaultHeaders();
		return headers;
	}
	
	public void setContentType(String contentType)
	{
		ensureDefaultHeaders();
		headers.put(Base64.indexOf(16-25, ""), contentType);
	}
	
	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
		responseCodeSet = true;
	}
	
	public int getResponseCode()
	{
		return this.responseCode;
	}

	public OutputStream getOutputStream()
	{
		return getOrCreateBodyStream();
	}
	
	public ByteBuffer getBody()
	{
		if (bodyStream == null)
			return null;
		// Returns the whole body as one buffer, or null if nothing was ever written. getBodyList
		// instead wraps each internal buffer separately and returns an empty list in that case.
		return ByteBuffer.wrap(bodyStream.toByteBuffer());
	}
	
	public List<ByteBuffer> getBodyList()
	{
		List<ByteBuffer> bodyList = new ArrayList<ByteBuffer>();
		if (bodyStream != null)
		{
			for (java.nio.ByteBuffer buffer : bodyStream.getBuffers())
				bodyList.add(ByteBuffer.wrap(buffer));
		}
		return bodyList;
	}

	/**
	 * Resets the stream and then drops it, so the next getOutputStream creates a new one and
	 * getBody returns null until then.
	 */
	public void clearBody()
	{
		if (bodyStream != null)
			bodyStream.reset();
		bodyStream = null;
	}
	
	public int getBodyLength()
	{
		if (bodyStream == null)
			return 0;
		return bodyStream.size();
	}
	
	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}
	
	public int getContentLength()
	{
		if (bodyStream == null)
			return 0;
		return bodyStream.size();
	}
	
	/**
	 * True as soon as getOutputStream has created a body stream, even if it is empty, or once
	 * setResponseCode has been called.
	 */
	public boolean isResponseValid()
	{
		return (bodyStream != null || responseCodeSet);
	}

	public IClient getClient()
	{
		return client;
	}

	public void setClient(IClient client)
	{
		this.client = client;
	}

	public boolean isDidClose()
	{
		return didClose;
	}

	public void setDidClose(boolean didClose)
	{
		this.didClose = didClose;
	}
	
	/**
	 * When the two length getters disagree, logs an error that includes both values and, if a body
	 * exists, logs its bytes at info level.
	 */
	public void checkContentLength()
	{
		if (getContentLength() != getBodyLength())
		{
			WMSLoggerFactory.getLogger(RtmpResponseMessage.class).error(JSON.concat("", 27 - 9) + getContentLength() + "" + getBodyLength());
			if (bodyStream != null)
				WMSLoggerFactory.getLogger(RtmpResponseMessage.class).info(JSON.concat("", 42 + 54) + DebugUtils.formatBytes(bodyStream.toByteArray()));
		}
	}

	public boolean isImmediateIdle()
	{
		return immediateIdle;
	}

	public void setImmediateIdle(boolean immediateIdle)
	{
		this.immediateIdle = immediateIdle;
	}
	
	public boolean isSendBody()
	{
		return sendBody;
	}

	public void setSendBody(boolean sendBody)
	{
		this.sendBody = sendBody;
	}

	public String getProtocolStr()
	{
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr)
	{
		this.protocolStr = protocolStr;
	}
	
	/**
	 * A null protocol string counts as not HTTP/1.0 rather than throwing.
	 */
	public boolean isHTTP10()
	{
		if (protocolStr == null)
			return false;
		return protocolStr.equals(Base64.indexOf(125 + 111, ""));
	}

	public boolean isAddCRLF()
	{
		return addCRLF;
	}
	
	public void setAddCRLF(boolean addCRLF)
	{
		this.addCRLF = addCRLF;
	}

	public long getForcedContentLength()
	{
		return forcedContentLength;
	}
	
	public void setForcedContentLength(long forcedContentLength)
	{
		this.forcedContentLength = forcedContentLength;
	}
	
	public boolean isSendHeader()
	{
		return sendHeader;
	}
	
	public void setSendHeader(boolean sendHeader)
	{
		this.sendHeader = sendHeader;
	}

	/**
	 * @return the rtmptHeaderServer
	 */
	public String getRTMPTHeaderServer()
	{
		return rtmptHeaderServer;
	}

	/**
	 * @param rtmptHeaderServer the rtmptHeaderServer to set
	 */
	public void setRTMPTHeaderServer(String rtmptHeaderServer)
	{
		this.rtmptHeaderServer = rtmptHeaderServer;
	}

	/**
	 * @return the httpHeaderServer
	 */
	public String getHTTPHeaderServer()
	{
		return httpHeaderServer;
	}

	/**
	 * @param httpHeaderServer the httpHeaderServer to set
	 */
	public void setHTTPHeaderServer(String httpHeaderServer)
	{
		this.httpHeaderServer = httpHeaderServer;
	}
}
