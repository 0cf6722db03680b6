package com.lanteza.wms.drm.playready;

/**
 * Encryption of one sample as read from a PlayReady (PIFF) sample encryption box.
 */
public class PlayReadySampleInfo
{
	public int algorithmID = 0;
	public boolean isLocalKeyId = false;
	public int ivSize = 0;
	public byte[] keyID = null;
	public byte[] iv = null;
	/**
	 * Null when the sample has no sub-sample table; PlayReadySampleData treats that as an empty
	 * list.
	 */
	public PlayReadySubSampleInfo[] subSample = null;
}
