/*
 * Checks that DESCRIBE on a session already marked for redirection produces exactly one response:
 * a 302 when the session is valid and a 403 when it is not. The helper builds the session, stream,
 * redirect and raw request the same way for both cases, so they differ only in the validity flag.
 */
package com.lanteza.wms.rtsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.RtmpResponseMessage;

import org.junit.Test;

public class RTSPCoreTest
{
	private static RTSPResponseMessages describeRedirected(boolean valid)
	{
		RTPSession session = new RTPSession("session1");
		session.addRTSPStream(new RTPStream(null, "stream1"));
		session.redirectSession("rtsp://other.example/app/stream1", 302);
		session.setSessionValid(valid);
		byte[] data = "DESCRIBE rtsp://host/app/stream1 RTSP/1.0\r\nCSeq: 2\r\n\r\n".getBytes();
		RTSPResponseMessages responses = new RTSPResponseMessages(new RtmpResponseMessage(""));
		// describe writes its answers into responses, and the message count is checked afterwards
		// to catch a second reply.
		RTSPCore.describe(session, new RTSPRequestMessage(null, data, 0, data.length), responses);
		return responses;
	}

	@Test
	public void describeOnARedirectSessionAnswersOnce()
	{
		RTSPResponseMessages responses = describeRedirected(true);
		assertEquals(1, responses.getMessageCount());
		// The spaces around the code match the status on the response line rather than the same
		// digits anywhere else.
		assertTrue(responses.toString().contains(" 302 "));

		responses = describeRedirected(false);
		assertEquals(1, responses.getMessageCount());
		assertTrue(responses.toString().contains(" 403 "));
	}
}
