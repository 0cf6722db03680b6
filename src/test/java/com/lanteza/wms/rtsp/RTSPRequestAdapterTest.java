/*
 * Runs the shared pending-request check with RTSP's adapter, protocol number 3 and an OPTIONS
 * request: the 4-byte interleaved packet must reach its channel handler exactly once.
 */
package com.lanteza.wms.rtsp;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.sip.SIPRequestAdapterTest;

import org.junit.Test;

public class RTSPRequestAdapterTest
{
	@Test
	public void dataArrivingWhileARequestIsPendingIsDecodedOnceWhenItCompletes()
	{
		assertEquals("[4]", SIPRequestAdapterTest.packetsDecodedWhilePending(3, "OPTIONS rtsp://127.0.0.1/live RTSP/1.0\r\n\r\n", data -> RTSPRequestAdapter.service(null, data, null)));
	}
}
