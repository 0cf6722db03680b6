/*
 * Holds a summary of a virtual host: the name and description kept by the base class, plus the
 * connecting IP address, port and SSL flag. Jackson sees these as JSON properties and XStream
 * writes them as XML attributes. The argument constructors take the SSL flag as text, and one of
 * them also takes the port as text.
 */
package com.lanteza.wms.rest.vhosts;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.lanteza.wms.rest.ShortObject;

/**
 * Unknown JSON properties are skipped during deserialization instead of causing an error.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class VHostShortObject extends ShortObject
{
	@JsonProperty("connectingIPAddress")
    @XStreamAlias("connectingIPAddress")
	@XStreamAsAttribute
	protected String connectingIPAddress;

	@JsonProperty("connectingPort")
    @XStreamAlias("connectingPort")
	@XStreamAsAttribute
	protected int connectingPort;

	@JsonProperty("connectingSSLEnable")
    @XStreamAlias("connectingSSLEnable")
	@XStreamAsAttribute
	protected boolean connectingSSLEnable;

	public String getConnectingIPAddress()
	{
		return connectingIPAddress;
	}

	public void setConnectingIPAddress(String connectingIPAddress)
	{
		this.connectingIPAddress = connectingIPAddress;
	}

	public int getConnectingPort()
	{
		return connectingPort;
	}

	public void setConnectingPort(int port)
	{
		this.connectingPort = port;
	}

	public boolean isConnectingSSLEnable()
	{
		return connectingSSLEnable;
	}

	public void setConnectingSSLEnable(boolean ssl)
	{
		this.connectingSSLEnable = ssl;
	}

	public VHostShortObject()
	{
		super();
	}

	public VHostShortObject(String name, String connectingIPAddress, int connectingPort, String connectingSSLEnable, String description)
	{
		super(name, description);
		this.connectingIPAddress = connectingIPAddress;
		this.connectingPort = connectingPort;
		// Boolean.parseBoolean returns true only for "true" in any letter case; null or any other
		// text gives false.
		this.connectingSSLEnable = Boolean.parseBoolean(connectingSSLEnable);
	}

	public VHostShortObject(String name, String connectingIPAddress, String connectingPort, String connectingSSLEnable, String description)
	{
		super(name, description);
		this.connectingIPAddress = connectingIPAddress;
		this.connectingSSLEnable = Boolean.parseBoolean(connectingSSLEnable);
		// A null port leaves the field at 0. Text that is not a number makes Integer.parseInt
		// throw NumberFormatException.
		if (connectingPort != null)
			this.connectingPort = Integer.parseInt(connectingPort);
	}

	/**
	 * This object's IP address is dereferenced, so it must be non-null before equals is called;
	 * the argument's address may be null.
	 */
	@Override
	public boolean equals(Object vhostShortObject)
	{
		// Equality covers the base fields, the IP address and the port, but not the SSL flag.
		return (vhostShortObject instanceof VHostShortObject &&
				super.equals(vhostShortObject) &&
				this.connectingIPAddress.equals(((VHostShortObject) vhostShortObject).connectingIPAddress) &&
				this.connectingPort == ((VHostShortObject) vhostShortObject).connectingPort);
	}
}
