package com.lanteza.wms.transport.media;

/**
 * A provider that moves media objects to a storage service, registered with a MediaTransport.
 */
public interface IMediaTransportProvider
{
	public String getTransportProviderName();
	/**
	 * For the Oracle Cloud provider, true once init has run and its configuration is ready.
	 */
	public boolean isReady();
}
