package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.PacketFragment;

/**
 * One block of bytes of an HLS media chunk (a slice of a buffer, not copied).
 */
public class LiveStreamingCupertinoBlock extends PacketFragment
{
	/**
	 * Adds no state of its own; buffer, offset and len go straight to PacketFragment.
	 */
	public LiveStreamingCupertinoBlock(byte[] buffer, int offset, int len)
	{
		super(buffer, offset, len);
	}
}
