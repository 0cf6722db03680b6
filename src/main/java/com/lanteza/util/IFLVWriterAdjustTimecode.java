package com.lanteza.util;

import java.nio.ByteBuffer;

/**
 * Lets an FLV writer adjust the timecode carried inside a data packet's payload before it is
 * written; returns the new payload, or null to write the packet unchanged.
 */
public interface IFLVWriterAdjustTimecode
{
	/**
	 * Returning null keeps the original payload; any other buffer replaces it.
	 */
	public ByteBuffer adjustDataTimecode(ByteBuffer dataBuffer, int offset, long timecode);
}
