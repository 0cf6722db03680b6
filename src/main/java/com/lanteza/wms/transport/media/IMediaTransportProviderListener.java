package com.lanteza.wms.transport.media;

/**
 * Receives the outcome of each request a transport provider has run.
 */
public interface IMediaTransportProviderListener
{
	// outcome of the provider's request requestId
	public void onTransportObjectStatus(int requestId, IMediaTransportResponse result, String message);
}
