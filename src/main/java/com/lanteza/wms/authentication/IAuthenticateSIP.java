package com.lanteza.wms.authentication;

import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.sip.SIPRequestMessage;
import com.lanteza.wms.sip.SIPResponseMessages;

/**
 * Authentication method usable by SIP sessions: checks the request's credentials and, when they
 * fail, adds the challenge to the responses and returns false.
 */
public interface IAuthenticateSIP
{
	/**
	 * On false the responses already carry the challenge, so the caller sends them instead of
	 * serving the request.
	 */
	public boolean authenticateSIP(RTPSession rtpSession, SIPRequestMessage requestMessage, SIPResponseMessages responseMessages);
}
