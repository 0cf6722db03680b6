/*
 * Notifies a listener when a stream is created and again when it is destroyed.
 */
package com.lanteza.wms.stream;

public interface IMediaStreamNotify
{
	public abstract void onMediaStreamCreate(IMediaStream stream);

	public abstract void onMediaStreamDestroy(IMediaStream stream);
}
