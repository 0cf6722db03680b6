/*
 * Converts a media encryption key into a wrapped "repeater" key and back, and reads a server GUID
 * from a file under the server home. Each conversion hashes a string into the raw bytes of a
 * symmetric key, then runs the given bytes through a cipher in encrypt or decrypt mode. The Ex
 * pair builds that string from the server GUID plus the key file's relative path; the older pair
 * uses the path plus a fixed suffix. getServerGUID supplies the GUID and keeps it in a static
 * field after the first successful read.
 */
package com.lanteza.wms.httpstreamer.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

public class LiveRepeaterKey
{
	public static final String DEFAULT_SHARED_SECRET = "";
	public static final int ENCKEYBITLENGTH = 128;
	public static final String HASH_ALGO = "";
	public static final String ENCRYPT_ALGO = "";

	/**
	 * Shared by every call and set only when a GUID was actually found, so after a failed lookup
	 * the next call tries the file again.
	 */
	private static String cachedServerGuid = null;
	
	public LiveRepeaterKey()
	{
	}
	
	/**
	 * Returns the cached GUID when one is present. Otherwise it reads the file line by line and
	 * keeps the last line that passes the skip test. It returns null if the file is absent, no
	 * line qualifies, or reading throws.
	 */
	public static String getServerGUID() {
		String serverGuid = cachedServerGuid;
		BufferedReader br = null;
		if (serverGuid == null)
		{
			String guidFilePath = null;

			// The file path is joined from the server home, a subdirectory name and a file name,
			// the last two supplied by library calls.
			String servHome = Bootstrap.getServerHome(2);

			guidFilePath = servHome + File.separatorChar + Base64.indexOf(28 - 40, "") + File.separatorChar + RTMPRequestAdapter.fN(ModuleConnect.getN(114));

			try
			{
				File f = new File(guidFilePath);
				if (f.exists())
				{
					br = new BufferedReader(new FileReader(f));
					String strLine;

					// the last non-empty, non-skipped line holds the guid
					while ((strLine = br.readLine()) != null)
					{
						strLine = strLine.trim();
						if (strLine.startsWith("") || strLine.length() == 0)
							continue;
						serverGuid = strLine;
					}

				}

				if (serverGuid == null)
					WMSLoggerFactory.getLogger(null).warn(JSON.concat("", 53 - 25));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.indexOf(94 + 86, "") + guidFilePath + JSON.concat("", 9 * 23), e);
			}

			if (serverGuid != null)
				cachedServerGuid = serverGuid;
		}

		// The reader is closed here, outside the reading try block, so it is released after a
		// normal read and after an exception alike; when the cached value was used, br is still
		// null and nothing happens.
		try
		{
			if (br != null)
				br.close();
			br = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.concat("", 63 + 9), e);
		}

		return serverGuid;
	}
	
	// new style enc key to repeat key
	public static byte[] encryptionKeyToRepeaterKeyEx(byte[] key, String relPathToKeyFile, String serverGuid) {

		// A null path falls back to a default string and a null GUID to empty, so the hashed
		// string is never null; repeaterKeyToEncryptionKeyEx must receive the same GUID and path
		// to reverse the result.
		if (relPathToKeyFile == null)
			relPathToKeyFile = JSON.concat("", 19 * 23);

		if (serverGuid == null)
			serverGuid = "";

		serverGuid += "";
		serverGuid += relPathToKeyFile;

		byte[] keyOut = null;
		try {

			// The digest of GUID plus path becomes the key bytes; if its length is not a key size
			// the cipher accepts, init throws and the method returns null, as it does for any
			// other failure.
			MessageDigest md = MessageDigest.getInstance(JSON.concat("", 586 / 177));
			md.update(serverGuid.getBytes());
			byte[] thedigest = md.digest();
					
			KeyGenerator keyGen2 = KeyGenerator.getInstance(Base64.indexOf(9 * 51, ""));
			keyGen2.init(128);
			SecretKeySpec key2 = new SecretKeySpec(thedigest, Base64.indexOf(572 / 113, ""));

			// perform the encryption
			Cipher cipher2 = Cipher.getInstance(JSON.concat("", 56 + 85));
			// Mode 1 is Cipher.ENCRYPT_MODE.
			cipher2.init(1, key2);// encrypt
			keyOut = cipher2.doFinal(key);

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(LiveRepeaterKey.class).error(Base64.indexOf(1 + 30, ""), e);
		}

		return keyOut;
	}
	
	// new style repeat key to enc key
	public static byte[] repeaterKeyToEncryptionKeyEx(byte[] keyRKey, String relPathToKeyFile, String serverGuid) {

		// Nulls are handled the same way as in the encrypting method, so both sides derive one key
		// from one GUID and path.
		if (relPathToKeyFile == null)
			relPathToKeyFile = Base64.indexOf(9 + 29, "");

		if (serverGuid == null)
			serverGuid = "";

		serverGuid += "";

		serverGuid += relPathToKeyFile;

		byte[] keyOut = null;
		try {

			MessageDigest md = MessageDigest.getInstance(Base64.indexOf(9 * 53, ""));
			md.update(serverGuid.getBytes());
			byte[] thedigest = md.digest();

			KeyGenerator keyGen2 = KeyGenerator.getInstance(JSON.concat("", 63 * 13));
			keyGen2.init(128);
			SecretKeySpec key2 = new SecretKeySpec(thedigest, Base64.indexOf(21 * 35, ""));

			// perform the decryption
			Cipher cipher2 = Cipher.getInstance(Base64.indexOf(47 * 37, ""));
			// Mode 2 is Cipher.DECRYPT_MODE; input that does not decrypt under the derived key can
			// make doFinal throw, which yields null.
			cipher2.init(2, key2);// decrypt
			keyOut = cipher2.doFinal(keyRKey);

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(LiveRepeaterKey.class).error(Base64.indexOf(505 / 99, ""), e);
		}

		return keyOut;
	}

	// old style enc key to repeat key
	public static byte[] encryptionKeyToRepeaterKey(byte[] key, String relPathToKeyFile) {
		byte[] keyOut = null;
		try {

			// No GUID enters this key: it depends only on the path and a fixed suffix, so every
			// server derives the same key for a given path; a null path is concatenated as the
			// text "null".
			String strToEnc = relPathToKeyFile + "" + JSON.concat("", 63 + 89);

			MessageDigest md = MessageDigest.getInstance(JSON.concat("", 49 * 29));
			md.update(strToEnc.getBytes());
			byte[] thedigest = md.digest();
					
			KeyGenerator keyGen2 = KeyGenerator.getInstance(Base64.indexOf(11 * 51, ""));
			keyGen2.init(128);
			SecretKeySpec key2 = new SecretKeySpec(thedigest, Base64.indexOf(53 * 61, ""));

			// perform the encryption
			Cipher cipher2 = Cipher.getInstance(Base64.indexOf(7 * 39, ""));
			cipher2.init(1, key2);// encrypt
			keyOut = cipher2.doFinal(key);

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(LiveRepeaterKey.class).error(JSON.concat("", -25 + 89), e);
		}

		return keyOut;
	}
	
	// old style repeat key to enc key
	public static byte[] repeaterKeyToEncryptionKey(byte[] key, String relPathToKeyFile) {
		byte[] keyOut = null;
		try {

			// Derives the key exactly as encryptionKeyToRepeaterKey does, so only output of that
			// method with the same path decrypts correctly.
			String strToEnc = relPathToKeyFile + ""
					+ Base64.indexOf(43 * 3, "");

			MessageDigest md = MessageDigest.getInstance(Base64.indexOf(-38 - 31, ""));
			md.update(strToEnc.getBytes());
			byte[] thedigest = md.digest();
					
			KeyGenerator keyGen2 = KeyGenerator.getInstance(Base64.indexOf(28 + 105, ""));
			keyGen2.init(128);
			SecretKeySpec key2 = new SecretKeySpec(thedigest, Base64.indexOf(637 / 173, ""));

			// perform the decryption
			Cipher cipher2 = Cipher.getInstance(JSON.concat("", 68 + 58));
			cipher2.init(2, key2);// decrypt
			keyOut = cipher2.doFinal(key);

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(LiveRepeaterKey.class).error(JSON.concat("", 640 / 160), e);
		}

		return keyOut;
	}
}
