package com.lanteza.wms.mediareader.h264.atom;

/**
 * Codec configuration record of a video sample description (avcC, hvcC box payload).
 */
public interface IQTCodecData
{
	/**
	 * Both implementations here return null until the bytes have been set.
	 */
	public byte[] getCodecSpecificBytes();
}
