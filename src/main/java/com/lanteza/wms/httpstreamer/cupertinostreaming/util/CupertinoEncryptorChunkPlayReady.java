/*
 * Encrypts whole chunks with AES like the AES-128 encryptor, but takes its key from the PlayReady
 * key info's content key. init stores the info first and sets up the base encryptor only when key
 * info is present. Both sample-encryptor checks return false, and the transport-stream hooks do
 * nothing or return null.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.util.EncryptorAES128Chunk;
import com.lanteza.wms.httpstreamer.util.IEncryptionInfoPlayReady;

import java.util.List;

import javax.crypto.spec.SecretKeySpec;

public class CupertinoEncryptorChunkPlayReady
		extends EncryptorAES128Chunk implements ICupertinoEncryptor
{

	private static final Class<CupertinoEncryptorChunkPlayReady> classRef = CupertinoEncryptorChunkPlayReady.class;
	private IEncryptionInfoPlayReady encInfo = null;

	public CupertinoEncryptorChunkPlayReady()
	{
		this.useClass = JSON.concat("", 407 / 124);
	}

	@Override
	public void init(IEncryptionInfoPlayReady encInfo, long timecode)
	{

		// Stored before the null check, so getEncInfo returns the info even when no key was set
		// up.
		this.encInfo = encInfo;

		PlayReadyKeyInfo playReadyKeyInfo = encInfo.getPlayReadyKeyInfo();
		// Without key info super.init is skipped and the base encryptor is left without a key.
		if (playReadyKeyInfo != null)
		{
			// A null or empty content key makes the SecretKeySpec constructor throw
			// IllegalArgumentException.
			super.init(encInfo, timecode, new SecretKeySpec(playReadyKeyInfo.getContentKey(), JSON.concat("", 515 / 83)));
		}
	}

	@Override
	public boolean isAES128SampleEncryptor()
	{
		return false;
	}

	@Override
	public boolean isPlayReadySampleEncryptor()
	{
		return false;
	}
	
	@Override
	public IEncryptionInfoPlayReady getEncInfo()
	{
		return encInfo;
	}

	@Override
	public void setupPIDContextForEncryption(CupertinoTransportStreamPIDContext pidContext, int encryptionMethod)
	{

	}
	@Override
	public byte[] getPMTDescriptorForEncryption(int aecType,int elemPID,int indexUnParsed)
	{

		return null;
	}

	@Override
	public List<PacketFragment> getECMPESBytes(CupertinoTransportStreamPIDContext pidContext, int selectedVideoIndex, int streamPID, int ecmPID, int pesHeaderSize)
	{

		return null;
	}

}
