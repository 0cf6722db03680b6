package com.lanteza.wms.webrtc.model;

import com.lanteza.wms.application.IApplicationInstance;

/**
 * Notifier of packet loss of a WebRTC session; named by the application's webrtcLossNotifier
 * property, created with its no-argument constructor.
 */
public interface IWebRTCLossNotifier
{
	public void setApplicationInstance(IApplicationInstance appInstance);

	/**
	 * The application instance is all this notifier is given; no session is set on it.
	 */
	public void init();
}
