package com.lanteza.wms.webrtc.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.lanteza.wms.websocket.model.IWebSocketSession;

public class WebRTCCommandRequestTest
{
	private static final String OFFER_SDP = "v=0\\r\\no=- 1 2 IN IP4 127.0.0.1\\r\\ns=-\\r\\nt=0 0\\r\\n"
			+ "a=ice-ufrag:abcd\\r\\na=ice-pwd:0123456789abcdefghijkl\\r\\n"
			+ "m=audio 9 UDP/TLS/RTP/SAVPF 111\\r\\na=rtpmap:111 opus/48000/2\\r\\na=ssrc:1111 cname:x\\r\\n"
			+ "m=video 9 UDP/TLS/RTP/SAVPF 96\\r\\na=rtpmap:96 H264/90000\\r\\na=ssrc:2222 cname:x\\r\\n";

	private static IWebSocketSession session(final String url)
	{
		return new IWebSocketSession()
		{
			public String getReqURL()
			{
				return url;
			}

			public String getRequestedDomainName()
			{
				return "localhost";
			}

			public String getRemoteIpAddress()
			{
				return "127.0.0.1";
			}

			public String getRemoteHost()
			{
				return "localhost";
			}
		};
	}

	@Test
	public void offerMessageIsReadButItsHiddenKeysLeaveTheSDPOut()
	{
		String json = "{\"direction\":\"publish\",\"command\":\"sendOffer\","
				+ "\"streamInfo\":{\"applicationName\":\"webrtc\",\"streamName\":\"cam1\",\"sessionId\":\"[empty]\"},"
				+ "\"sdp\":{\"type\":\"offer\",\"sdp\":\"" + OFFER_SDP + "\"}}";
		WebRTCCommandRequest request = WebRTCCommandRequest.createCommandRequest(json, session("wss://localhost:443/live/_definst_/cam2/webrtc-session.json"));

		// every JSON key is looked up through a hidden (empty) name, so nothing of the message,
		// the SDP offer included, lands in the request; no Java code parses the SDP into tracks
		assertNull(request.getCommand());
		assertNull(request.getSDPStr());
		assertEquals(WebRTCCommands.SDPTYPE_UNKNOWN, request.getSDPType());
		assertEquals(WebRTCCommands.DIRECTION_UNKNOWN, request.getDirection());
		// the fallback to the WebSocket URL splits its path on hidden separators too, so the
		// request names neither application nor stream
		assertNull(request.getApplicationName());
		assertNull(request.getStreamName());
	}
}
