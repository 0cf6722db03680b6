/*
 * Registers an "onCue" callback on a disconnected stream and sends one message through send and
 * one through sendAMF3. Each must reach the callback as a data message: type 18 for send, 15 for
 * sendAMF3.
 */
package com.lanteza.wms.stream;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class MediaStreamTest
{
	@Test
	public void aSentMessageReachesTheStreamCallbackAsADataMessage()
	{
		MediaStream stream = new MediaStreamDisconnected();
		// A map without an application instance and empty properties are enough for the stream to
		// dispatch messages.
		stream.init(new MediaStreamMap(null), 1, new WMSProperties());
		// the type and first parameter of each message that reaches the callback
		List<String> got = new ArrayList<String>();
		stream.registerCallback("onCue", (s, function, params) -> got.add(function.getType() + " " + params.getString(1)));

		stream.send("onCue", "a");
		stream.sendAMF3("onCue", "b");
		assertEquals(List.of("18 a", "15 b"), got);
	}
}
