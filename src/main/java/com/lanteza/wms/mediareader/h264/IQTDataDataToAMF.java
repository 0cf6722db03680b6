package com.lanteza.wms.mediareader.h264;

import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

/**
 * Turns a data track sample (for example a 3GPP text sample) into the AMF data message that is
 * sent for it; null keeps the sample as it is.
 */
public interface IQTDataDataToAMF
{
	/**
	 * bufferOffset is where the sample starts in sampleBuffer, and sampleSize is its length in
	 * bytes.
	 */
	public byte[] dataDataToAMF(long sample, QTAtomtrak dataTrack, byte[] sampleBuffer, int bufferOffset, int sampleSize);
}
