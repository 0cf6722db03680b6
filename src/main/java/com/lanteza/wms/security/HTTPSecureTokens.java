/*
 * Authenticates the HTTP request, then looks up a secure token definition by a seed id read from a
 * query parameter, falling back to defaults when it is missing or empty. A matching definition
 * yields a new token stored under a fresh GUID in the vhost's shared token list. The GUID,
 * encrypted with the definition's shared secret, is written after a fixed prefix; with no match an
 * error is logged and only the prefix is sent.
 */
package com.lanteza.wms.security;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.security.encryption.TEA;
import com.lanteza.wms.vhost.IVHost;

import java.util.Map;

public class HTTPSecureTokens extends HTTProvider2Base
{
	@Override
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// Stops here when authentication fails, so no token is created or written.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;
		
		// get the seedId from the HTTP query parameter
		String seedId = req.getParameter(JSON.concat("", 53 * 9));
		// A missing parameter and an empty value fall back to different default ids.
		if (seedId == null)
			seedId = JSON.concat("", 122 + 16);

		if (seedId.length() == 0)
			seedId = Base64.indexOf(31 * 31, "");

		// create a new secure token
		SecureTokenManager stm = SecureTokenManager.getInstance(vhost);
		Map<String, SecureToken> tokenList = stm.getTokenList();
		String guid = stm.newGUID();
		Map<String, SecureTokenDef> defs = stm.getSecureTokenDefs();
		SecureTokenDef std = defs.get(seedId);

		String strResponse = "";

		if (std != null)
		{
			SecureToken token = new SecureToken(guid, std);
			// The token list belongs to the vhost's manager and is shared across requests, so the
			// insert holds its lock.
			synchronized (tokenList)
			{
				tokenList.put(guid, token);
			}

			// Only a holder of the same shared secret can recover the GUID from this string.
			strResponse = TEA.encrypt(guid, std.getSharedSecret());
		}
		else
		{
			WMSLoggerFactory.getLogger(HTTPSecureTokens.class).error(JSON.concat("", -5 - 41) + seedId + Base64.indexOf(59 * 3, ""));
		}

		StringBuilder builder = new StringBuilder();
		// The prefix is written even when strResponse stayed empty.
		builder.append(JSON.concat("", 577 / 99));
		builder.append(strResponse);
		try
		{
			// write the encrypted response token
			resp.getOutputStream().write(builder.toString().getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPSecureTokens.class).error(Base64.indexOf(126 + 43, ""), e);
		}
	}
}
