/*
 * Providers and listeners share one monitor, the MediaTransport itself; listeners are called on a
 * copy of the listener list taken inside it but after it is released.
 */
package com.lanteza.wms.transport.media;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the media transport providers of a user (such as a cloud storage push publisher) and
 * tells its listeners when providers are added or removed.
 */
public class MediaTransport
{
	private boolean debug = false;
	private boolean inited = false;
	private List<IMediaTransportProvider> providers = new ArrayList<IMediaTransportProvider>();
	private List<IMediaTransportListener> listeners = new ArrayList<IMediaTransportListener>();

	public void setDebug(boolean debug)
	{
		this.debug = debug;
	}

	public void init()
	{
		inited = true;
	}

	public synchronized void addTransportListener(IMediaTransportListener listener)
	{
		listeners.add(listener);
	}

	public void addTransportProvider(IMediaTransportProvider provider)
	{
		List<IMediaTransportListener> notify = null;
		synchronized (this)
		{
			// A provider already held is ignored, and the listeners are not told again.
			if (providers.contains(provider))
				return;
			providers.add(provider);
			notify = new ArrayList<IMediaTransportListener>(listeners);
		}
		// Called outside the lock so a listener can call back into this object; a listener added
		// after the copy is not told of this provider.
		for (IMediaTransportListener listener : notify)
			listener.onTransportProviderAdd(provider);
	}

	public void removeTransportProvider(IMediaTransportProvider provider)
	{
		List<IMediaTransportListener> notify = null;
		synchronized (this)
		{
			// Listeners hear of a removal only when the provider was present.
			if (!providers.remove(provider))
				return;
			notify = new ArrayList<IMediaTransportListener>(listeners);
		}
		for (IMediaTransportListener listener : notify)
			listener.onTransportProviderRemove(provider);
	}
}
