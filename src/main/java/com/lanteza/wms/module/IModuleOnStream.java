package com.lanteza.wms.module;

import com.lanteza.wms.stream.IMediaStream;

/**
 * Module told when a stream of its application instance is created and destroyed.
 */
public interface IModuleOnStream
{
	/**
	 * Gets the stream itself. sendStreamOnStatusError can answer on it through its client and src.
	 */
	public void onStreamCreate(IMediaStream stream);
	public void onStreamDestroy(IMediaStream stream);
}
