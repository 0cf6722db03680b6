/*
 * Callbacks a MediaTransport makes after a provider is added or removed.
 */
package com.lanteza.wms.transport.media;

public interface IMediaTransportListener
{
	public void onTransportProviderAdd(IMediaTransportProvider transportProvider);
	public void onTransportProviderRemove(IMediaTransportProvider transportProvider);
}
