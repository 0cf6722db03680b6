/*
 * Starts a SAP listener on an address it cannot join and checks that its thread stops by itself
 * within two seconds, leaving isRunning false.
 */
package com.lanteza.wms.rtp.module;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class RTPSAPListenerTest
{
	@Test
	public void stopsWhenItsSocketCannotBeOpened() throws Exception
	{
		RTPSAPListener listener = new RTPSAPListener();
		listener.setPort(0);
		listener.setAddress("127.0.0.1"); // not a multicast group: joining it fails
		listener.setDaemon(true);
		listener.start();
		listener.join(2000);
		boolean running = listener.isRunning();
		listener.quit();
		assertFalse(running);
	}
}
