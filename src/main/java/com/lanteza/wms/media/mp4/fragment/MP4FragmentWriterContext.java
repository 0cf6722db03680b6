package com.lanteza.wms.media.mp4.fragment;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Write state of MP4FragmentWriter: body start positions of the container boxes still open, whose
 * size is written when they are closed.
 */
public class MP4FragmentWriterContext
{
	/**
	 * Stack of open boxes: the innermost open box is on top, so pops must come in reverse order of
	 * pushes. Popping with no box open throws NoSuchElementException.
	 */
	private Deque<Integer> startLocs = new ArrayDeque<Integer>();

	public void pushStartLoc(int startLoc)
	{
		this.startLocs.push(startLoc);
	}

	/**
	 * Returns the body start of the innermost box still open and removes it.
	 */
	public int popStartLoc()
	{
		return this.startLocs.pop();
	}
}
