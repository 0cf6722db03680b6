package com.lanteza.wms.webrtc.model;

/**
 * An ICE candidate of the server that a signalling response hands to the browser. toString gives
 * the candidate attribute value (RFC 8839 section 5.1): foundation, component id, transport,
 * priority, address, port and type; a TCP candidate of the server is passive (RFC 6544).
 */
public class WebRTCCommandIceCandidate
{
	private String foundation = null;
	/**
	 * Component 1 is RTP; the defaults describe a UDP host candidate.
	 */
	private int componentId = 1;
	private String transportType = "udp";
	private long priority = 0;
	private String ipAddress = null;
	private int port = 0;
	private String typeStr = "host";

	public String getFoundation()
	{
		return foundation;
	}

	public void setFoundation(String foundation)
	{
		this.foundation = foundation;
	}

	public int getComponentId()
	{
		return componentId;
	}

	public void setComponentId(int componentId)
	{
		this.componentId = componentId;
	}

	public String getTransportType()
	{
		return transportType;
	}

	public void setTransportType(String transportType)
	{
		this.transportType = transportType;
	}

	public long getPriority()
	{
		return priority;
	}

	public void setPriority(long priority)
	{
		this.priority = priority;
	}

	public String getIpAddress()
	{
		return ipAddress;
	}

	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}

	public int getPort()
	{
		return port;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	public String getTypeStr()
	{
		return typeStr;
	}

	public void setTypeStr(String typeStr)
	{
		this.typeStr = typeStr;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		// A null foundation or address prints as "null".
		sb.append("candidate:").append(foundation);
		sb.append(' ').append(componentId);
		sb.append(' ').append(transportType);
		sb.append(' ').append(priority);
		sb.append(' ').append(ipAddress);
		sb.append(' ').append(port);
		sb.append(" typ ").append(typeStr);
		// The match ignores case, so "TCP" also gets the tcptype; UDP candidates never do.
		if ("tcp".equalsIgnoreCase(transportType))
			sb.append(" tcptype passive");
		return sb.toString();
	}
}
