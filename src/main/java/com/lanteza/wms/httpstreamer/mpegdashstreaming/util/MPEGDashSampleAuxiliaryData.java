package com.lanteza.wms.httpstreamer.mpegdashstreaming.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Common Encryption sample auxiliary information of one sample: its initialization vector and,
 * for video, the subsamples (clear bytes followed by encrypted bytes) written to the senc box.
 */
public class MPEGDashSampleAuxiliaryData
{
	/**
	 * A null IV counts as zero bytes in getSize.
	 */
	public byte[] iv = null;
	public List<MPEGDashSubSample> subSamples = new ArrayList<MPEGDashSubSample>();

	public class MPEGDashSubSample
	{
		public int clearDataSize = 0;
		public int encryptedDataSize = 0;
	}

	// size of this sample's entry in the saiz/senc boxes: the IV, then (with subsamples) a
	// 16-bit subsample count and 2 + 4 bytes per subsample
	public int getSize()
	{
		// Example: an 8-byte IV with two subsamples gives 8 + 2 + 2 * 6 = 22 bytes. With no
		// subsamples it is just 8, and no count field is added.
		int size = iv != null ? iv.length : 0;
		if (subSamples.size() > 0)
			size += 2 + (subSamples.size() * 6);
		return size;
	}
}
