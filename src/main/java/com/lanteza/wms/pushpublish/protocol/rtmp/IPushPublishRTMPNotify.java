/*
 * Declares the callbacks a listener gets from an RTMP push publisher, each naming the
 * PushPublishRTMPNetConnectionSession it concerns. Together they follow a connection from its
 * creation, through connect, the server's replies and stream setup, to the idle, opened, closed
 * and validation events.
 */
package com.lanteza.wms.pushpublish.protocol.rtmp;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.request.RequestFunction;

import java.io.OutputStream;

/**
 * Listener of the events of an RTMP push publisher's connections ({@link PushPublishRTMP#addListener}).
 */
public interface IPushPublishRTMPNotify
{
	/**
	 * Creation and destruction of a connection session come as a pair.
	 */
	public void onPushPublisherSessionCreate(PushPublishRTMPNetConnectionSession sessionHolder);
	public void onPushPublisherSessionDestroy(PushPublishRTMPNetConnectionSession sessionHolder);

	/**
	 * The start of a connect attempt, then its outcome as success or failure.
	 */
	public void onConnectStart(PushPublishRTMPNetConnectionSession sessionHolder);
	public void onConnectSuccess(PushPublishRTMPNetConnectionSession sessionHolder);
	public void onConnectFailure(PushPublishRTMPNetConnectionSession sessionHolder);

	/**
	 * Each callback from here down to onStreamOnStatus receives the request function and the AMF
	 * parameter list of the call named by the method.
	 */
	public void onHandshakeResult(PushPublishRTMPNetConnectionSession sessionHolder, RequestFunction function, AMFDataList params);
	public void onAkamaiSetChallenge(PushPublishRTMPNetConnectionSession sessionHolder, RequestFunction function, AMFDataList params);
	public void onAkamaiSetOriginConnectionInfo(PushPublishRTMPNetConnectionSession sessionHolder, RequestFunction function, AMFDataList params);
	public void onAkamaiClientLogin(PushPublishRTMPNetConnectionSession sessionHolder, RequestFunction function, AMFDataList params);
	public void onFCPublish(PushPublishRTMPNetConnectionSession sessionHolder, RequestFunction function, AMFDataList params);
	public void onFCAnnounce(PushPublishRTMPNetConnectionSession sessionHolder, RequestFunction function, AMFDataList params);
	public void onConnect(PushPublishRTMPNetConnectionSession sessionHolder, RequestFunction function, AMFDataList params);
	public void onStreamCreate(PushPublishRTMPNetConnectionSession sessionHolder, RequestFunction function, AMFDataList params);
	public void onStreamOnPlayStatus(PushPublishRTMPNetConnectionSession sessionHolder, RequestFunction function, AMFDataList params);
	public void onStreamOnStatus(PushPublishRTMPNetConnectionSession sessionHolder, RequestFunction function, AMFDataList params);

	/**
	 * The long[] is passed by reference, so a timecode the listener stores in it is seen by the
	 * caller.
	 */
	public void onPublishHandlerPlay(PushPublishRTMPNetConnectionSession sessionHolder, OutputStream ioOut, long[] lastTimecode);

	public void onSessionIdle(PushPublishRTMPNetConnectionSession sessionHolder);
	public void onSessionOpened(PushPublishRTMPNetConnectionSession sessionHolder);
	public void onSessionClosed(PushPublishRTMPNetConnectionSession sessionHolder);

	public void onValidateSession(PushPublishRTMPNetConnectionSession sessionHolder);
	/**
	 * The boolean tells whether the validation announced by onValidateSession passed.
	 */
	public void onValidateSessionResult(PushPublishRTMPNetConnectionSession sessionHolder, boolean success);
}
