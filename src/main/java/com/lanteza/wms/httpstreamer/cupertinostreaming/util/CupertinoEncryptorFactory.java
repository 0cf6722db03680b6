/*
 * Maps an encryption method code to a new encryptor and passes it the context string, adding the
 * Bouncy Castle security provider the first time any encryptor is requested.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class CupertinoEncryptorFactory
{
	public static Object initProviderLock = new Object();
	public static boolean initProvider = true;
	/**
	 * The lock makes concurrent first callers add the provider once; the flag is cleared even when
	 * adding fails and the exception is logged, so it is never retried.
	 */
	private static void addSecurityProviderOnce()
	{
		synchronized(initProviderLock)
		{
			if(initProvider)
			{
				try {SystemUtils.addBouncyCastleSecurityProvider();} catch(Exception e) {WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.concat("",1202/239)+e.toString());}
				initProvider=false;
			}
		}
	}
	public static ICupertinoEncryptor createEncryptor(CupertinoEncInfo encInfo,String encryptorContextStr)
	{
		ICupertinoEncryptor encryptor=null;

		addSecurityProviderOnce();

		// Codes 1 and 2 choose the two AES classes and 100 to 102 the PlayReady classes; any other
		// code leaves the result null.
		switch(encInfo.getEncMethod())
		{
			case 1:
				encryptor=new CupertinoEncryptorAES128();
				break;
			case 2:
				encryptor=new CupertinoEncryptorSampleAES();
				break;
			case 100:
				encryptor=new CupertinoEncryptorEnvelopePlayReady();
				break;
			case 101:
				encryptor=new CupertinoEncryptorChunkPlayReady();
				break;
			case 102:
				encryptor=new CupertinoEncryptorSamplePlayReady();
				break;
		}
		if(encryptor!=null)
		{
			// The context is set before the caller runs init, because the envelope encryptor reads
			// it inside init.
			encryptor.setEncryptorContextStr(encryptorContextStr);
		}
		return encryptor;
	}

}
