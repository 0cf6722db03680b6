package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.GenericPool;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacache.model.IMediaCacheItem;

/**
 * Creates the HTTP byte readers of an HTTP media cache source (the class named by the source's
 * reader factory property); configured once, then used by the item's reader pool.
 */
public interface IMediaCacheItemHTTPReaderFactory extends GenericPool.IFactory<IMediaCacheHTTPByteReader>
{
	/**
	 * Configure through these setters and addProperties first; call init last, before the pool
	 * creates readers.
	 */
	public void setMediaCacheItem(IMediaCacheItem mediaCacheItem);

	public void setDestinationAddress(String host, int port);

	public void setProxyAddress(String proxyHost, int proxyPort);

	public void setRequestFullURL(boolean requestFullURL);

	public void setReadTimeout(int readTimeout);

	public void setConnectionTimeout(int connectionTimeout);

	public void setReadRetries(int readRetries);

	public void setSendBufferSize(int sendBufferSize);

	public void setReceiveBufferSize(int receiveBufferSize);

	public void addProperties(WMSProperties properties);

	/**
	 * Runs after all the setters above and addProperties.
	 */
	public void init();
}
