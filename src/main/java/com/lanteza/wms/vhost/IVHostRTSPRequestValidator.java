package com.lanteza.wms.vhost;

import com.lanteza.wms.rtsp.RTSPRequestMessage;

/**
 * Checks an RTSP request before it is served; false rejects it.
 */
public interface IVHostRTSPRequestValidator
{
	/**
	 * Returns true to serve. VHost's own check passes a message that lacks the header it reads.
	 */
	public boolean validateRTSPRequest(RTSPRequestMessage message);
}
