package com.lanteza.wms.webrtc.model;

import com.lanteza.wms.application.IApplicationInstance;

/**
 * Notifier of the session descriptions of WebRTC sessions; named by the application's
 * webrtcSDPNotifier property, created with its no-argument constructor.
 */
public interface IWebRTCSDPNotifier
{
	public void setApplicationInstance(IApplicationInstance appInstance);

	/**
	 * Only the application instance is set; one notifier serves the instance's sessions.
	 */
	public void init();
}
