package com.lanteza.wms.security;

/**
 * Definition of a secure token seed: its id, the secret shared with the players that ask for tokens
 * of this seed, and what to do when a token is used a second time (close the client using it, tell
 * that client).
 */
public class SecureTokenDef
{
	private String seedId = null;
	private String sharedSecret = null;
	private boolean doKill = false;
	private boolean doNotify = false;

	/**
	 * doKill and doNotify start false and nothing here sets them, so by default a second use only
	 * rejects the newcomer.
	 */
	public SecureTokenDef(String seedId, String sharedSecret)
	{
		this.seedId = seedId;
		this.sharedSecret = sharedSecret;
	}

	public String getSharedSecret()
	{
		return sharedSecret;
	}

	public boolean isDoKill()
	{
		return doKill;
	}

	public boolean isDoNotify()
	{
		return doNotify;
	}
}
