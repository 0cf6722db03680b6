package com.lanteza.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 hashes and HTTP/RTSP digest authentication responses (RFC 2617).
 */
public class MD5DigestUtils
{
	public static byte[] generateHashBytes(String value)
	{
		try
		{
			// The text is hashed as UTF-8; each call gets a new MessageDigest because instances
			// are not thread-safe.
			return MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8));
		}
		catch (NoSuchAlgorithmException e)
		{
			// Every Java platform must provide MD5, so this is not expected to be reached.
			throw new IllegalStateException("MD5 not available", e);
		}
	}

	/**
	 * MD5 of the UTF-8 text as 32 lower-case hex digits.
	 */
	public static String generateHash(String value)
	{
		return BufferUtils.encodeHexString(generateHashBytes(value));
	}

	/**
	 * The digest response: MD5(HA1:nonce:nc:cnonce:qop:HA2) when qop is given, else
	 * MD5(HA1:nonce:HA2), with HA1 = MD5(username:realm:password) and HA2 = MD5(method:uri).
	 */
	public static String generateAuth(String method, String uri, String username, String password, String realm, String nonce, String qop, String nc, String cnonce)
	{
		String ha1 = generateHash(username + ":" + realm + ":" + password);
		String ha2 = generateHash(method + ":" + uri);
		// An empty qop counts as absent, giving the shorter form without nc and cnonce.
		if (qop != null && qop.length() > 0)
			return generateHash(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":" + qop + ":" + ha2);
		return generateHash(ha1 + ":" + nonce + ":" + ha2);
	}

	/**
	 * The same response for HTTP requests.
	 */
	public static String generateAuthHTTP(String method, String uri, String username, String password, String realm, String nonce, String qop, String nc, String cnonce)
	{
		return generateAuth(method, uri, username, password, realm, nonce, qop, nc, cnonce);
	}
}
