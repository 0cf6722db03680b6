package com.lanteza.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PacketFragmentListTest
{
	@Test
	public void sizeAndBytesAcrossFragments()
	{
		byte[] a = {1, 2, 3, 4, 5};
		byte[] b = {6, 7, 8};
		PacketFragmentList list = new PacketFragmentList();
		list.addPacketFragment(new PacketFragment(a, 1, 3));
		list.addPacketFragment(new PacketFragment(b));
		list.addPacketFragment(0, new PacketFragment(a, 4, 1));
		assertEquals(7, list.size());
		assertArrayEquals(new byte[] {5, 2, 3, 4, 6, 7, 8}, list.toByteArray());

		list.removeFragment(0);
		assertEquals(6, list.size());
		assertArrayEquals(new byte[] {2, 3, 4, 6, 7, 8}, list.toByteArray());
	}
}
