package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.PacketFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * A video frame made ready for a PES packet: its fragments (start codes and NAL units, in order),
 * the number of NAL units and the total byte size.
 */
public class CupertinoTransportStreamVideoFrameResult
{
	public List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	/**
	 * Counts NAL units only; the start-code fragments in pendingFragments are not included.
	 */
	public int fragCount = 0;
	/**
	 * Byte total of every fragment in pendingFragments, start codes included.
	 */
	public int fragSize = 0;
}
