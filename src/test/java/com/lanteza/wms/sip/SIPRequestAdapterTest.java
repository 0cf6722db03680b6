package com.lanteza.wms.sip;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpSessionInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

public class SIPRequestAdapterTest
{
	/**
	 * Hands service one interleaved packet while the given request is pending, and gives the
	 * lengths of the packets that reach the channel's handler.
	 */
	public static String packetsDecodedWhilePending(int protocol, String pendingRequest, Consumer<RtmpRequestMessage> service)
	{
		RtmpSessionInfo sessionInfo = new RtmpSessionInfo(false, "127.0.0.1");
		List<Integer> packets = new ArrayList<Integer>();
		sessionInfo.addRTPInterleaveHandler(0, (address, message, offset, length) -> packets.add(length));

		RtmpRequestMessage pending = new RtmpRequestMessage(sessionInfo, "vhost", protocol, false);
		pending.setBody(ByteBuffer.wrap(pendingRequest.getBytes()));
		sessionInfo.setPendingRequest(pending);

		RtmpRequestMessage data = new RtmpRequestMessage(sessionInfo, "vhost", protocol, false);
		data.setType(2);
		data.setBody(ByteBuffer.wrap(new byte[] {'$', 0, 0, 4, 1, 2, 3, 4}));
		service.accept(data);
		return packets.toString();
	}

	@Test
	public void dataArrivingWhileARequestIsPendingIsDecodedOnceWhenItCompletes()
	{
		// no virtual host, so the pending request is done with on its next try
		assertEquals("[4]", packetsDecodedWhilePending(40, "OPTIONS sip:live SIP/2.0\r\n\r\n", data -> SIPRequestAdapter.service(null, data, null)));
	}
}
