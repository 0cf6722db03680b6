/*
 * Decodes one stored encryption info record. The record starts with a version byte and a type
 * byte, followed by a 2-byte flags field from version 2 on, and then type-specific fields, most of
 * them prefixed by a 2-byte length. Type 1 builds a CupertinoEncInfo. From version 2 on, that type
 * adds an index, a key format, a key IV, encrypted IV bytes and a nested record, which is decoded
 * recursively and kept only if it is a PlayReadyKeyInfo. Type 2 builds a PlayReadyKeyInfo. Unknown
 * types, and any exception, return null.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.JSON;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;

public class DvrEncryptionInfoFactory
{
	private static final Class<DvrEncryptionInfoFactory> CLASS = DvrEncryptionInfoFactory.class;
	
	public static IDvrEncryptionInfo deserialize(byte[] bytes)
	{
		// ByteBuffer.wrap is big-endian by default, so every short and int field is read
		// big-endian.
		return deserialize(ByteBuffer.wrap(bytes));
	}
	
	public static IDvrEncryptionInfo deserialize(ByteBuffer bb)
	{
		IDvrEncryptionInfo encInfo = null;
		
		try
		{
			byte version = bb.get();
			byte encType = bb.get();
			short flags = 0;
			// Flags exist only from version 2 on. Version 0 or 1 records go straight from the type
			// byte to the type-specific fields.
			if (version >= 2)
				flags = bb.getShort();
			
			short size1 = 0;
			short size2 = 0;
			short size3 = 0;
			short size4 = 0;
			short size5 = 0;
			String strM3U8Key = null;
			String strId3Info = null;
			String strKeyFormat = null;
			String strKeyIv = null;
			byte[] iv = null;
			byte[] encIv = null;
			boolean encIsSaved = false;
			short idx = 0;
			byte[] rawBytes = null;
			// Any type other than 1 or 2 matches no case, so encInfo stays null.
			switch(encType)
			{
				case 1: // HLS AES
					
					size1 = bb.getShort();
					// A length of zero or less marks the field as absent: it stays null and no
					// bytes are consumed for it.
					if (size1 > 0)
					{
						rawBytes = new byte[size1];
						bb.get(rawBytes, 0, size1);
						// new String with no charset decodes using the platform default charset.
						strM3U8Key = new String(rawBytes);
					}

					size2 = bb.getShort();
					if (size2 > 0)
					{
						rawBytes = new byte[size2];
						bb.get(rawBytes, 0, size2);
						strId3Info = new String(rawBytes);
					}
					
					size3 = bb.getShort();
					if (size3 > 0)
					{
						iv = new byte[size3];
						bb.get(iv, 0, size3);
					}


					// Records below version 2 end after the IV, and any bytes left in the buffer
					// are not read.
					if (version < 2)
					{
						encInfo = new CupertinoEncInfo(strM3U8Key, iv, strId3Info);
					}
					else
					{
						// Bit 0 of flags sets encIsSaved; for example, flags 0x0003 gives true and
						// 0x0002 gives false.
						encIsSaved = (flags & 1) == 1;
						
						idx = bb.getShort();

						size3 = bb.getShort();
						if (size3 > 0)
						{
							rawBytes = new byte[size3];
							bb.get(rawBytes, 0, size3);
							strKeyFormat = new String(rawBytes);
						}

						size4 = bb.getShort();
						if (size4 > 0)
						{
							rawBytes = new byte[size4];
							bb.get(rawBytes, 0, size4);
							strKeyIv = new String(rawBytes);
						}
						
						size5 = bb.getShort();
						if (size5 > 0)
						{
							encIv = new byte[size5];
							bb.get(encIv, 0, size5);
						}


						// get playready info
						IDvrEncryptionInfo playreadyInfo = null;
						
						// The nested record carries its own version and type header and is decoded
						// by the byte[] overload. A result that is not a PlayReadyKeyInfo is
						// dropped.
						size1 = bb.getShort();
						if (size1 > 0)
						{
							rawBytes = new byte[size1];
							bb.get(rawBytes, 0, size1);
							IDvrEncryptionInfo prInfo = deserialize(rawBytes);
							if (prInfo != null && prInfo instanceof PlayReadyKeyInfo)
								playreadyInfo = (PlayReadyKeyInfo)prInfo;
						}
						CupertinoEncInfo chei = new CupertinoEncInfo(idx, strM3U8Key, iv, strId3Info, strKeyFormat, strKeyIv, encIsSaved);
						if (playreadyInfo != null)
							chei.setPlayReadyKeyInfo((PlayReadyKeyInfo)playreadyInfo);
						if (encIv != null)
							chei.setEncIVBytes(encIv);
						encInfo = chei;
					}
					
					break;
				case 2: // PlayReady
					
					// PlayReady records start with two 4-byte ints, the algorithm id and the IV
					// length, followed by five length-prefixed fields.
					int algId = bb.getInt();
					int ivLen = bb.getInt();
					byte[] kid = null;
					byte[] seed = null;
					byte[] contentKey = null;
					byte[] checksum = null;
					String strLicenseURL = null;
					
					size1 = bb.getShort();
					if (size1 > 0)
					{
						kid = new byte[size1];
						bb.get(kid, 0, size1);
					}
					size2 = bb.getShort();
					if (size2 > 0)
					{
						seed = new byte[size2];
						bb.get(seed, 0, size2);
					}

					size3 = bb.getShort();
					if (size3 > 0)
					{
						contentKey = new byte[size3];
						bb.get(contentKey, 0, size3);
					}

					size4 = bb.getShort();
					if (size4 > 0)
					{
						checksum = new byte[size4];
						bb.get(checksum, 0, size4);
					}

					size5 = bb.getShort();
					if (size5 > 0)
					{
						rawBytes = new byte[size5];
						bb.get(rawBytes, 0, size5);
						strLicenseURL = new String(rawBytes);
					}

	
					PlayReadyKeyInfo playreadyInfo = new PlayReadyKeyInfo();
					playreadyInfo.setAlgorithmId(algId);
					playreadyInfo.setIvLen(ivLen);
					playreadyInfo.setKeyId(kid);
					playreadyInfo.setSeed(seed);
					playreadyInfo.setContentKey(contentKey);
					playreadyInfo.setChecksum(checksum);
					playreadyInfo.setLicenseURL(strLicenseURL);
					
					encInfo = playreadyInfo;

					break;
			}
			
			
		}
		catch(Exception e)
		{
			// Truncated input raises a buffer underflow here. encInfo is only assigned after a
			// case has read all of its fields, so a failed read always returns null.
			WMSLoggerFactory.getLogger(CLASS).error(JSON.concat("", 51 * 41), e);
		}
		
		return encInfo;
	}
	
	
}
