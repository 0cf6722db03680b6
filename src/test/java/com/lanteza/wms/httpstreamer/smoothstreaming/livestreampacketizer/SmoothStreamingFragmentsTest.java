/*
 * Checks four things in SmoothStreamingFragments: trimming to a buffer window, fragment bytes with
 * and without media data, lookup within an alignment tolerance, and the time list for a manifest.
 * Each fragment is two seconds long and holds a 30-byte and a 100-byte packet fragment. The
 * fragments are laid end to end from zero, with a 4000 ms target and a minimum of two fragments.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;

import java.util.List;

import org.junit.Test;

public class SmoothStreamingFragmentsTest
{
	/**
	 * Timecodes are in 100-nanosecond units, so 10,000,000 is one second.
	 */
	private static final long SECOND = 10000000L;

	private static SmoothStreamingFragment fragment(long start, long duration)
	{
		SmoothStreamingFragment fragment = new SmoothStreamingFragment();
		fragment.setStartTimecode(start);
		fragment.setStopTimecode(start + duration);
		fragment.setDuration(duration);
		fragment.getFragmentList().addPacketFragment(new PacketFragment(new byte[30], 0, 30));
		fragment.getFragmentList().addPacketFragment(new PacketFragment(new byte[100], 0, 100));
		return fragment;
	}

	private static SmoothStreamingFragments fragments(int count)
	{
		SmoothStreamingFragments fragments = new SmoothStreamingFragments(9);
		fragments.setSmoothBufferTargetDuration(4000);
		fragments.setSmoothBufferMinFragmentCount(2);
		for(int i = 0; i < count; i++)
			fragments.addFragment(i * 2 * SECOND, fragment(i * 2 * SECOND, 2 * SECOND));
		return fragments;
	}

	@Test
	public void trimDropsFragmentsEndingBeforeTheBufferWindow()
	{
		SmoothStreamingFragments fragments = fragments(6);
		// Six fragments start at 0 to 10 s; the 4 s window back from 10 s removes the two that end
		// before 6 s, leaving starts 4 to 10.
		fragments.trim(-1);
		// window: last start 10s back 4s -> fragments ending before 6s go
		assertEquals(4, fragments.size());
		assertEquals(4 * SECOND, fragments.getTimeInfo(0, Long.MAX_VALUE, 1).get(0)[0]);
	}

	@Test
	public void fragmentInfoIsTheMoofWithoutTheMdatHeader()
	{
		SmoothStreamingFragments fragments = fragments(2);
		// With true only the 22-byte info part of the 130 bytes held comes back.
		PacketFragmentList info = fragments.getFragmentBytes(2 * SECOND, true);
		assertEquals(22, info.size());
		assertEquals(130, fragments.getFragmentBytes(2 * SECOND, false).size());
	}

	@Test
	public void alignmentToleranceFindsTheNearestFragment()
	{
		SmoothStreamingFragments fragments = fragments(3);
		// The request is 300,000 units, or 30 ms, after the 2 s start, so a tolerance of 0 or 20
		// misses it and 40 returns all 130 bytes.
		long requested = 2 * SECOND + 300000L; // 30 ms after a fragment start
		assertNull(fragments.getFragmentBytes(requested, false, 0));
		assertNull(fragments.getFragmentBytes(requested, false, 20));
		assertEquals(130, fragments.getFragmentBytes(requested, false, 40).size());
	}

	@Test
	public void manifestWindowFallsBackToTheLastMinimumFragments()
	{
		SmoothStreamingFragments fragments = fragments(4);
		// The 6 to 8 s range holds fewer than three fragments, so the result falls back to the
		// last three, starting at 2 s.
		List<long[]> timeInfo = fragments.getTimeInfo(6 * SECOND, 8 * SECOND, 3);
		assertEquals(3, timeInfo.size());
		assertEquals(2 * SECOND, timeInfo.get(0)[0]);
		// the last 3 fragments span 2s..8s
		assertEquals(6 * SECOND, fragments.getStartStopTimecodes(3)[2]);
	}
}
