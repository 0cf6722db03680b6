package com.lanteza.util;

import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of buffer slices that together make one block of data. size() is the total
 * byte count, counted from the fragments as they are now (their lengths may change after adding).
 */
public class PacketFragmentList
{
	private List<IPacketFragment> fragments = new ArrayList<IPacketFragment>();
	private long startTime = 0;
	private long duration = 0;

	public PacketFragmentList()
	{
	}

	/**
	 * Start timecode of the media the fragments hold (a media fragment read from a file).
	 */
	public void setStartTime(long startTime)
	{
		this.startTime = startTime;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public void addPacketFragment(IPacketFragment fragment)
	{
		fragments.add(fragment);
	}

	public void addPacketFragment(int index, IPacketFragment fragment)
	{
		fragments.add(index, fragment);
	}

	/**
	 * Appends the other list's fragments (the slices are shared, not copied).
	 */
	public void addPacketFragments(PacketFragmentList fragmentList)
	{
		if (fragmentList != null)
			fragments.addAll(fragmentList.getFragments());
	}

	public IPacketFragment removeFragment(int index)
	{
		return fragments.remove(index);
	}

	public void clearFragment()
	{
		fragments.clear();
	}

	public List<IPacketFragment> getFragments()
	{
		// This is the live list, so changes made through it change this list.
		return fragments;
	}

	/**
	 * The fragment list itself, not a copy (for callers that only walk it).
	 */
	public List<IPacketFragment> getFragmentsInternal()
	{
		return fragments;
	}

	/**
	 * Total number of bytes in all fragments.
	 */
	public int size()
	{
		int total = 0;
		for (IPacketFragment fragment : fragments)
		{
			// Fragments with zero or negative length add nothing to the total.
			if (fragment.getLen() > 0)
				total += fragment.getLen();
		}
		return total;
	}

	/**
	 * The fragments' bytes joined in order (always a new array).
	 */
	public byte[] toByteArray()
	{
		return toByteArray(false);
	}

	/**
	 * The fragments' bytes joined in order. With reuseBuffer, a list holding one fragment that
	 * spans its whole buffer returns that buffer itself instead of a copy.
	 */
	public byte[] toByteArray(boolean reuseBuffer)
	{
		if (reuseBuffer && fragments.size() == 1)
		{
			IPacketFragment fragment = fragments.get(0);
			byte[] buffer = fragment.getBuffer();
			// The buffer is reused only when the single slice covers the whole array; the caller
			// then shares the fragment's bytes.
			if (buffer != null && fragment.getOffset() == 0 && fragment.getLen() == buffer.length)
				return buffer;
		}

		// Sized from the positive lengths only, matching what the loop below copies.
		byte[] out = new byte[size()];
		int pos = 0;
		for (IPacketFragment fragment : fragments)
		{
			int len = fragment.getLen();
			if (len <= 0)
				continue;
			System.arraycopy(fragment.getBuffer(), fragment.getOffset(), out, pos, len);
			pos += len;
		}
		return out;
	}
}
