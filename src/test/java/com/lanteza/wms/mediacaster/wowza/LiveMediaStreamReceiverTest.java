package com.lanteza.wms.mediacaster.wowza;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class LiveMediaStreamReceiverTest
{
	@Test
	public void testReconnectorThatFailsLetsTheNextOneStart()
	{
		LiveMediaStreamReceiver receiver = new LiveMediaStreamReceiver();
		receiver.isReconnectorRunning = true; // as startReconnector leaves it
		// no application instance yet: the reconnect ends in an exception
		receiver.new Reconnector(receiver).run();
		assertFalse(receiver.isReconnectorRunning());
	}
}
