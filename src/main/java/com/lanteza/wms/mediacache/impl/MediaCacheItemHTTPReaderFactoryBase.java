/*
 * Holds the connection settings that a concrete factory's createInstance copies into each reader
 * it builds, so callers must set them before asking for readers. Until they are set, the fields
 * keep their defaults: port and proxy port 80, 6000 for both timeouts, 3 retries, an 8000-byte
 * send buffer and a 65000-byte receive buffer.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacache.model.IMediaCacheItem;

/**
 * The settings an HTTP byte reader factory gives the readers it creates.
 */
public abstract class MediaCacheItemHTTPReaderFactoryBase implements IMediaCacheItemHTTPReaderFactory
{
	protected IMediaCacheItem mediaCacheItem = null;
	protected String host = null;
	protected int port = 80;
	protected String proxyHost = null;
	protected int proxyPort = 80;
	protected boolean requestFullURL = false;
	protected int readTimeout = 6000;
	protected int connectionTimeout = 6000;
	protected int readRetries = 3;
	protected int sendBufferSize = 8000;
	protected int receiveBufferSize = 65000;
	protected WMSProperties properties = new WMSProperties();

	public void setMediaCacheItem(IMediaCacheItem mediaCacheItem)
	{
		this.mediaCacheItem = mediaCacheItem;
	}

	public void setDestinationAddress(String host, int port)
	{
		this.host = host;
		this.port = port;
	}

	public void setProxyAddress(String proxyHost, int proxyPort)
	{
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
	}

	public void setRequestFullURL(boolean requestFullURL)
	{
		this.requestFullURL = requestFullURL;
	}

	public void setReadTimeout(int readTimeout)
	{
		this.readTimeout = readTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
	}

	public void setReadRetries(int readRetries)
	{
		this.readRetries = readRetries;
	}

	public void setSendBufferSize(int sendBufferSize)
	{
		this.sendBufferSize = sendBufferSize;
	}

	public void setReceiveBufferSize(int receiveBufferSize)
	{
		this.receiveBufferSize = receiveBufferSize;
	}

	public void addProperties(WMSProperties properties)
	{
		// putAll merges into the existing map rather than replacing it, so keys from earlier calls
		// stay and a repeated key takes the newer value.
		this.properties.putAll(properties);
	}
}
