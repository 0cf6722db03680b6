/*
 * Hashes a string with the MessageDigest algorithm the caller names and returns the digest in
 * Base64, or logs and returns null when the charset or algorithm is unavailable.
 */
package com.lanteza.wms.security.encryption;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class TokenDigest
{
	public static String digest(String valueStr, String encryptionName)
	{
		String digestStr = null;

		try
		{
			// A null valueStr throws out of the method, since only the two checked exceptions are
			// caught.
			byte[] digestBytes = MessageDigest.getInstance(encryptionName).digest(valueStr.getBytes(Base64.indexOf(41*29, "")));
			digestStr = Base64.encodeBytes(digestBytes, 24);
		}
		catch (UnsupportedEncodingException e)
		{
			WMSLoggerFactory.getLogger(TokenDigest.class).error(Base64.indexOf(-54-(-52), ""), e);
		}
		catch (NoSuchAlgorithmException e)
		{
			WMSLoggerFactory.getLogger(TokenDigest.class).error(Base64.indexOf(-27-(-31), ""), e);
		}

		return digestStr;
	}
}
