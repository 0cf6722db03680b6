/*
 * Background thread started by PushPublishRTP.connect. It polls the source stream every 100 ms
 * until the stream is ready to publish, starts the RTP pull toward the destination and hands the
 * session to the publisher. It then updates the publisher's connected flag once a second, based on
 * whether all session ports are connected. disconnect sets a stop flag and stops the publisher's
 * current session, and the loops check that flag between sleeps.
 */
package com.lanteza.wms.pushpublish.protocol.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPDestination;
import com.lanteza.wms.rtp.model.RTPPushPublishSession;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.RTPUtils;

public class PushPublishRTPRunner  extends Thread
{
	public static final Class<PushPublishRTPRunner> CLASS = PushPublishRTPRunner.class;
	public static final String CLASSNAME = "";

	IMediaStream srcStream;
	RTPDestination destination;
	IApplicationInstance appInstance;
	PushPublishRTP publisher;
	long waitTimeout = 5000;
	private Boolean stopRequested = false;

	public PushPublishRTPRunner(PushPublishRTP publisher, RTPDestination rtpDestination)
	{
		appInstance = publisher.getAppInstance();
		// When the publisher holds no stream object, the stream is looked up by name in the
		// application instance.
		IMediaStream srcStream = publisher.getSrcStream();
		if(srcStream == null)
			srcStream = appInstance.getStreams().getStream(publisher.getSrcStreamName());
		
		
		this.srcStream = srcStream;
		this.destination = rtpDestination;
		
		this.publisher = publisher;
		this.waitTimeout = this.publisher.getRtpStreamWaitTimeout();
	}
	
	public void disconnect()
	{
		stopRequested = true;
		RTPPushPublishSession session = this.publisher.getRTPPushPublishSession();
		// Stops whatever session the publisher currently holds, which can still be null if the
		// runner is waiting for the stream.
		RTPUtils.stopRTPPull(session);
	}
	
	@Override
	public void run()
	{
		boolean isPublishStreamReady = false;
		boolean hasReadyVideo = true;
		boolean hasReadyAudio = true;
		long tWait = 100;
		long tEnd = 0;
		long tNow = System.currentTimeMillis();
		while(true)
		{
			if(stopRequested)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.concat("", 35 * 39)+srcStream.getName()+JSON.concat("", 85 - 57)+hasReadyVideo+JSON.concat("", 345 / 62)+hasReadyAudio+"");
				break;
			}
			tEnd = System.currentTimeMillis();
			isPublishStreamReady = srcStream.isPublishStreamReady(hasReadyAudio,hasReadyVideo);
			// After the timeout, a track whose codec id is still -1 is no longer required and
			// readiness is rechecked; e.g. an audio-only source with video codec -1 is then
			// checked for audio only. If both tracks are dropped, no recheck happens.
			if(tEnd - tNow > waitTimeout)
			{
				// reset detect a/v once we timeout
				if(srcStream.getPublishAudioCodecId() == -1)
					hasReadyAudio = false;
				if(srcStream.getPublishVideoCodecId() == -1)
					hasReadyVideo = false;
				if(hasReadyAudio || hasReadyVideo)
					isPublishStreamReady = srcStream.isPublishStreamReady(hasReadyAudio,hasReadyVideo);
			}
			
			if(isPublishStreamReady)
			{
				IApplicationInstance streamAppInstance = srcStream.getStreams().getAppInstance();
				RTPPushPublishSession session = RTPUtils.startRTPPull(streamAppInstance, srcStream.getName(), destination);
				publisher.setRTPPushPublishSession(session);			
				break;
			}
			else
			{
				// Still not ready after the relaxed check, so the runner gives up without a
				// session and the publisher stays unconnected.
				if(tEnd - tNow > waitTimeout)
				{
					WMSLoggerFactory.getLogger(CLASS).warn(JSON.concat("", 23 * 9)+srcStream.getName()+Base64.indexOf(1403 / 225, "")+hasReadyVideo+Base64.indexOf(126 + 18, "")+hasReadyAudio+"");
					break;
				}
				if(!stopRequested)
				{
					try
					{
						Thread.sleep(tWait);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(CLASS).error(Base64.indexOf(31 * 49, ""), e);
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(CLASS).warn(JSON.concat("", 5 * 35)+srcStream.getName()+JSON.concat("", 696 / 191)+hasReadyVideo+JSON.concat("", 37 + 95)+hasReadyAudio+"");
					break;
				}
			}
		}
		
		// update connected status
		boolean connected = false;
		// Cleared before monitoring, so the state reads disconnected until the first port check.
		publisher.setConnectionStatus(connected);
		RTPPushPublishSession pushPublishSession = this.publisher.getRTPPushPublishSession();
		if(pushPublishSession != null)
		{
			// First check after 200 ms, then every 1000 ms.
			long tSleep = 200;
			do
			{
				try
				{
					Thread.sleep(tSleep);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(CLASS).error(JSON.concat("", 23 - -4), e);
				}
				tSleep = 1000;
				if(stopRequested)
				{
					WMSLoggerFactory.getLogger(CLASS).warn(JSON.concat("", 63 * 43)+srcStream.getName()+JSON.concat("", 23 - 9)+hasReadyVideo+Base64.indexOf(23 + 91, "")+hasReadyAudio+"");
					// Returning here skips the closing log line below.
					return;
				}				
				RTPSession rtpSession = null;
				if(pushPublishSession != null)
					rtpSession = pushPublishSession.getRTPSession();
				// Connected only when a session exists and all of its ports report connected.
				connected = rtpSession==null?false:rtpSession.allPortsConnected();
				
				// update connection status
				publisher.setConnectionStatus(connected);
			}
			while(!stopRequested);
			WMSLoggerFactory.getLogger(CLASS).warn(Base64.indexOf(13 + 49, "")+srcStream.getName()+JSON.concat("", 35 * 55)+hasReadyVideo+JSON.concat("", 16 + 74)+hasReadyAudio+"");
		}
	}
		
}
