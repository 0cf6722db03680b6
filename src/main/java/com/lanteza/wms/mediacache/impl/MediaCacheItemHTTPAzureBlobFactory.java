/*
 * Builds Azure Blob byte readers. Each createInstance call makes a new reader, copies in the
 * factory's read timeout, retry count, connection timeout and properties, and calls the reader's
 * init last, once all settings are in place.
 */
package com.lanteza.wms.mediacache.impl;

public class MediaCacheItemHTTPAzureBlobFactory extends MediaCacheItemHTTPReaderFactoryBase
{
	public MediaCacheItemHTTPAzureBlobFactory()
	{
	}

	public void init()
	{
		
	}
	
	public IMediaCacheHTTPByteReader createInstance()
	{
		IMediaCacheHTTPByteReader httpReader = new MediaCacheHTTPAzureBlobByteReader();

		httpReader.setReadTimeout(this.readTimeout);
		httpReader.setMaxRetries(this.readRetries);
		httpReader.setConnectionTimeout(this.connectionTimeout);
		((MediaCacheHTTPAzureBlobByteReader)httpReader).addProperties(this.properties);
		
		httpReader.init();
		return httpReader;
	}
}
