package com.lanteza.wms.webrtc.model;

import com.lanteza.wms.application.IApplicationInstance;

/**
 * Notifier of the receiver estimated maximum bitrate of a WebRTC session; named by the
 * application's webrtcREMBNotifier property, created with its no-argument constructor.
 */
public interface IWebRTCRembNotifier
{
	public void setApplicationInstance(IApplicationInstance appInstance);

	/**
	 * Only the application instance is set; the notifier is not tied to one session.
	 */
	public void init();
}
