package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;

/**
 * Listener for HTTP streamer session creation and destruction.
 */
public interface IHTTPSessionNotify
{
	public void notifyHTTPSessionCreate(IApplicationInstance appInstance, IHTTPStreamerSession httpSession);
	
	/**
	 * Called only for sessions recorded by notifySessionCreate; appInstance may be null here.
	 */
	public void notifyHTTPSessionDestroy(IApplicationInstance appInstance, IHTTPStreamerSession httpSession);
}
