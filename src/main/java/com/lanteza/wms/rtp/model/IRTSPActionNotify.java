/*
 * Listener with one callback for each of eleven RTSP request methods. Every callback gets the same
 * three arguments: the RTP session the request belongs to, the parsed request message, and the
 * response object. An implementation can read the request and act on the session or the response
 * before that response goes back. Nothing here fixes the order in which the callbacks arrive.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;

public interface IRTSPActionNotify
{
	public void onDescribe(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp);
	public void onAnnounce(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp);
	public void onGetParameter(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp);
	public void onSetParameter(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp);
	public void onOptions(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp);
	public void onPause(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp);
	public void onPlay(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp);
	public void onRecord(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp);
	public void onRedirect(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp);
	public void onSetup(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp);
	public void onTeardown(RTPSession rtpSession, RTSPRequestMessage req, RTSPResponseMessages resp);
}
