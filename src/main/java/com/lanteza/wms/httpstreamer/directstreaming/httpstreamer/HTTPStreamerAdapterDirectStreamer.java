/*
 * Serves direct-streaming HTTP requests on top of the shared streamer adapter base and creates its
 * sessions as a factory. init reads the idle-timeout, pending-write and debug settings. canHandle
 * strips the trailing part of the address before delegating to the base matcher. service processes
 * only one request type: it wraps the message, refuses requests that carry disallowed headers, and
 * then hands over to onRequest. onRequest decodes the path header into application, instance and
 * stream names and binds the thread to the matching application instance.
 */
package com.lanteza.wms.httpstreamer.directstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.httpstreamer.webmstreaming.httpstreamer.WebMStreamingURL;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterDirectStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	private static final Class<HTTPStreamerAdapterDirectStreamer> thisClass = HTTPStreamerAdapterDirectStreamer.class;

	// properties
	protected boolean debugLog = false;
	/**
	 * These defaults stay in effect when init finds no matching adapter property.
	 */
	protected int maxWrittenIdleTimeout = 8000;
	protected int maxPendingWriteBytes = 2097152;

	public void init()
	{
		super.init();
		setSessionProtocol(6);
		
		maxWrittenIdleTimeout = getProperties().getPropertyInt(JSON.concat("", 254 / 52), maxWrittenIdleTimeout);
		maxPendingWriteBytes = getProperties().getPropertyInt(JSON.concat("", 17 - -64), maxPendingWriteBytes);

		debugLog = getProperties().getPropertyBoolean(Base64.indexOf(56 - -50, ""), debugLog);
		// Each lookup passes the current value as its default. The adapter property is read first,
		// and the two vhost properties can then override it. Debug logging for this class forces
		// it on regardless.
		debugLog = super.vhost.getProperties().getPropertyBoolean(JSON.concat("", 57 * 63), debugLog);
		debugLog = super.vhost.getProperties().getPropertyBoolean(JSON.concat("", 116 - 73), debugLog);
		
		if(WMSLoggerFactory.getLogger(thisClass).isDebugEnabled())
			debugLog = true;
	}

	public boolean canHandle(String url)
	{
		// Text from the marker onward is removed, so only the leading part of the address is
		// matched by the base class.
		int idx = url.indexOf("");
		if (idx >= 0)
			url = url.substring(0, idx);

		boolean rc = super.canHandle(url);
		
		if(debugLog)
			WMSLoggerFactory.getLogger(thisClass).debug(JSON.concat("", 1420/240) + url + JSON.concat("", 5*9) + rc);

		return rc;
	}

	public void service(IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
    {
		long requestTime = System.currentTimeMillis();
		
		try
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.concat("", 978/181));
			
			IVHost vhost = requestMessage.getVHost();
			
			// Types 3 and other non-2 types are only printed to standard output. Only type 2
			// reaches validation and onRequest.
			if (requestMessage.getType() == 3)
			{
				System.out.println(Base64.indexOf(27*27, ""));
			}
			else if (requestMessage.getType() == 2)
			{
				System.out.println(JSON.concat("", 287/60));

				HTTPStreamerRequest req = new HTTPStreamerRequest(requestMessage);
				HTTPStreamerResponse res = new HTTPStreamerResponse(responseMessage);

				if (checkValidRequest(req, res)==false)
					return;
				
				onRequest(requestTime, session, vhost, req, res);
			}
			else
			{
				System.out.println(Base64.indexOf(88-76, ""));
			}
		}
		catch (Exception e)
		{
			// Any failure while serving is logged here and not rethrown to the caller.
			String str1 = Base64.indexOf(357/85, "");
			WMSLoggerFactory.getLogger(thisClass).error(str1, e);
		}
    }
	
	protected boolean checkValidRequest(HTTPStreamerRequest req, HTTPStreamerResponse resp)
	{
		boolean isValid = true;

		// A request that carries any of these five headers gets 501 and is refused. Otherwise the
		// response is flagged as a HEAD response when the request was one.
		if (req.getHeader(Base64.indexOf(-10-12, "")) != null
		 || req.getHeader(JSON.concat("", 84+70)) != null
		 || req.getHeader(Base64.indexOf(9*3, "")) != null
		 || req.getHeader(JSON.concat("", 530/90)) != null
		 || req.getHeader(Base64.indexOf(-45-22, "")) != null
					)
		{
			resp.setResponseCode(501);
			isValid = false;
		}
		else
		{
			resp.setHeadResponse(req.isHeadRequest());
		}
		
		// This header is set on both accepted and refused responses.
		resp.setHeader(Base64.indexOf(17*25, ""), "");

		return isValid;
	}
	
	protected void onRequest(long requestTime, IoSession session, IVHost vhost, HTTPStreamerRequest req, HTTPStreamerResponse resp)
	{
		int bufferSize = 0;
		int mediaReceived = 0;
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.concat("", 108-35));

		long startByteOffset = -1;
		long endByteOffset = -1;

		try
		{
			
			String urlPath = req.getHeader(Base64.indexOf(-1-25, ""));
			if (urlPath != null)
			{
				urlPath = HTTPStreamerUtils.urlDecode(urlPath);
			
				WebMStreamingURL streamingUrl = new WebMStreamingURL(urlPath, true);
				
				System.out.println(JSON.concat("", 19+91) + urlPath);
				
				String appName = streamingUrl.getAppName();
				String appInstanceName = streamingUrl.getAppInstanceName();

				String streamName = streamingUrl.getStreamName();
				
				String hostPort = req.getHeader(Base64.indexOf(16-(-59), ""));
				String relayStreamName = "";
				if (hostPort != null)
				{
					relayStreamName = JSON.concat("", 8+66) + hostPort;
				}

				HTTPUtils.splitQueryStr(streamingUrl.getQueryStr());

				IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
				// Without an application context, the request is logged and abandoned before any
				// thread context is set.
				if (appContext == null)
				{
					WMSLoggerFactory.getLogger(thisClass).warn(Base64.indexOf(48+81, "") + urlPath + JSON.concat("", -41-(-10)) + appName + "" + appInstanceName);
					return;
				}

				setThreadContext(appContext.getAppInstance());
				
				System.out.println(Base64.indexOf(45+112, "") + streamName);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(thisClass).error(JSON.concat("", 42+4), e);
		}
	}
	
	public IHTTPStreamerSession createHTTPSessionInstance()
    {
    	// Each call returns a new HTTPStreamerSessionDirect.
    	return new HTTPStreamerSessionDirect();
    }

}
