/*
 * Checks that toString renders the candidate as an SDP candidate attribute in the order
 * foundation, component, transport, priority, address, port and typ.
 */
package com.lanteza.wms.webrtc.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WebRTCCommandIceCandidateTest
{
	private static WebRTCCommandIceCandidate candidate(String transport)
	{
		WebRTCCommandIceCandidate candidate = new WebRTCCommandIceCandidate();
		candidate.setFoundation("1");
		candidate.setComponentId(1);
		candidate.setTransportType(transport);
		candidate.setPriority(2122260223L);
		candidate.setIpAddress("192.0.2.10");
		candidate.setPort(1935);
		candidate.setTypeStr("host");
		return candidate;
	}

	@Test
	public void candidateAttributeOfUdpAndPassiveTcp()
	{
		assertEquals("candidate:1 1 udp 2122260223 192.0.2.10 1935 typ host", candidate("udp").toString());
		// Only the transport differs from the udp case, and only the tcp form gains tcptype
		// passive.
		assertEquals("candidate:1 1 tcp 2122260223 192.0.2.10 1935 typ host tcptype passive", candidate("tcp").toString());
	}
}
