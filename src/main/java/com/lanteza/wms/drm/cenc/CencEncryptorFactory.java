/*
 * Creates the encryptor for a CencInfo's algorithm after the security provider setup has run,
 * which happens once under a shared lock.
 */
package com.lanteza.wms.drm.cenc;

import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.HTTPStreamerMPEGDashIndex;

public class CencEncryptorFactory
{
	static public Object initProviderLock = new Object();
	static public boolean initProvider = true;
		
	private static void initBouncyCastleProvider()
	{
		synchronized(initProviderLock)
		{
			if (initProvider)
			{
				try
				{
					com.lanteza.util.SystemUtils.addBouncyCastleSecurityProvider();
				}
				catch (Exception ex)
				{
					com.lanteza.wms.logging.WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndex.class).info(com.lanteza.util.JSON.concat("", -41 - 2)+ ex.toString());
				}
				
				initProvider = false;
			}
		}
	}
	
	/**
	 * Algorithm 1 is the only case handled. It gets a counter-mode encryptor whose IV context is
	 * set before init, because init derives the starting IV from it. Any other value is logged and
	 * the method returns null.
	 */
	public static ICencEncryptor createEncryptor(CencInfo cencInfo, String ivContextStr)
	{
		initBouncyCastleProvider();
		
		ICencEncryptor cencEncryptor = null;
		switch(cencInfo.getAlgorithm())
		{
			case 1:
				cencEncryptor = new CencEncryptorAESCTR();
				if (ivContextStr != null)
					((CencEncryptorAESCTR)cencEncryptor).setIVContextStr(ivContextStr);
				cencEncryptor.init(cencInfo);
				break;
			default:
				com.lanteza.wms.logging.WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndex.class).info(com.lanteza.util.JSON.concat("", 19 * 51)+cencInfo.getAlgorithm());
			
		}
		
		return cencEncryptor;
	}

}
