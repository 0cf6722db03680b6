package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.PacketFragment;

/**
 * One block of bytes of an HDS fragment (a slice of a buffer, not copied).
 */
public class LiveStreamingSanJoseBlock extends PacketFragment
{
	/**
	 * offset and len select the part of buffer that this block sends.
	 */
	public LiveStreamingSanJoseBlock(byte[] buffer, int offset, int len)
	{
		super(buffer, offset, len);
	}
}
