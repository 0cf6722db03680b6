package com.lanteza.wms.sip;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpSessionInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

public class SIPRequestAdapterTest
{
	@Test
	public void dataArrivingWhileARequestIsPendingIsDecodedOnceWhenItCompletes()
	{
		RtmpSessionInfo sessionInfo = new RtmpSessionInfo(false, "127.0.0.1");
		List<Integer> packets = new ArrayList<Integer>();
		sessionInfo.addRTPInterleaveHandler(0, (address, message, offset, length) -> packets.add(length));

		// no virtual host, so the pending request is done with on its next try
		RtmpRequestMessage pending = new RtmpRequestMessage(sessionInfo, "vhost", 40, false);
		pending.setBody(ByteBuffer.wrap("OPTIONS sip:live SIP/2.0\r\n\r\n".getBytes()));
		sessionInfo.setPendingRequest(pending);

		RtmpRequestMessage data = new RtmpRequestMessage(sessionInfo, "vhost", 40, false);
		data.setType(2);
		data.setBody(ByteBuffer.wrap(new byte[] {'$', 0, 0, 4, 1, 2, 3, 4}));
		SIPRequestAdapter.service(null, data, null);

		assertEquals("[4]", packets.toString());
	}
}
