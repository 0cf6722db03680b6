/*
 * Posts a Base64-encoded RTSP request to a tunneling session in three bodies of 2 characters, 1
 * character and the rest. It counts how often the request is handed on by counting calls to the
 * context's getVHost.
 */
package com.lanteza.wms.rtsp;

import static org.junit.Assert.assertEquals;

import com.lanteza.util.Base64;
import com.lanteza.wms.TestStubs;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.vhost.IVHost;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.junit.Test;

public class RTSPTunnelingSessionTest
{
	/**
	 * Each chunk becomes a request body whose content length is its character count, which matches
	 * its byte count for Base64 text.
	 */
	private static void post(RTSPTunnelingSession tunnel, IoSession session, String chunk)
	{
		RtmpRequestMessage message = new RtmpRequestMessage();
		message.setBody(ByteBuffer.wrap(chunk.getBytes()));
		message.setContentLength(chunk.length());
		tunnel.handleMessage(session, message, null, false);
	}

	@Test
	public void aRequestPostedInPiecesShorterThanFourCharactersIsHandedOn()
	{
		final AtomicInteger handedOn = new AtomicInteger();
		// The test treats each getVHost call as one request handed on; returning null keeps the
		// rest of the handling out of the way.
		RTPContext context = new RTPContext(null)
		{
			@Override
			public IVHost getVHost()
			{
				handedOn.incrementAndGet();
				return null;
			}
		};
		RTSPTunnelingSession tunnel = new RTSPTunnelingSession(context, "tunnel1");
		tunnel.setResponseSession(TestStubs.stub(null, IoSession.class));
		IoSession post = TestStubs.stub(null, IoSession.class);
		String encoded = Base64.encodeBytes("OPTIONS * RTSP/1.0\r\nCSeq: 1\r\n\r\n".getBytes());

		// Base64 decodes in groups of four characters, so neither of the first two pieces makes a
		// full group on its own.
		post(tunnel, post, encoded.substring(0, 2));
		post(tunnel, post, encoded.substring(2, 3));
		post(tunnel, post, encoded.substring(3));

		// The request must be handed on once, after the last piece, not once per post.
		assertEquals(1, handedOn.get());
	}
}
