package com.lanteza.wms.pushpublish.streammonitor;

import com.lanteza.wms.stream.IMediaStream;

/**
 * Told by a {@link PushPublishStreamMonitor} when a stream of the application instance starts or stops publishing.
 */
public interface IPushPublishStreamMonitorClient
{
	/**
	 * Called from the monitor's timer thread or from stop, never while the monitor holds its lock.
	 */
	public void streamStart(String streamName, IMediaStream stream);
	public void streamStop(String streamName, IMediaStream stream);
}
