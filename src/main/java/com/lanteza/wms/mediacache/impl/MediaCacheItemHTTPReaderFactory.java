/*
 * Builds a configured MediaCacheHTTPByteReader on each createInstance call. It copies the host,
 * proxy, timeouts, retry count, buffer sizes and properties held by the base class into a new
 * reader, then calls the reader's init before returning it.
 */
package com.lanteza.wms.mediacache.impl;

/**
 * The default HTTP byte reader factory: plain HTTP readers (Amazon S3 signing included).
 */
public class MediaCacheItemHTTPReaderFactory extends MediaCacheItemHTTPReaderFactoryBase
{
	public MediaCacheItemHTTPReaderFactory()
	{
	}

	public void init()
	{
	}

	public IMediaCacheHTTPByteReader createInstance()
	{
		MediaCacheHTTPByteReader httpReader = new MediaCacheHTTPByteReader();

		httpReader.setDestinationAddress(this.host, this.port);
		httpReader.setProxyAddress(this.proxyHost, this.proxyPort);
		httpReader.setRequestFullURL(this.requestFullURL);
		httpReader.setReadTimeout(this.readTimeout);
		// The factory's readRetries setting becomes the reader's setMaxRetries value.
		httpReader.setMaxRetries(this.readRetries);
		httpReader.setConnectionTimeout(this.connectionTimeout);
		httpReader.setSendBufferSize(this.sendBufferSize);
		httpReader.setReceiveBufferSize(this.receiveBufferSize);
		httpReader.addProperties(this.properties);

		httpReader.init();
		return httpReader;
	}
}
