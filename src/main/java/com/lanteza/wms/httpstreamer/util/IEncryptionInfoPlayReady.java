package com.lanteza.wms.httpstreamer.util;

import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;

/**
 * Encryption info of an HLS stream: the encryption method (AES-128, SAMPLE-AES, PlayReady) and,
 * for PlayReady, its key info.
 */
public interface IEncryptionInfoPlayReady extends IEncryptionInfo
{
	public int getEncMethod();
	
	/**
	 * Only meaningful when the encryption method is PlayReady.
	 */
	public PlayReadyKeyInfo getPlayReadyKeyInfo();
}
