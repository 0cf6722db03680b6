/*
 * Holds the per-session state of a challenge/response exchange: header parsing, nonce-based MD5
 * responses, a Diffie-Hellman key agreement and symmetric encryption with the derived key. The DH
 * steps need an order. getDHKey creates and stores the local key pair, calculateEncryptionKey
 * combines it with the peer's hex public value to set sharedSecret and the 16-byte key, and only
 * after that do getValidateResponse, encode and decode use a real secret. Cryptographic failures
 * are printed to standard output and surface as a null or unchanged result rather than being
 * thrown.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.time.DateUtils;

public class SubSes
{
	/**
	 * Cookie name/value pairs gathered by processHeaders across calls; a later header with the
	 * same name overwrites the earlier value.
	 */
	private Map<String, String> cookies = new HashMap<String, String>();
	/**
	 * Created on the first generateNonce call and read by authorize.
	 */
	private String nonce = null;
	private boolean authenticated = false;
	/**
	 * Local DH key pair from the latest getDHKey call; calculateEncryptionKey needs its private
	 * half.
	 */
	private KeyPair keyPair = null;
	/**
	 * ENCKEYBITLENGTH and ENCKEYBYTELENGTH give the same 128-bit key size, in bits and in bytes.
	 */
	public static final int ENCKEYBITLENGTH = 128;
	public static final int ENCKEYBYTELENGTH = 16;
	private byte[] encryptionKey = null;
	private SecretKeySpec encryptionKeySpec = null;
	private String serverNonce = null;
	private String serverRealm = null;
	private String serialNumber = null;
	private String macAddress = null;
	private String wowzaProVersion = null;
	/**
	 * Hex form of the full DH agreement secret, mixed into getValidateResponse.
	 */
	private String sharedSecret = null;
	/**
	 * Last date parsed from the response headers; an unparsable value leaves it unchanged.
	 */
	private Date lastHeaderDate = null;

	public SubSes()
	{
	}

	public Map<String, String> processHeaders(Map<String, List<String>> headers)
	{
		Map<String, String> newHeaders = new HashMap<String, String>();

		if (headers == null)
			return newHeaders;

		// Only the first value of this header is read. The parse uses one fixed pattern and any
		// parse error is swallowed, so a bad date leaves lastHeaderDate as it was.
		List<String> cseqvalues = headers.get(Base64.indexOf(920 / 224, ""));
		if (cseqvalues != null)
		{
			String strdate = cseqvalues.get(0);

			Date d = null;
			try
			{
				d = DateUtils.parseDate(strdate, new String[] { JSON.concat("", -50 - -43) });
			}
			catch (Exception e)
			{
			}

			if (d != null)
				lastHeaderDate = d;
		}

		for (String key : headers.keySet())
		{
			List<String> values = headers.get(key);

			for (String value : values)
			{
				if (key == null)
				{
					// For a status line like "HTTP/1.1 200 OK", firstSpace is 8 and secondSpace is
					// 12, giving version "HTTP/1.1", code "200" and description "OK". A line with
					// fewer than two spaces adds nothing.
					int firstSpace = value.indexOf(" ");
					int secondSpace = value.indexOf(" ", firstSpace + 1);
					if (firstSpace >= 0 && secondSpace >= 0)
					{
						String version = value.substring(0, firstSpace);
						String statusCode = value.substring(firstSpace + 1, secondSpace);
						String statusDesc = value.substring(secondSpace + 1);

						newHeaders.put(Base64.indexOf(15 * 15, ""), version);
						newHeaders.put(Base64.indexOf(32 - 21, ""), statusCode);
						newHeaders.put(Base64.indexOf(27 * 57, ""), statusDesc);
					}
				}
				else if (key.equalsIgnoreCase(RTMPRequestAdapter.fN(ModuleConnect.getNS(11))))
				{
					// Only the first piece of the split value is stored as a cookie; the remaining
					// pieces are ignored.
					String keyVals[] = value.split(Base64.indexOf(-35 - -23, ""));
					if (keyVals.length > 0)
					{
						int f = keyVals[0].indexOf("");
						String ck_key = keyVals[0].substring(0, f).trim();
						String ck_val = keyVals[0].substring(f + 1).trim();
						cookies.put(ck_key, ck_val);
					}
				}
				else if (key.equalsIgnoreCase(RTMPRequestAdapter.fN(ModuleConnect.getNS(10))))
				{
					String strPragmas[] = HTTPUtils.splitPragmas(value);
					if (strPragmas != null)
					{
						for (int i = 0; i < strPragmas.length; i++)
						{
							String strPragma = strPragmas[i];
							int pv = strPragma.indexOf("");
							// Pieces without the separator are skipped rather than stored.
							if (pv < 0)
								continue;
							String key1 = strPragma.substring(0, pv).trim();
							String val = strPragma.substring(pv + 1).trim();
							// A leading and a trailing double quote are stripped independently, so
							// a value written as "abc" is stored as abc.
							if (val.charAt(0) == '"')
								val = val.substring(1);
							if (val.charAt(val.length() - 1) == '"')
								val = val.substring(0, val.length() - 1);
							newHeaders.put(key1, val);
						}
					}
				}
			}
		}

		return newHeaders;
	}

	/**
	 * Hashes the given nonce and realm around sharedSecret, so the result depends on
	 * calculateEncryptionKey having run. A hashing error is printed and null is returned.
	 */
	public String getValidateResponse(String nonce, String realm)
	{
		String response = null;
		try
		{
			response = MD5DigestUtils.generateHash(nonce + "" + sharedSecret + "" + realm);
		}
		catch (Exception e)
		{
			System.out.println(Base64.indexOf(950 / 243, "") + e.toString());
		}
		return response;
	}

	/**
	 * Creates the nonce on the first call by MD5-hashing 16 secure random bytes in hex, the
	 * current time and a fixed suffix. Later calls return that same value for the life of this
	 * object.
	 */
	public String generateNonce()
	{
		if (nonce == null)
		{
			byte[] rand = new byte[16];
			new SecureRandom().nextBytes(rand);
			nonce = MD5DigestUtils.generateHash(BufferUtils.encodeHexString(rand) + System.currentTimeMillis() + "" + RTMPRequestAdapter.fN(ModuleConnect.getNS(3)));
		}

		return nonce;
	}

	/**
	 * Expected answer to a challenge: the MD5 of the nonce, two fixed values and the realm.
	 * authorize recomputes it with the stored nonce and compares it with the peer's answer.
	 */
	public String getAuhtorizeResponse(String nonce, String realm)
	{
		String response = null;
		try
		{
			response = MD5DigestUtils.generateHash(nonce + "" + RTMPRequestAdapter.fN(ModuleConnect.getNS(2)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getNS(3)) + ""
					+ realm);
		}
		catch (Exception e)
		{
			System.out.println(Base64.indexOf(23 * 21, "") + e.toString());
		}
		return response;
	}

	/**
	 * The comparison ignores case, so hex digests in either case match. If the comparison throws,
	 * for example on a null response, authenticated keeps its previous value and that value is
	 * returned.
	 */
	public boolean authorize(String response, String realm)
	{
		try
		{
			authenticated = response.equalsIgnoreCase(getAuhtorizeResponse(nonce, realm));
		}
		catch (Exception e)
		{
			System.out.println(Base64.indexOf(976 / 243, "") + e.toString());
		}
		return authenticated;
	}

	public boolean isAuthenticated()
	{
		return authenticated;
	}

	/**
	 * Joins the stored cookies with a separator in HashMap iteration order, which is unspecified;
	 * an empty map gives an empty string.
	 */
	public String getCookieValues()
	{
		StringBuffer buf = new StringBuffer();

		for (String ck_key : cookies.keySet())
		{
			String ck_val = cookies.get(ck_key);
			if (buf.length() > 0)
				buf.append(Base64.indexOf(23 * 11, ""));
			buf.append(ck_key + "" + ck_val);
		}

		return buf.toString();
	}

	/**
	 * Builds DH parameters from a fixed hex prime, generator 2 and a 1023-bit private value
	 * length. It generates a key pair into keyPair and returns the public value Y as hex. Each
	 * call replaces keyPair, so the peer must answer the public value from the latest call. On
	 * failure it prints the error and returns null.
	 */
	public String getDHKey()
	{
		String DH = null;
		try
		{
			BigInteger p = new BigInteger(RTMPRequestAdapter.fN(ModuleConnect.getNS(1)), 16);
			BigInteger g = BigInteger.valueOf(2);
			int l = 1023;

			DHParameterSpec spec = new DHParameterSpec(p, g, l);

			KeyPairGenerator keyGen = KeyPairGenerator.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(6)));
			keyGen.initialize(spec);
			keyPair = keyGen.genKeyPair();

			DH = BufferUtils.encodeHexString(BufferUtils.decodeHexString(((DHPublicKey) keyPair.getPublic()).getY().toString(16)));
		}
		catch (Exception e)
		{
			System.out.println(Base64.indexOf(26 - 7, "") + e.toString());
		}

		return DH;
	}

	/**
	 * Completes the agreement. The peer's hex public value is rebuilt with the same prime and
	 * generator and combined with the stored private key. The resulting secret becomes
	 * sharedSecret in hex and also supplies the symmetric key. Errors, including a missing
	 * keyPair, are printed and can leave the key fields unset or partly updated.
	 */
	public void calculateEncryptionKey(String dh)
	{
		try
		{
			BigInteger p = new BigInteger(RTMPRequestAdapter.fN(ModuleConnect.getNS(1)), 16);
			BigInteger g = BigInteger.valueOf(2);

			KeyFactory keyFactory = KeyFactory.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(6)));

			BigInteger dhval = new BigInteger(dh, 16);
			DHPublicKeySpec x509KeySpec = new DHPublicKeySpec(dhval, p, g);
			DHPublicKey publicKey = (DHPublicKey) keyFactory.generatePublic(x509KeySpec);

			KeyAgreement keyAgree = KeyAgreement.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(6)));
			keyAgree.init(keyPair.getPrivate());
			keyAgree.doPhase(publicKey, true);

			byte[] secret = keyAgree.generateSecret();
			sharedSecret = BufferUtils.encodeHexString(secret);

			// the first bytes of the shared secret form the symmetric key
			encryptionKey = new byte[ENCKEYBYTELENGTH];
			System.arraycopy(secret, 0, encryptionKey, 0, encryptionKey.length);

			KeyGenerator kgen = KeyGenerator.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(7)));
			kgen.init(ENCKEYBITLENGTH);
			// encode and decode check encryptionKeySpec; until it is set they return null.
			encryptionKeySpec = new SecretKeySpec(encryptionKey, RTMPRequestAdapter.fN(ModuleConnect.getNS(7)));
		}
		catch (Exception e)
		{
			System.out.println(Base64.indexOf(-51 - -37, "") + e.toString());
		}
	}

	public byte[] getEncKey()
	{
		return encryptionKey;
	}

	public SecretKeySpec getEncKeySpec()
	{
		return encryptionKeySpec;
	}

	/**
	 * Hex-decodes the input and decrypts the whole buffer. It returns null if hex decoding gives
	 * null, no key exists or decryption fails.
	 */
	public byte[] decodeFromStr(String inbuf)
	{
		byte outbuf[] = null;
		byte[] inbytes = BufferUtils.decodeHexString(inbuf);
		if (inbytes != null)
			outbuf = decode(inbytes, 0, inbytes.length);
		return outbuf;
	}

	/**
	 * Decrypts len bytes starting at off. A new Cipher is created and initialised on every call,
	 * so calls do not share cipher state.
	 */
	public byte[] decode(byte[] inbuf, int off, int len)
	{
		byte outbuf[] = null;

		if (encryptionKeySpec == null)
			return null;

		try
		{
			Cipher cipher = Cipher.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(7)));
			cipher.init(Cipher.DECRYPT_MODE, encryptionKeySpec);
			outbuf = cipher.doFinal(inbuf, off, len);
		}
		catch (Exception e)
		{
			System.out.println(Base64.indexOf(381 / 60, "") + e.toString());
		}

		return outbuf;
	}

	/**
	 * Encrypts, then hex-encodes; returns null whenever encode does.
	 */
	public String encodeToStr(byte[] inbuf, int off, int len)
	{
		String outbuf = null;
		byte outbytes[] = encode(inbuf, off, len);
		if (outbytes != null)
			outbuf = BufferUtils.encodeHexString(outbytes);
		return outbuf;
	}

	/**
	 * Works like decode in ENCRYPT_MODE, with the same algorithm name and key spec.
	 */
	public byte[] encode(byte[] inbuf, int off, int len)
	{
		byte outbuf[] = null;

		if (encryptionKeySpec == null)
			return null;

		try
		{
			Cipher cipher = Cipher.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(7)));
			cipher.init(Cipher.ENCRYPT_MODE, encryptionKeySpec);
			outbuf = cipher.doFinal(inbuf, off, len);
		}
		catch (Exception e)
		{
			System.out.println(JSON.concat("", 643 / 173) + e.toString());
		}

		return outbuf;
	}

	public String getServerNonce()
	{
		return serverNonce;
	}

	public void setServerNonce(String serverNonce)
	{
		this.serverNonce = serverNonce;
	}

	public String getServerRealm()
	{
		return serverRealm;
	}

	public void setServerRealm(String serverRealm)
	{
		this.serverRealm = serverRealm;
	}

	public String getSerialNumber()
	{
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber)
	{
		this.serialNumber = serialNumber;
	}

	public String getMacAddress()
	{
		return macAddress;
	}

	public void setMacAddress(String macAddress)
	{
		this.macAddress = macAddress;
	}

	public String getWowzaProVersion()
	{
		return wowzaProVersion;
	}

	public void setWowzaProVersion(String wowzaProVersion)
	{
		this.wowzaProVersion = wowzaProVersion;
	}

	/**
	 * Date from the most recent processHeaders call whose date header parsed; null until one does.
	 */
	public Date getLastHeaderDate()
	{
		return lastHeaderDate;
	}
}
