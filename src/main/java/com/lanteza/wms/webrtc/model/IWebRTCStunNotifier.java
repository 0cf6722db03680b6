package com.lanteza.wms.webrtc.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.depacketizer.STUNMessage;

/**
 * Notifier of the STUN messages of a WebRTC session; named by the application's
 * webrtcSTUNNotifier property, created with its no-argument constructor.
 */
public interface IWebRTCStunNotifier
{
	public void setApplicationInstance(IApplicationInstance appInstance);

	/**
	 * Bound to one session, yet both callbacks pass the session again with each message.
	 */
	public void setWebRTCSession(WebRTCSession webRTCSession);

	public void init();

	/**
	 * A STUN message came in; the notifier may add attributes to the message about to be sent
	 * in answer (before its integrity and fingerprint are added).
	 * @param stunMessageType type of the message received (1 binding request)
	 * @param webRTCSession session
	 * @param data the message received
	 * @param message the message to be sent
	 */
	public void onSTUNReceived(int stunMessageType, WebRTCSession webRTCSession, byte[] data, STUNMessage message);

	/**
	 * A STUN message is about to be sent.
	 * @param stunMessageType type of the message received that it follows
	 * @param webRTCSession session
	 * @param data the message as sent
	 */
	public void onSTUNSent(int stunMessageType, WebRTCSession webRTCSession, byte[] data);
}
