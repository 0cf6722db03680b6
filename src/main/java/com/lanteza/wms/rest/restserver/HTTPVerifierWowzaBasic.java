package com.lanteza.wms.rest.restserver;

import com.lanteza.wms.authentication.file.AuthenticationPasswordFile;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFiles;
import com.lanteza.wms.rest.user.UsersConfig;

import java.io.File;

import org.restlet.security.SecretVerifier;

/**
 * Verifier of HTTP basic authentication for the REST interface: the user name and password must
 * match an entry of the server's admin password file (UsersConfig.getUserPasswordFile).
 */
public class HTTPVerifierWowzaBasic extends SecretVerifier
{
	public HTTPVerifierWowzaBasic()
	{
	}

	@Override
	public int verify(String identifier, char[] secret)
	{
		// Missing credentials, an unknown user and a wrong password give three distinct results.
		if (identifier == null || secret == null)
			return RESULT_MISSING;

		String password = getPassword(identifier);
		if (password == null)
			return RESULT_UNKNOWN;

		return compare(password.toCharArray(), secret) ? RESULT_VALID : RESULT_INVALID;
	}

	/**
	 * The password of a user of the admin password file; null when the file or the user does not
	 * exist.
	 */
	static String getPassword(String userName)
	{
		if (userName == null)
			return null;

		// The password file is resolved again on every check.
		AuthenticationPasswordFile passwordFile = AuthenticationPasswordFiles.getInstance().getPasswordFile(new File(UsersConfig.getUserPasswordFile()));
		if (passwordFile == null || !passwordFile.userExists(userName))
			return null;

		return passwordFile.getPassword(userName);
	}
}
