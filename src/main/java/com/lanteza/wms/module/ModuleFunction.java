/*
 * Wraps one reflectively found handler method so callers can fire it with arguments of many
 * shapes: client calls, HTTP streaming session events, key and encryption lookups, packetizer
 * segments and push publish events. Each overload packs its parameters, in order, into an Object
 * array and passes them to Method.invoke on the stored handler instance, or on an explicit target
 * in one case. Which overload runs is fixed at compile time by the static types at the call site,
 * so the reflected method's parameter list must match that overload's count, order and types.
 * Every failure is caught, logged with the function name, and swallowed; nothing is returned to
 * the caller.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerCupertinoRequestContext;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerRequestContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.IHTTPStreamerMPEGDashIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerMPEGDashRequestContext;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerSessionMPEGDash;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSanJoseRequestContext;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSmoothStreamingRequestContext;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.pushpublish.model.IPushPublishSession;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.lang.reflect.Method;

public class ModuleFunction
{
	Class handlerClass = null;
	/**
	 * The reflected method every overload calls; if its parameters do not line up with the
	 * overload used, Method.invoke throws IllegalArgumentException, which the catch blocks log.
	 */
	Method handlerMethod = null;
	/**
	 * Read only to label log messages, so a failing call can be traced to its handler.
	 */
	String functionName = null;
	/**
	 * Receiver for Method.invoke; for a static handler method it is ignored, while for an instance
	 * method a null here makes the call throw NullPointerException, which is logged rather than
	 * raised.
	 */
	Object handlerInstance = null;

	/**
	 * Stores the values without checking them; a null handlerMethod only surfaces later as a
	 * NullPointerException inside an invoke, where it is caught and logged.
	 */
	public ModuleFunction(Class handlerClass, Method handlerMethod, String functionName, Object handlerInstance)
	{
		this.handlerClass = handlerClass;
		this.handlerMethod = handlerMethod;
		this.functionName = functionName;
		this.handlerInstance = handlerInstance;
	}

	/**
	 * The handler must take (IClient, RequestFunction, AMFDataList) in that order. An exception
	 * thrown by the handler itself arrives wrapped in InvocationTargetException, so the logged
	 * stack trace shows the real failure as its cause.
	 */
	public void invoke(IClient client, RequestFunction function, AMFDataList dataList)
	{
		try
		{
			handlerMethod.invoke(handlerInstance, new Object[] { client, function, dataList });
		}
		catch(Exception e)
		{
			// The log text is a prefix from a helper call followed by the function name, and the
			// exception is passed so its stack trace is logged too.
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.indexOf(4,"") + functionName + "",e);
		}
	}

	/**
	 * Every one-argument call resolves to this overload, since all others take two or more
	 * parameters, so the handler must declare exactly one parameter that accepts the value.
	 */
	public void invoke(Object instance)
	{
		try
		{
			handlerMethod.invoke(handlerInstance, new Object[] { instance });
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.concat("",357) + functionName + "",e);
		}
	}

	/**
	 * Like the client form but with a leading String, so the handler takes four parameters.
	 */
	public void invoke(String name, IClient client, RequestFunction function, AMFDataList dataList)
	{
		try
		{
			handlerMethod.invoke(handlerInstance, new Object[] { name, client, function, dataList });
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.indexOf(7,"") + functionName + "",e);
		}
	}

	// invokes the handler method on the given target instead of the stored instance
	public void invoke(IClient client, RequestFunction function, AMFDataList dataList, Object target)
	{
		try
		{
			// The stored handlerInstance is bypassed, letting one ModuleFunction serve many
			// receivers; target must be an instance of the method's declaring class or
			// Method.invoke throws IllegalArgumentException, which is logged.
			handlerMethod.invoke(target, new Object[] { client, function, dataList });
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.concat("",407) + functionName + "",e);
		}
	}

	/**
	 * Handler takes (IHTTPStreamerSession, IHTTPStreamerRequestContext); whether this or a
	 * session-specific overload runs depends on the declared types of the caller's variables.
	 */
	public void invoke(IHTTPStreamerSession httpSession, IHTTPStreamerRequestContext requestContext)
	{
		try
		{
			handlerMethod.invoke(handlerInstance, new Object[] { httpSession, requestContext });
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.concat("",4) + functionName + "",e);
		}	
	}

	/**
	 * The handler may write to resp; anything it has done before throwing stays done, because the
	 * catch only logs.
	 */
	public void invoke(HTTPStreamerSessionCupertino httpSession, IHTTPRequest req, IHTTPResponse resp)
	{
		try
		{
			handlerMethod.invoke(handlerInstance, new Object[] { httpSession, req, resp });
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.concat("",44) + functionName + "",e);
		}	
	}

	/**
	 * The key array is one element of the Object array, so it reaches the handler as a single
	 * parameter, by reference, not spread into several.
	 */
	public void invoke(HTTPStreamerSessionCupertino httpSession, byte[] key)
	{
		try
		{
			handlerMethod.invoke(handlerInstance, new Object[] { httpSession, key });
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.indexOf(-48,"") + functionName + "",e);
		}	
	}

	/**
	 * chunkDurationUs and segmentNum are boxed to Long and Integer, and Method.invoke unboxes
	 * them, so the handler must declare long and int (or those wrapper types) in exactly these
	 * positions.
	 */
	public void invoke(HTTPStreamerSessionCupertino httpSession, IHTTPStreamerCupertinoIndex index, CupertinoEncInfo encInfo, long chunkDurationUs, int segmentNum) 
	{
		try
		{
			handlerMethod.invoke(handlerInstance, new Object[] { httpSession, index, encInfo, chunkDurationUs, segmentNum });
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.concat("",2451) + functionName + "",e);
		}	
	}

	public void invoke(HTTPStreamerSessionCupertino httpSession, HTTPStreamerCupertinoRequestContext requestContext)
	{
		try
		{
			handlerMethod.invoke(handlerInstance, new Object[] { httpSession, requestContext });
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.concat("",675) + functionName + "",e);
		}	
	}

	/**
	 * Adds a byte array after the response, making a four-parameter handler.
	 */
	public void invoke(HTTPStreamerSessionCupertino httpSession, IHTTPRequest req, IHTTPResponse resp, byte[] data)
	{
		try
		{
			handlerMethod.invoke(handlerInstance, new Object[] { httpSession, req, resp, data });
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.concat("",7) + functionName + "",e);
		}	
	}

	public void invoke(HTTPStreamerSessionSanJose httpSession, IHTTPRequest req, IHTTPResponse resp) 
	{  
		try
		{
			handlerMethod.invoke(handlerInstance, new Object[] { httpSession, req, resp });
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.concat("",13+48) + functionName + "",e);
		}	
	}

	public void invoke(HTTPStreamerSessionSanJose httpSession, HTTPStreamerSanJoseRequestContext requestContext) 
	{      
		try
		{
			handlerMethod.invoke(handlerInstance, new Object[] { httpSession, requestContext });
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.concat("",4) + functionName + "",e);
		}	
	}

	/**
	 * The data array is passed by reference, so changes the handler makes to it are visible to the
	 * caller.
	 */
	public void invoke(HTTPStreamerSessionSanJose httpSession, byte[] data) 
	{              
		try
		{
			handlerMethod.invoke(handlerInstance, new Object[] { httpSession, data });
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.indexOf(-2,"") + functionName + "",e);
		}	
	}

	/**
	 * Key lookup by application and stream name; the handler receives the caller's own array and
	 * can fill or change it in place.
	 */
	public void invoke(IApplicationInstance appInstance, String streamName, byte[] key)
	{
		try
		{
			handlerMethod.invoke(handlerInstance, new Object[] { appInstance, streamName, key });
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.indexOf(26,"") + functionName + "",e);
		}
	}

	/**
	 * Told apart from the later packetizer overload by CupertinoEncInfo and an int segment number;
	 * the handler must declare int here.
	 */
	public void invoke(ILiveStreamPacketizer liveStreamPacketizer, String uuid, CupertinoEncInfo encInfo, long chunkDurationUs, int segmentNum) 
	{
		try
		{
			handlerMethod.invoke(handlerInstance, new Object[] { liveStreamPacketizer, uuid, encInfo, chunkDurationUs, segmentNum });
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.concat("",64) + functionName + "",e);
		}	
	}

	public void invoke(HTTPStreamerSessionSmoothStreamer httpSession, PlayReadyKeyInfo playReadyKeyInfo)
	{
		try
		{
			handlerMethod.invoke(handlerInstance, new Object[] { httpSession, playReadyKeyInfo });
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.concat("",117) + functionName + "",e);
		}	
	}

	public void invoke(HTTPStreamerSessionSmoothStreamer httpSession, HTTPStreamerSmoothStreamingRequestContext requestContext)
	{
		try
		{
			handlerMethod.invoke(handlerInstance, new Object[] { httpSession, requestContext });
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.concat("",7) + functionName + "",e);
		}	
	}

	/**
	 * DASH form with CencInfo and a long chunk duration, but no segment number.
	 */
	public void invoke(HTTPStreamerSessionMPEGDash httpSession, IHTTPStreamerMPEGDashIndex index, CencInfo cencInfo,	long chunkDurationUs)
	{  
		try
		{
			handlerMethod.invoke(handlerInstance, new Object[] { httpSession, index, cencInfo, chunkDurationUs });
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.concat("",2021) + functionName + "",e);
		}	
	}

	public void invoke(HTTPStreamerSessionMPEGDash httpSession, HTTPStreamerMPEGDashRequestContext requestContext)
	{
		try
		{
			handlerMethod.invoke(handlerInstance, new Object[] { httpSession, requestContext });
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.indexOf(4,"") + functionName + "",e);
		}
	}

	/**
	 * segmentNum is boxed to Long, and a Long cannot narrow to int, so a handler declaring an int
	 * here fails with IllegalArgumentException, which is logged and ignored.
	 */
	public void invoke(ILiveStreamPacketizer liveStreamPacketizer, String streamName,	CencInfo cencInfo, long segmentNum)
	{
		try
		{
			handlerMethod.invoke(handlerInstance, new Object[] { liveStreamPacketizer, streamName, cencInfo, segmentNum });
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.indexOf(6,"") + functionName + "",e);
		}
	}

	/**
	 * Push publish form: handler takes (String, IMediaStream, IPushPublishSession).
	 */
	public void invoke(String name, IMediaStream stream, IPushPublishSession publishSession)
	{
		try
		{
			handlerMethod.invoke(handlerInstance, new Object[] { name, stream, publishSession });
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.indexOf(6,"") + functionName + "",e);
		}
	}

	/**
	 * Same shape as the byte-array key overload, but passes a PlayReadyKeyInfo object as the third
	 * parameter.
	 */
	public void invoke(IApplicationInstance appInstance, String streamName, PlayReadyKeyInfo playReadyKeyInfo)
	{
		try
		{
			handlerMethod.invoke(handlerInstance, new Object[] { appInstance, streamName, playReadyKeyInfo });
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.indexOf(6,"") + functionName + "",e);
		}	
	}
}
