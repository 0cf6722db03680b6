package com.lanteza.wms.authentication;

import com.lanteza.wms.client.IClient;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.vhost.IVHost;

/**
 * Source of user names and passwords for the authentication methods (a password file or a custom
 * class named by the Authentication.xml property). The caller sets the client, RTP session or
 * virtual host the lookup is made for before it asks for a password.
 */
public interface IAuthenticateUsernamePasswordProvider
{
	/**
	 * The lookup is made for the client, RTP session or virtual host passed to the setters below,
	 * so set those before calling this.
	 */
	public String getPassword(String username);
	public boolean userExists(String username);
	public void setClient(IClient client);
	public void setRTPSession(RTPSession rtpSession);
	public void setVHost(IVHost vhost);
}
