package com.lanteza.wms.drm.playready;

/**
 * One sub-sample entry of a PlayReady (PIFF) sample encryption box: clear bytes followed by encrypted bytes.
 */
public class PlayReadySubSampleInfo
{
	/**
	 * PlayReadySampleData writes bytesClear in 2 bytes and bytesEncrypted in 4.
	 */
	public int bytesClear = 0;
	public int bytesEncrypted = 0;
}
