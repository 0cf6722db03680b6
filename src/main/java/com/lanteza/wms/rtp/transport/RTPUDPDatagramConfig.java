/*
 * Holds datagram socket settings and applies some of them to a MINA DatagramSessionConfig.
 * configureSessionConfig always sets address reuse, but it sets the buffer sizes and traffic class
 * only when they are positive, so zero or a negative value leaves what the session config already
 * had. The multicast fields, the timeout and the maximum packet size are only stored and read
 * here.
 */
package com.lanteza.wms.rtp.transport;

import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

/**
 * Socket settings for the RTP datagram sockets of a virtual host (VHost.xml
 * RTP/DatagramConfiguration/Incoming or Outgoing).
 */
public class RTPUDPDatagramConfig
{
	private boolean reuseAddress = true;
	private boolean multicastBindToAddress = false;
	/**
	 * Kept as text; null means no interface has been configured.
	 */
	private String multicastInterfaceAddress = null;
	/**
	 * Socket receive buffer size in bytes, so 2048000 is about 2 MB.
	 */
	private int receiveBufferSize = 2048000;
	private int sendBufferSize = 65000;
	private int trafficClass = 0;
	private int multicastTimeout = 50;
	private int datagramMaximumPacketSize = 4096;

	public void configureSessionConfig(DatagramSessionConfig sessionConfig)
	{
		// Applied unconditionally, so a false value actively turns reuse off rather than leaving
		// the default.
		sessionConfig.setReuseAddress(reuseAddress);
		// A size of 0 or below skips the call, so the platform default buffer size stays in
		// effect.
		if (receiveBufferSize > 0)
			sessionConfig.setReceiveBufferSize(receiveBufferSize);
		if (sendBufferSize > 0)
			sessionConfig.setSendBufferSize(sendBufferSize);
		// Traffic class 0 is never passed on; only a positive value reaches the socket.
		if (trafficClass > 0)
			sessionConfig.setTrafficClass(trafficClass);
	}

	public boolean isReuseAddress()
	{
		return reuseAddress;
	}

	public void setReuseAddress(boolean reuseAddress)
	{
		this.reuseAddress = reuseAddress;
	}

	public boolean isMulticastBindToAddress()
	{
		return multicastBindToAddress;
	}

	public void setMulticastBindToAddress(boolean multicastBindToAddress)
	{
		this.multicastBindToAddress = multicastBindToAddress;
	}

	public String getMulticastInterfaceAddress()
	{
		return multicastInterfaceAddress;
	}

	public void setMulticastInterfaceAddress(String multicastInterfaceAddress)
	{
		this.multicastInterfaceAddress = multicastInterfaceAddress;
	}

	public int getReceiveBufferSize()
	{
		return receiveBufferSize;
	}

	public void setReceiveBufferSize(int receiveBufferSize)
	{
		this.receiveBufferSize = receiveBufferSize;
	}

	public int getSendBufferSize()
	{
		return sendBufferSize;
	}

	public void setSendBufferSize(int sendBufferSize)
	{
		this.sendBufferSize = sendBufferSize;
	}

	public int getTrafficClass()
	{
		return trafficClass;
	}

	public void setTrafficClass(int trafficClass)
	{
		this.trafficClass = trafficClass;
	}

	public int getMulticastTimeout()
	{
		return multicastTimeout;
	}

	public void setMulticastTimeout(int multicastTimeout)
	{
		this.multicastTimeout = multicastTimeout;
	}

	public int getDatagramMaximumPacketSize()
	{
		return datagramMaximumPacketSize;
	}

	public void setDatagramMaximumPacketSize(int datagramMaximumPacketSize)
	{
		this.datagramMaximumPacketSize = datagramMaximumPacketSize;
	}
}
