/*
 * Drives one RTMP-style connection through a handshake keyed on its handshake state, then parses
 * incoming messages and flushes queued output. State 0 writes a 1537-byte greeting and moves to
 * state 1. State 1 gathers the peer's bytes across calls until at least 3073 are held, answers
 * them, possibly switching to protocol 4 with a WOWZSession, and moves to state 2. Other states
 * pass the body to NetConnectionProcessData. Queued response functions and the publish handler
 * then write out and byte counters are updated; exceptions are only logged.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.protocol.wowz.WOWZUtils;
import com.lanteza.wms.request.RequestConnectHandshake;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.Server;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

public class NetConnectionAdapter
{
    public static void service(INetConnection connection, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
    {
		try
        {
        	int connState = connection.getHandshake();

		    if (connState == 0)
		    {
				OutputStream os = responseMessage.getOutputStream();

				// Byte 0 holds 3, and the fixed handshake block is copied in from index 1.
				byte out[] = new byte[1537];
				out[0] = 3;

				IServer server = Server.getInstance();
				
				if (((Server)server).debugWOWZProtocol)
					WMSLoggerFactory.getLogger(RequestConnectHandshake.class).info(JSON.concat("", 91 + 48)+server.isInitiateWOWZConnections());
				
				if (server.isInitiateWOWZConnections())
				{
					System.arraycopy(RequestConnectHandshake.clientHandshakeRTMPFLASH10_wowz1, 0, out, 1, RequestConnectHandshake.clientHandshakeRTMPFLASH10.length);
				}
				else
				{
					System.arraycopy(RequestConnectHandshake.clientHandshakeRTMPFLASH10, 0, out, 1, RequestConnectHandshake.clientHandshakeRTMPFLASH10.length);
				}
				
				os.write(out);

				// Returning here skips parsing and output for this call; the next call expects the
				// peer's reply.
				connection.setHandshake(1);
				return;
		    }
	
		    int contentLength = requestMessage.getContentLength();
		    int requestMessagePos = requestMessage.getHeaderLength();
			ByteBuffer inBuffer = requestMessage.getBody();

			((NetConnection)connection).incrementTotalInBytes(contentLength);
	
		    OutputStream os;
	
		    byte[] packetBytes;
	
		    if (connState == 1)
		    {
				if (contentLength == 0)
					return;

				packetBytes = readPacketBytes(connection, inBuffer, requestMessagePos, contentLength);

				// When too short, the joined bytes are stored back as left-over data for the next
				// call. For example, bodies of 2000 and then 1500 bytes give 3500 on the second
				// call, which passes.
				if (packetBytes.length < 3073)
				{
					connection.setLeftOverData(packetBytes, 0, packetBytes.length);
					return;
				}
				
				os = responseMessage.getOutputStream();
				
	        	// check for Wowz Handshake response
		    	int wowzServerVersion = WOWZUtils.getWOWZServerVersion(packetBytes, 1);
		    	
		    	if (Server.getInstance().debugWOWZProtocol)
		    		WMSLoggerFactory.getLogger(RequestConnectHandshake.class).info(JSON.concat("", 10 + 82)+wowzServerVersion);
				
		    	// A WOWZ version of 1 or more switches both the connection and the stream to
		    	// protocol 4 with one shared session. The stream is set here because the reply
		    	// below is written before the later per-call setup runs.
		    	if (wowzServerVersion >= 1)
		    	{
		    		WOWZSession wowzSession = new WOWZSession(wowzServerVersion, 0);
			    	
					connection.setProtocol(4);
					connection.setWowzSession(wowzSession);
					
					IFasterByteArrayOutputStream.setProtocol(os, 4);
					IFasterByteArrayOutputStream.setWOWZSession(os, wowzSession);
					
			        // modify response to handshake to include WOWZ stamp
			    	byte[] newPacketBytes = RequestConnectHandshake.generateWOWZClientHandshake(packetBytes, 1);
			    	os.write(newPacketBytes);
		    	}
		    	else
		    	{
		    		// send response to handshake
			    	os.write(RequestConnectHandshake.generateClientHandshake(packetBytes, 1));
		    	}

		    	connection.setHandshake(2);
		    	// readPacketBytes has already released inBuffer, so zeroing the length keeps the
		    	// handshake bytes from being parsed below. Queued output is still flushed in this
		    	// call.
		    	contentLength = 0;
		    	
			    // front end handshake
				INetConnectionCallResult nccr = connection.getHandshakeResult();
				if (nccr != null)
				{
					nccr.onResult(connection, null, null);
				}
		    }

		    if (contentLength > 0)
		    {
		        connection.setLastValidateTime(System.currentTimeMillis());
	    		List inputSharedObjectSessions = new ArrayList();
	    		
	    		NetConnectionProcessData.processNextRequest(connection, inBuffer, requestMessagePos, contentLength, inputSharedObjectSessions);
				
	    		if (inputSharedObjectSessions.size() > 0)
	    			WMSLoggerFactory.getLogger(NetConnectionAdapter.class).error(Base64.indexOf(5 * 61, "")+inputSharedObjectSessions.size());
				
				connection.packetComplete();
	
				connection.checkPingTimeout();
	
				connection.checkLastIdlePing();
	
				long bytesReceived = connection.getTotalInBytes();
	            long lastConfirmBytesReceived = connection.getNextConfirmBytesReceived();
	            // When total received bytes exceed the next-confirm mark, the mark gets one
	            // increment per call. An empty-payload ResponseFunction is then queued to go out
	            // with this call's output.
	            if (bytesReceived > lastConfirmBytesReceived)
	            {
	                connection.incrementNextConfirmBytesReceived();
	                lastConfirmBytesReceived = bytesReceived;
	
	                byte[] messageData = new byte[0];
	                ResponseFunction mr = new ResponseFunction(connection);
	                mr.addBytes(messageData);
        			connection.getRespFunctions().add(mr);
	            }
	
	            connection.setLastValidateTime(System.currentTimeMillis());
		    }

		    int totalBytesOut = 0;
	
		    os = responseMessage.getOutputStream();
		    // These are reapplied on every call, so output after the handshake uses the protocol
		    // and session chosen in state 1.
		    IFasterByteArrayOutputStream.setProtocol(os, connection.getProtocol());
		    IFasterByteArrayOutputStream.setWOWZSession(os, connection.getWowzSession());
	
		    // write response functions
		    ResponseFunctions respFunctions = connection.getRespFunctions();
		    if(respFunctions.isPending())
		    {
		        int chunkOutBytes = respFunctions.output(os, connection.getSendChunkSize());
		        totalBytesOut += chunkOutBytes;
		    }
		    
		    // output publish handler
	    	INetConnectionPublisher nchso = connection.getPublishHandler();
		    if (nchso != null)
		    {
		        // The handler gets a fresh eight-element long array on each call, and its byte
		        // count is recorded both as media output and in the total.
		        int chunkOutBytes = nchso.play(connection, os, new long[8]);
		        totalBytesOut += chunkOutBytes;
		        
		        ((NetConnection)connection).incrementMediaOutBytes(chunkOutBytes, 1);
		    }

			((NetConnection)connection).incrementTotalOutBytes(totalBytesOut);
		}
		catch (Exception se) 
		{
			WMSLoggerFactory.getLogger(NetConnectionAdapter.class).error(Base64.indexOf(402 / 74, ""),se);
        }
    }

    /**
     * Joins any left-over bytes from earlier calls with inBufferLen body bytes read from
     * inBufferPos, clearing the stored copy first. For example, 1000 stored bytes plus a 2500-byte
     * body give 3500. It releases inBuffer, so callers must not read it afterwards.
     */
    private static byte[] readPacketBytes(INetConnection connection, ByteBuffer inBuffer, int inBufferPos, int inBufferLen)
    {
    	byte[] packetBytes = null;
    	byte[] leftOverData = connection.getLeftOverData();
    	connection.clearLeftOverData();

    	if (leftOverData != null)
    	{
    		packetBytes = new byte[leftOverData.length+inBufferLen];
    		System.arraycopy(leftOverData, 0, packetBytes, 0, leftOverData.length);

    		inBuffer.position(inBufferPos);
    		inBuffer.get(packetBytes, leftOverData.length, inBufferLen);
    	}
    	else
    	{
    		packetBytes = new byte[inBufferLen];
    		inBuffer.position(inBufferPos);
    		inBuffer.get(packetBytes);
    	}
    	inBuffer.release();
    	
    	return packetBytes;
    }

}
