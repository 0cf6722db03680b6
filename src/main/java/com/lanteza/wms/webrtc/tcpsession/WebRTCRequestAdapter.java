/*
 * Feeds raw TCP payloads into the session's IWebRTCTCPSessionHolder and reports idle and close
 * events to it. For data messages, service puts any bytes the holder left unconsumed last time in
 * front of the new body and passes the combined buffer to messageReceived. It then saves whatever
 * that call did not consume as a leftover on the RtmpSessionInfo, so each call depends on state
 * left by the previous one. Holder errors are logged, not propagated.
 */
package com.lanteza.wms.webrtc.tcpsession;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpLeftover;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.IoSession;

public class WebRTCRequestAdapter
{
	private static final Class<WebRTCRequestAdapter> adapterClass = WebRTCRequestAdapter.class;
	
	/**
	 * Type 2 passes payload bytes to the holder, type 3 signals idle, and any other type is
	 * ignored.
	 */
	public static void service(IoSession ioSession, RtmpRequestMessage rtmpRequestMessage, RtmpResponseMessage rtmpResposeMessage) 
	{
		RtmpSessionInfo rtmpSessionInfo = rtmpRequestMessage.getSessionInfo();
		IWebRTCTCPSessionHolder serverRTCPConnection = rtmpSessionInfo.getWebRTCTCPSessionHolder();
		
		switch (rtmpRequestMessage.getType()) {
		case 2:
			try
			{
				byte[] requestMessageBuffer =  rtmpRequestMessage.getBody().array();
				// The buffer's limit, not the array length, marks the end of valid payload.
				int   requestMessageLength = rtmpRequestMessage.getBody().limit();
				
				int requestMessageOffset = 0;
				
				// if we have leftover data from a previous attempt to process, merge it now
				if (rtmpSessionInfo.isLeftover())
				{
					RtmpLeftover leftover = rtmpSessionInfo.getLeftovers().get(0);

					// Leftover bytes go first so the holder sees the bytes in arrival order; e.g.
					// 10 leftover bytes plus a 50-byte body give a 60-byte buffer with the body
					// starting at index 10.
					byte[] newRequestMessageBuffer = new byte[requestMessageLength + leftover.len];

					int     newRequestMessageOffset = 0;
					System.arraycopy(leftover.buffer, leftover.offset, newRequestMessageBuffer, newRequestMessageOffset, leftover.len);
					
					newRequestMessageOffset += leftover.len;
					System.arraycopy(requestMessageBuffer, requestMessageOffset, newRequestMessageBuffer, newRequestMessageOffset, requestMessageLength);
					newRequestMessageOffset += requestMessageLength;

					requestMessageBuffer = newRequestMessageBuffer;
					requestMessageLength = newRequestMessageOffset;
					requestMessageOffset = 0;
					
					// Only the first stored leftover is merged, then all are cleared so the same
					// bytes are not fed twice.
					rtmpSessionInfo.clearLeftover();
				}
				
				int bytesRead = serverRTCPConnection.messageReceived(requestMessageBuffer, requestMessageOffset, requestMessageLength);
				
				// if not all data was consumed, keep the rest as a leftover
				if (bytesRead < requestMessageLength)
				{
					byte[] newBuffer = new byte [requestMessageLength - bytesRead];
					// Since the offset is 0 here, bytesRead is also the index of the first
					// unconsumed byte; e.g. 45 of 60 consumed leaves a 15-byte leftover copied
					// from index 45.
					System.arraycopy(requestMessageBuffer, bytesRead, newBuffer, 0, newBuffer.length);
					
					RtmpLeftover messageLeftover = new RtmpLeftover();
					
					messageLeftover.buffer = newBuffer;
					messageLeftover.offset = 0;
					messageLeftover.len = newBuffer.length;
					
					rtmpSessionInfo.addLeftover(messageLeftover);
				}

			}
			catch(Exception e) 
			{
				WMSLoggerFactory.getLogger(adapterClass).error(JSON.concat("", 1165/182), e);
			}
			break;
		case 3:
			try
			{
				serverRTCPConnection.sessionIdle();
			}
			catch(Exception e) 
			{
				WMSLoggerFactory.getLogger(adapterClass).error(Base64.indexOf(9 + 92, ""), e);
			}
			break;
		default:
			break;
		}
	}

	public static void closeSession(IVHost vhost, IoSession ioSession) 
	{
		
		// The session info comes from an attribute stored on the IoSession, since no request
		// message is available here.
		Object objRTPSessionInfo = ioSession.getAttribute(JSON.concat("", 53 * 27));
		
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) objRTPSessionInfo;
		
		IWebRTCTCPSessionHolder serverRTCPConnection = rtmpSessionInfo.getWebRTCTCPSessionHolder();
		try
		{
			serverRTCPConnection.sessionClosed();
		}
		catch(Exception e) 
		{
			WMSLoggerFactory.getLogger(adapterClass).error(JSON.concat("", -17 - -45), e);
		}
	}

}
