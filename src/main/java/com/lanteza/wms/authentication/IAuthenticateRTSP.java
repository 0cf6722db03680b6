package com.lanteza.wms.authentication;

import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;

/**
 * Authentication method usable by RTSP sessions: checks the request's credentials and, when they
 * fail, adds the challenge to the responses and returns false.
 */
public interface IAuthenticateRTSP
{
	/**
	 * On false the responses already carry the challenge, so the caller sends them instead of
	 * serving the request.
	 */
	public boolean authenticateRTSP(RTPSession rtpSession, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages);
}
