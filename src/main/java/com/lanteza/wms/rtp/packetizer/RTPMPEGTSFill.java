package com.lanteza.wms.rtp.packetizer;

/**
 * Stuffing bytes (0xFF) for padding MPEG-2 transport stream packets (ISO/IEC 13818-1 2.4.3.5),
 * one whole 188-byte packet's worth.
 */
public class RTPMPEGTSFill
{
	/**
	 * Public and mutable, so callers must only read from it, or everyone's padding changes.
	 */
	public static final byte[] FILL = new byte[188];

	static
	{
		java.util.Arrays.fill(FILL, (byte)0xFF);
	}
}
