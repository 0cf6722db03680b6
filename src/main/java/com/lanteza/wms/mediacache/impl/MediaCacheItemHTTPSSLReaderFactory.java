/*
 * Builds SSL HTTP byte readers. Each createInstance call makes a new reader and copies in the
 * factory's destination and proxy addresses, full-URL flag, timeouts, retry count, socket buffer
 * sizes, media cache item and properties.
 */
package com.lanteza.wms.mediacache.impl;

public class MediaCacheItemHTTPSSLReaderFactory extends MediaCacheItemHTTPReaderFactoryBase
{
	public MediaCacheItemHTTPSSLReaderFactory()
	{
	}

	public void init()
	{
		
	}
	
	public IMediaCacheHTTPByteReader createInstance()
	{
		IMediaCacheHTTPByteReader httpReader = new MediaCacheHTTPSSLByteReader();

		httpReader.setDestinationAddress(this.host, this.port);
		httpReader.setProxyAddress(this.proxyHost, this.proxyPort);
		httpReader.setRequestFullURL(this.requestFullURL);
		httpReader.setReadTimeout(this.readTimeout);
		httpReader.setMaxRetries(this.readRetries);
		httpReader.setConnectionTimeout(this.connectionTimeout);
		httpReader.setSendBufferSize(this.sendBufferSize);
		httpReader.setReceiveBufferSize(this.receiveBufferSize);
		((MediaCacheHTTPSSLByteReader)httpReader).setMediaCacheItem(this.mediaCacheItem);
		((MediaCacheHTTPSSLByteReader)httpReader).addProperties(this.properties);
		
		// init is called only after every setting has been applied, so the reader initializes with
		// the complete configuration.
		httpReader.init();
		return httpReader;
	}
}
