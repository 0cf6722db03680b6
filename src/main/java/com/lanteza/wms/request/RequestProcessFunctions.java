package com.lanteza.wms.request;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.sharedobject.SharedObjectActions;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Iterator;
import java.util.List;

/**
 * Handles the complete RTMP messages a client sent (RequestFunction), in order:
 * <ul>
 * <li>commands (20, AMF3: 17): connect goes to ModuleConnect; _result and _error answer a call the
 * server made (the client's call results); any other name is a module method of the application
 * instance (lib.instance.method: a component method); a command no module takes that was sent on a
 * stream goes to the stream's callbacks;</li>
 * <li>data messages (18, AMF3: 15) on a stream go to the stream's callbacks (the stream has already
 * taken the data itself);</li>
 * <li>shared object messages (19, AMF3: 16): the events (use, release, request change, send message,
 * request remove) go to SharedObjectActions.</li>
 * </ul>
 */
public class RequestProcessFunctions
{
	// shared object events
	private static final int SO_USE = 1;
	private static final int SO_RELEASE = 2;
	private static final int SO_REQUEST_CHANGE = 3;
	private static final int SO_SEND_MESSAGE = 6;
	private static final int SO_REQUEST_REMOVE = 10;

	// shared object message flag: persistent
	private static final int SO_FLAG_PERSISTENT = 2;

	public static void processFunctions(IVHost vhost, Client client, List functions)
	{
		Iterator it = functions.iterator();
		while (it.hasNext())
		{
			RequestFunction function = (RequestFunction)it.next();
			// A message still missing chunks is not handled in this pass.
			if (function.isPartial())
				continue;

			// Each message gets its own try, so one bad message is logged and the rest of the list
			// is still handled.
			try
			{
				int type = function.getType();
				if (type == IVHost.CONTENTTYPE_FUNCTION || type == IVHost.CONTENTTYPE_FUNCTION3)
					processCommand(vhost, client, function);
				else if (type == IVHost.CONTENTTYPE_DATA || type == IVHost.CONTENTTYPE_DATA3)
					processData(client, function);
				else if (type == IVHost.CONTENTTYPE_SHAREDOBJECTS || type == IVHost.CONTENTTYPE_SHAREDOBJECTS3)
					processSharedObject(client, function);
				else
					WMSLoggerFactory.getLogger(RequestProcessFunctions.class).debug("processFunctions: client " + client.getClientId() + " message type not handled: " + type);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RequestProcessFunctions.class).error("processFunctions: client " + client.getClientId() + ": " + e.toString(), e);
			}
		}
	}

	private static void processCommand(IVHost vhost, Client client, RequestFunction function)
	{
		AMFDataList params = function.getMessage();
		if (params == null || params.size() == 0)
			return;

		AMFData methodData = params.get(0);
		// The first value must be the command name as a string; anything else is dropped without a
		// log.
		if (methodData == null || methodData.getType() != AMFData.DATA_TYPE_STRING)
			return;
		String methodName = (String)methodData.getValue();

		// connect is handled before the application check because it does not need the client to
		// have an application instance.
		if (methodName.equals("connect"))
		{
			ModuleConnect.connect(vhost, client, function, params);
			return;
		}

		// Replies to calls the server made are taken here, before the application check, so they
		// are handled even without an application instance.
		if (methodName.equals("_result") || methodName.equals("_error"))
		{
			client.getCallResults().handleResult(client, function, params);
			return;
		}

		IApplicationInstance appInstance = client.getAppInstance();
		if (appInstance == null)
		{
			WMSLoggerFactory.getLogger(RequestProcessFunctions.class).warn("processCommand: client " + client.getClientId() + " not connected to an application: " + methodName);
			return;
		}

		ModuleFunctions modFunctions = appInstance.getModFunctions();
		boolean handled = false;
		// A registered method name wins over the component form; only a name of exactly three
		// dot-separated parts, such as "lib.instance.method", is tried as a component ("a.b" and
		// "a.b.c.d" are not).
		if (modFunctions.exists(methodName))
			handled = modFunctions.invoke(methodName, client, function, params);
		else if (methodName.split("\\.").length == 3)
			handled = modFunctions.invokeComponent(methodName, client, function, params);

		if (!handled)
		{
			IMediaStream stream = getStream(client, function.getSrc());
			if (stream != null)
				stream.handleCallback(function);
			else
				WMSLoggerFactory.getLogger(RequestProcessFunctions.class).debug("processCommand: client " + client.getClientId() + " method not found: " + methodName);
		}
	}

	private static void processData(Client client, RequestFunction function)
	{
		IMediaStream stream = getStream(client, function.getSrc());
		if (stream != null)
			stream.handleCallback(function);
	}

	private static IMediaStream getStream(Client client, int streamId)
	{
		// Message stream id 0 is the connection itself, so ids of 0 or below never map to a
		// stream.
		if (streamId <= 0)
			return null;
		IApplicationInstance appInstance = client.getAppInstance();
		if (appInstance == null)
			return null;
		MediaStreamMap streams = appInstance.getStreams();
		if (streams == null)
			return null;
		return streams.getStream(client, streamId);
	}

	/**
	 * Shared object message: (AMF3: one format byte) name, version, flags, 4 reserved bytes, then events
	 * of type (1 byte), size (4 bytes) and data.
	 */
	private static void processSharedObject(Client client, RequestFunction function) throws Exception
	{
		if (client.getAppInstance() == null)
			return;

		byte[] data = function.getData();
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		// The AMF3 form carries one leading format byte before the same layout.
		if (function.getType() == IVHost.CONTENTTYPE_SHAREDOBJECTS3)
			in.skipBytes(1);

		// readUTF reads a 2-byte length, then that many bytes; a body too short throws, and
		// processFunctions logs it.
		String name = in.readUTF();
		in.readInt(); // version
		int flags = in.readInt();
		in.readInt(); // reserved
		// Only bit value 2 of the flags is read.
		boolean persistent = (flags & SO_FLAG_PERSISTENT) != 0;

		// One context is shared by every event in this message.
		AMFDataContextDeserialize context = AMFData.createContextDeserialize();

		// 5 bytes is the event header (1 type byte and 4 size bytes); with fewer left, the loop
		// ends.
		while (in.available() >= 5)
		{
			int eventType = in.readUnsignedByte();
			int size = in.readInt();
			// The size is clamped to what is left and to at least 0, e.g. size 100 with 40 bytes
			// left reads 40, and a negative size reads nothing.
			byte[] eventData = new byte[Math.max(0, Math.min(size, in.available()))];
			in.readFully(eventData);

			switch (eventType)
			{
				case SO_USE:
					SharedObjectActions.connect(client, name, persistent, context);
					break;
				case SO_RELEASE:
					SharedObjectActions.disconnect(client, name, persistent, context);
					break;
				case SO_REQUEST_CHANGE:
				{
					DataInputStream eventIn = new DataInputStream(new ByteArrayInputStream(eventData));
					String propertyName = eventIn.readUTF();
					// Everything after the property name is the value, passed on still encoded.
					byte[] value = new byte[eventIn.available()];
					eventIn.readFully(value);
					SharedObjectActions.setValue(client, name, persistent, propertyName, value, context);
					break;
				}
				case SO_SEND_MESSAGE:
				{
					// handler name as an AMF0 string (type marker, then the string), then the arguments
					DataInputStream eventIn = new DataInputStream(new ByteArrayInputStream(eventData));
					// The type marker is skipped without checking it.
					eventIn.readUnsignedByte();
					String methodName = eventIn.readUTF();
					byte[] arguments = new byte[eventIn.available()];
					eventIn.readFully(arguments);
					SharedObjectActions.send(client, name, persistent, methodName, arguments, context);
					break;
				}
				case SO_REQUEST_REMOVE:
				{
					DataInputStream eventIn = new DataInputStream(new ByteArrayInputStream(eventData));
					String propertyName = eventIn.readUTF();
					SharedObjectActions.delete(client, name, persistent, propertyName, context);
					break;
				}
				default:
					WMSLoggerFactory.getLogger(RequestProcessFunctions.class).debug("processSharedObject: client " + client.getClientId() + " event not handled: " + eventType);
					break;
			}
		}
	}
}
