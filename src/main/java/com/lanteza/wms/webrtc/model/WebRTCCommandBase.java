/*
 * Plain mutable holder for one signalling message: setters store values as given and getters hand
 * them back, with no validation, copying or locking. Fields left unset keep their defaults, so
 * direction and SDP type read 0 (the WebRTCCommands unknown id), strings read null and the local
 * port reads -1. The protected fields can also be assigned directly by subclasses or classes in
 * this package, which is the only way localPort changes, since it has no setter.
 */
package com.lanteza.wms.webrtc.model;

import com.lanteza.wms.websocket.model.IWebSocketSession;

import java.util.Map;

/**
 * What a WebRTC signalling command and its response have in common: the command, its direction
 * (WebRTCCommands ids), the application, instance and stream it names, the session id, the
 * session description, and where the command came from.
 */
public abstract class WebRTCCommandBase
{
	protected String command = null;
	protected int direction = WebRTCCommands.DIRECTION_UNKNOWN;
	protected String applicationName = null;
	protected String appInstanceName = null;
	protected String streamName = null;
	protected String sessionId = null;
	/**
	 * -1 means no port has been assigned; a real port is 0 to 65535.
	 */
	protected int localPort = -1;

	/**
	 * Uses the SDPTYPE ids, which equal direction ids: 1 is an answer and 2 is an offer, so
	 * comparing sdpType with a DIRECTION constant compiles and matches without error.
	 */
	private int sdpType = WebRTCCommands.SDPTYPE_UNKNOWN;
	private String sdpStr = null;
	private String jsonStr = null;
	/**
	 * Holds the caller's map itself, so later changes to that map show up here.
	 */
	private Map<String, Object> jsonEntries = null;
	private String queryStr = null;
	private String remoteIpAddress = null;
	private String remoteHost = null;
	private IWebSocketSession webSocketSession = null;

	public String getCommand()
	{
		return command;
	}

	public void setCommand(String command)
	{
		this.command = command;
	}

	public int getDirection()
	{
		return direction;
	}

	/**
	 * Any int is stored, including ids that WebRTCCommands does not define; convert text with
	 * directionStringToId first to get 0, 1 or 2.
	 */
	public void setDirection(int direction)
	{
		this.direction = direction;
	}

	public String getApplicationName()
	{
		return applicationName;
	}

	public void setApplicationName(String applicationName)
	{
		this.applicationName = applicationName;
	}

	public String getAppInstanceName()
	{
		return appInstanceName;
	}

	public void setAppInstanceName(String appInstanceName)
	{
		this.appInstanceName = appInstanceName;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getSessionId()
	{
		return sessionId;
	}

	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}

	// port of the server's host port the command came in on
	public int getLocalPort()
	{
		return localPort;
	}

	public int getSDPType()
	{
		return sdpType;
	}

	/**
	 * Takes an id, not the text; use WebRTCCommands.sdpTypeStringToId to turn "offer" into 2.
	 */
	public void setSDPType(int sdpType)
	{
		this.sdpType = sdpType;
	}

	public String getSDPStr()
	{
		return sdpStr;
	}

	public void setSDPStr(String sdpStr)
	{
		this.sdpStr = sdpStr;
	}

	public void setJSONStr(String jsonStr)
	{
		this.jsonStr = jsonStr;
	}

	public void setJSONEntries(Map<String, Object> jsonEntries)
	{
		this.jsonEntries = jsonEntries;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	public void setRemoteIpAddress(String remoteIpAddress)
	{
		this.remoteIpAddress = remoteIpAddress;
	}

	public void setRemoteHost(String remoteHost)
	{
		this.remoteHost = remoteHost;
	}

	public void setWebSocketSession(IWebSocketSession webSocketSession)
	{
		this.webSocketSession = webSocketSession;
	}
}
