package com.lanteza.wms.rtsp;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpSessionInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

public class RTSPRequestAdapterTest
{
	@Test
	public void dataArrivingWhileARequestIsPendingIsDecodedOnceWhenItCompletes()
	{
		RtmpSessionInfo sessionInfo = new RtmpSessionInfo(false, "127.0.0.1");
		List<Integer> packets = new ArrayList<Integer>();
		sessionInfo.addRTPInterleaveHandler(0, (address, message, offset, length) -> packets.add(length));

		RtmpRequestMessage pending = new RtmpRequestMessage(sessionInfo, "vhost", 3, false);
		pending.setBody(ByteBuffer.wrap("OPTIONS rtsp://127.0.0.1/live RTSP/1.0\r\n\r\n".getBytes()));
		sessionInfo.setPendingRequest(pending);

		RtmpRequestMessage data = new RtmpRequestMessage(sessionInfo, "vhost", 3, false);
		data.setType(2);
		data.setBody(ByteBuffer.wrap(new byte[] {'$', 0, 0, 4, 1, 2, 3, 4}));
		RTSPRequestAdapter.service(null, data, null);

		assertEquals("[4]", packets.toString());
	}
}
