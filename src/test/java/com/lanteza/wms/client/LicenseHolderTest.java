/*
 * Checks a licence holder that counts one connection: its grab result, its validity while the
 * connection is counted, and the flag pair returned on release for accepted, rejected and already
 * released holders.
 */
package com.lanteza.wms.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LicenseHolderTest
{
	@Test
	public void validOnlyWhileCountedAsAccepted()
	{
		LicenseHolder holder = new LicenseHolder();
		assertFalse(holder.isValid());

		// Only the first grab returns true, and isValid then follows whether it was accepted.
		assertTrue(holder.grabConnection(true));
		assertTrue(holder.isValid());
		// counted once: a second grab must not count it again, nor turn it into a rejection
		assertFalse(holder.grabConnection(false));
		assertTrue(holder.isValid());

		// Going by these asserts, the first flag shows that a connection was held and the second
		// that it was accepted; a second release returns both false.
		assertArrayEquals(new boolean[] {true, true}, holder.releaseConnection());
		assertFalse(holder.isValid());
		assertArrayEquals(new boolean[] {false, false}, holder.releaseConnection());
	}

	@Test
	public void rejectedHolderIsNotValid()
	{
		LicenseHolder holder = new LicenseHolder();
		assertTrue(holder.grabConnection(false));
		assertFalse(holder.isValid());
		assertArrayEquals(new boolean[] {true, false}, holder.releaseConnection());
	}
}
