package com.lanteza.wms.webrtc.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPSession;

/**
 * Notifier of the ICE candidates of a WebRTC session; named by the application's
 * webrtcICECandidateNotifier property, created with its no-argument constructor.
 */
public interface IWebRTCIceCandidateNotifier
{
	public void setApplicationInstance(IApplicationInstance appInstance);

	/**
	 * The RTP session and the WebRTC session are set separately, because the notifier is built
	 * with no arguments.
	 */
	public void setRTPSession(RTPSession rtpSession);

	public void setWebRTCSession(WebRTCSession webRTCSession);

	/**
	 * Called once the setters have handed the notifier its context.
	 */
	public void init();
}
