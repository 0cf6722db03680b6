package com.lanteza.wms.authentication;

import com.lanteza.wms.client.IClient;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.vhost.IVHost;

/**
 * Base of user name and password providers: keeps the client, RTP session or virtual host the
 * lookup is made for; subclasses give the passwords.
 */
public abstract class AuthenticateUsernamePasswordProviderBase implements IAuthenticateUsernamePasswordProvider
{
	/**
	 * Each of these stays null until its setter is called, so subclasses must allow for any of the
	 * three being unset.
	 */
	protected IClient client = null;
	protected RTPSession rtpSession = null;
	protected IVHost vhost = null;

	@Override
	public abstract String getPassword(String username);

	@Override
	public abstract boolean userExists(String username);

	@Override
	public void setClient(IClient client)
	{
		this.client = client;
	}

	@Override
	public void setRTPSession(RTPSession rtpSession)
	{
		this.rtpSession = rtpSession;
	}

	@Override
	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}
}
