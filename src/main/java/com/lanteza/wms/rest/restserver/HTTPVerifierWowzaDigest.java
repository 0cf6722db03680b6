package com.lanteza.wms.rest.restserver;

import org.restlet.ext.crypto.DigestAuthenticator;
import org.restlet.ext.crypto.internal.HttpDigestVerifier;
import org.restlet.security.LocalVerifier;

/**
 * Verifier of HTTP digest authentication for the REST interface: the digest the client sends is
 * checked against the password of the user in the server's admin password file. An unknown user
 * has no secret, so its digest never matches.
 */
public class HTTPVerifierWowzaDigest extends HttpDigestVerifier
{
	public HTTPVerifierWowzaDigest(DigestAuthenticator digestAuthenticator, LocalVerifier wrappedVerifier, String wrappedAlgorithm)
	{
		super(digestAuthenticator, wrappedVerifier, wrappedAlgorithm);
	}

	/**
	 * Uses the same lookup as the basic verifier, so both schemes accept the same users. Returning
	 * null for an unknown user makes the digest check fail.
	 */
	@Override
	public char[] getWrappedSecret(String identifier)
	{
		String password = HTTPVerifierWowzaBasic.getPassword(identifier);
		if (password == null)
			return null;
		return password.toCharArray();
	}
}
