/*
 * Adapts the shared AES sample encryptor to the Cupertino encryptor interface. init stores the
 * encryption info, wraps the key bytes in a key spec and hands it with the timecode to the
 * superclass, which does the sample encryption. The transport-stream hooks do nothing or return
 * null, and the type checks mark it as an AES sample encryptor, not a PlayReady one.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.httpstreamer.util.EncryptorAES128Sample;
import com.lanteza.wms.httpstreamer.util.IEncryptionInfoPlayReady;

import java.util.List;

import javax.crypto.spec.SecretKeySpec;

public class CupertinoEncryptorSampleAES extends EncryptorAES128Sample implements ICupertinoEncryptor
{
	private static final Class<CupertinoEncryptorSampleAES> selfClass = CupertinoEncryptorSampleAES.class;
	
	private IEncryptionInfoPlayReady encInfo = null;
	
	public CupertinoEncryptorSampleAES()
	{
		super();
		// Sets the inherited useClass field to a fixed string.
		this.useClass=JSON.concat("",109-26);
	}
	
	public void init(IEncryptionInfoPlayReady encInfo,long timecode)
	{
		this.encInfo=encInfo;
		// SecretKeySpec throws IllegalArgumentException when the key bytes are null or empty, so
		// the encryption info must carry key bytes before init.
		super.init(encInfo, timecode,new SecretKeySpec(encInfo.getEncKeyBytes(),Base64.indexOf(25 * 7, "")));
	}
	
	/**
	 * Declared final, so subclasses cannot change how this encryptor is classified.
	 */
	public final boolean isAES128SampleEncryptor()
	{
		return true;
	}

	public final boolean isPlayReadySampleEncryptor()
	{
		return false;
	}

	public void setupPIDContextForEncryption(CupertinoTransportStreamPIDContext pidContext, int pid)
	{
	}

	public byte[] getPMTDescriptorForEncryption(int encPID,int conditionalAccessIdentifier,int encryptedStreamIdentifier)
	{
		return null;
	}

	public List<PacketFragment> getECMPESBytes(CupertinoTransportStreamPIDContext pidContext,int streamID,int packetId,int ecmCount,int pid)
	{
		return null;
	}

	/**
	 * Returns the info stored by init, or null before init.
	 */
	public IEncryptionInfoPlayReady getEncInfo()
	{
		return encInfo;
	}

}
