/*
 * Shuts down the RTP session registered under this WebRTC session's id in the vhost's RTP context.
 * When session debugging is on, it then logs the session id and mode. A null session makes it do
 * nothing. Any exception is caught and logged as a warning, so none escapes to the thread running
 * it.
 */
package com.lanteza.wms.webrtc.model;

import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.webrtc.sdp.WebRTCSDPStrings;

public class WebRTCShutdownRunner implements Runnable {
	private static final Class<WebRTCShutdownRunner> logClass = WebRTCShutdownRunner.class;

	private static final String EMPTY_STRING = "";

	private WebRTCSession session = null;

	public WebRTCShutdownRunner(WebRTCSession session) {
		this.session = session;
	}

	@Override
	public void run() {
		try {
			if(session!=null){
				session.getVHost().getRTPContext().shutdownRTPSession(session.getSessionId());
				if (session.getDebugSessions()) {
					WMSLogger logger = WMSLoggerFactory.getLogger(null);
					int seed = WebRTCSDPStrings.startsWith();
					String prefix = WebRTCSDPStrings.startsWith(seed * 4 % seed == 0 ? "" : WebRTCSDPStrings.startsWith("", 67), 101 + 48);
					String sessionId = session.getSessionId();
					int seed1 = WebRTCSDPStrings.startsWith();
					logger.info(prefix + sessionId + WebRTCSDPStrings.startsWith(seed1 * 2 % seed1 != 0 ? WebRTCSDPStrings.startsWith("", 123) : "", -38 - -62) + session.getMode() + EMPTY_STRING);
				}
			}
		} catch (Exception e) {
			WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
			int seed = WebRTCSDPStrings.startsWith();
			logger.warn(WebRTCSDPStrings.startsWith(seed * 2 % seed == 0 ? "" : WebRTCSDPStrings.startsWith("", 5), -2 - 62), e);
		}
	}
}
