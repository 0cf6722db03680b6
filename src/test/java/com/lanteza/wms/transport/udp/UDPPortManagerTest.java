/*
 * Exercises UDPPortManager's even/odd pair allocation from a set starting port. Automatic pairs
 * advance by two and skip pairs taken by explicit requests. An odd port stands for the pair below
 * it. Past 65535 the result is -1 until a pair is released. In sharing mode the start pair is
 * returned again. Socket addresses are matched by value and held until released.
 */
package com.lanteza.wms.transport.udp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;

import org.junit.Test;

public class UDPPortManagerTest
{
	private static UDPPortManager manager(int startingPort)
	{
		UDPPortManager manager = new UDPPortManager();
		manager.setDatagramStaringPort(startingPort);
		return manager;
	}

	@Test
	public void autoPairsSkipPairsTakenByRequestedPorts()
	{
		UDPPortManager manager = manager(6970);
		assertEquals(6970, manager.acquireUDPPortPair());
		assertEquals(6972, manager.acquireUDPPortPair(6972));
		// 6972 was taken explicitly, so the automatic search moves from 6970 straight to 6974.
		assertEquals(6974, manager.acquireUDPPortPair());
	}

	@Test
	public void oddPortBelongsToThePairBelowIt()
	{
		UDPPortManager manager = manager(6970);
		assertArrayEquals(new int[] {6972, 6973}, manager.expandToPortPair(6973));
		assertEquals(6972, manager.acquireUDPPortPair(6972));
		// 6973 is in the pair 6972 already holds, so the request fails. Releasing by the odd port
		// frees that pair, and the odd port is then returned as asked.
		assertEquals(-1, manager.acquireUDPPortPair(6973));
		manager.releaseUDPPortPair(6973);
		assertEquals(6973, manager.acquireUDPPortPair(6973));
	}

	@Test
	public void releasedPairIsHandedOutAgainAfterWrapping()
	{
		UDPPortManager manager = manager(65530);
		assertEquals(65530, manager.acquireUDPPortPair());
		assertEquals(65532, manager.acquireUDPPortPair());
		assertEquals(65534, manager.acquireUDPPortPair());
		// 65534/65535 is the last pair, so a fourth request gets -1. Once 65532 is released, the
		// next automatic request finds it again.
		assertEquals(-1, manager.acquireUDPPortPair());
		manager.releaseUDPPortPair(65532);
		assertEquals(65532, manager.acquireUDPPortPair());
	}

	@Test
	public void sharingHandsEveryoneTheStartingPair()
	{
		UDPPortManager manager = manager(7000);
		manager.setDatagramPortSharing(true);
		assertEquals(7000, manager.acquireUDPPortPair());
		assertEquals(7000, manager.acquireUDPPortPair());
		manager.releaseUDPPortPair(7000);
		// After release, an explicit odd request returns 7001 itself, not the start pair.
		assertEquals(7001, manager.acquireUDPPortPair(7001));
	}

	@Test
	public void socketAddressIsHeldUntilReleased()
	{
		UDPPortManager manager = manager(6970);
		InetSocketAddress address = new InetSocketAddress("127.0.0.1", 6970);
		assertTrue(manager.acquireSocketAddress(address));
		assertFalse(manager.acquireSocketAddress(new InetSocketAddress("127.0.0.1", 6970)));
		assertTrue(manager.releaseSocketAddress(address));
		assertTrue(manager.acquireSocketAddress(address));
	}
}
