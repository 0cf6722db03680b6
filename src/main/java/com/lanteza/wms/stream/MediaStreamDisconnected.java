package com.lanteza.wms.stream;

// A stream with no client or player behind it: used to hand a stream context (name, extension,
// application instance, HTTP session) to media readers outside of live publishing or playback.
public class MediaStreamDisconnected extends MediaStream
{
	public MediaStreamDisconnected()
	{
		super();
	}

	/**
	 * Nothing is published or trimmed here, since no client or player is attached.
	 */
	public void publish()
	{
	}

	public void trim()
	{
	}
}
